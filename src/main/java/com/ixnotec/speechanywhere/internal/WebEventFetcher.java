/*
 * Runs on an AsyncTask background thread and repeatedly polls the server's getEvents URL, turning
 * each HTTP response into a list of SpeechEvent objects. Each non-empty list is put in a Bundle
 * under the key "events" and passed to the session singleton with send. The loop ends once a pass
 * sets the stop flag. That happens on an INVALID_SESSION_ID reason phrase, a CloseSession event,
 * an interrupted read, or any other exception. The HTTP client is created once per run and reused
 * for every poll.
 */
package com.ixnotec.speechanywhere.internal;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;

import com.ixnotec.speechanywhere.internal.events.EventsDeserializer;
import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;
import com.ixnotec.speechanywhere.internal.events.local.WebServiceErrorResponseEvent;
import com.ixnotec.speechanywhere.internal.events.server.UtteranceProcessedEvent;

import java.io.InterruptedIOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * EventFetcher polls the server for events.
 * 
 */
public class WebEventFetcher  extends AsyncTask<Void, Void, Void>  {

    /**
     * Created in doInBackground rather than in the constructor, so it exists only after the task
     * starts; every pass of the polling loop reuses it.
     */
    private HttpClient theHttpClient;
    private WebClient theWebClient;
    private static final boolean LOG_BAD_RESPONSES = true;

    public WebEventFetcher(WebClient webclient) {
        theWebClient = webclient;
        Logger.t("WebEventFetcher", "constructor", getClass().getSimpleName(), "WebEventFetcher", 32);
    }
    
    protected Void doInBackground(Void... args) {

        Logger.t("WebEventFetcher", "doInBackground enter", getClass().getSimpleName(), "doInBackground", 37);

        theHttpClient = theWebClient.createNewHttpClient(true,false);

        boolean communication_error = false;

        // Despite its name, the flag is also set by a normal CloseSession event; the events from
        // the pass that sets it are still delivered before the loop ends.
        while (!communication_error) {
            Bundle bundle = new Bundle();
            ArrayList<SpeechEvent> events = null;
            String uri = theWebClient.buildURL("getEvents", true,false,0,"");
            // A new request object is built on every pass; only the client is shared.
            HttpGet request = new HttpGet(uri);

            try {
                
                Logger.i("WebRequest", "[-] getEvents", getClass().getSimpleName(), "doInBackground", 185);

                Logger.t("WebClient", "before getEvents ["+uri+"]","WebEventFetcher","doInBackground", 0);
                // These wall-clock readings around execute measure how long the server held the
                // request open, and are used only for the log line.
                Time t = new Time();
                t.setToNow();
                HttpResponse resp = theHttpClient.execute(request);
                Time t2 = new Time();
                t2.setToNow();
                Logger.t("WebClient", "after getEvents, HTTP GET blocked for "+(t2.toMillis(true)-t.toMillis(true))+" msec","WebEventFetcher","doInBackground", 0);

                // On a non-200 status, the reason phrase carries the service's error name. It is
                // compared, ignoring case, with every WebServiceResponseType name; for example,
                // the phrase "invalid_session_id" matches INVALID_SESSION_ID.
                if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    String message = resp.getStatusLine().getReasonPhrase();
                    Logger.w("Serializer", "Error response:"+message, getClass().getSimpleName(), "doInBackground", 57);
                    for(Header hdr : resp.getAllHeaders()) {
                        Logger.w("Serializer", hdr.getName()+":"+hdr.getValue(), getClass().getSimpleName(), "doInBackground", 57);
                    }
                    boolean parsed = false;
                    for (WebServiceResponseType re : WebServiceResponseType.values()) {
                        if (re.toString().equalsIgnoreCase(message)) {
                            events = new ArrayList<SpeechEvent>();
                            // An invalid session stops polling and leaves the list empty, so
                            // nothing is sent for it. Any other matched name becomes a single
                            // error event, and the loop polls again.
                            if (re == WebServiceResponseType.INVALID_SESSION_ID) {
                                communication_error = true;
                            }
                            else {
                               events.add(new WebServiceErrorResponseEvent(re));
                            }
                            parsed = true;
                            break;
                        }
                    }
                    // An unknown phrase is reported as COMMUNICATION_ERROR, but the loop keeps
                    // polling.
                    if (!parsed) {
                        Logger.w("WebEventFetcher", "Error parsing web service response: ["+message+"]", getClass().getSimpleName(), "doInBackground", 70);
                        events = new ArrayList<SpeechEvent>();
                        events.add(new WebServiceErrorResponseEvent(WebServiceResponseType.COMMUNICATION_ERROR));
                    }
                }
                else {
                    HttpEntity resp_entity = resp.getEntity();
                    EventsDeserializer ed = new EventsDeserializer();
                    
                    // The deserializer collects events while the XML stream is parsed. getEvents
                    // may yield null, which the null checks below turn into no delivery.
                    Serializer.parseXML(resp_entity.getContent(), ed);

                    
                    events = ed.getEvents();
                    if(events!=null){
                        for (SpeechEvent ev : events) {
                            Logger.t("WebEventFetcher", ev.toString());
                            
                           // CloseSession ends polling after the current batch has been sent.
                           if (ev.EventType == SpeechEventType.CloseSession) {
                               Logger.t("WebEventFetcher", "Received CloseSession, exiting...", getClass().getSimpleName(), "doInBackground", 103);
                               
                               communication_error=true;
                           }

                            
                        }
                    }
                }
            } catch (InterruptedIOException e) {
                Logger.w("WebEventFetcher", "EventFetcher interrupted.", getClass().getSimpleName(), "sendRequest", 103);
                Logger.w("WebClient", "LOOPEXIT - WEBEVENTFETCHER", getClass().getSimpleName(), "doInBackground", 70);
                // An interrupted read is treated as a stop request; the empty list means nothing
                // reaches the session.
                events = new ArrayList<SpeechEvent>(); // no need to send this along
                communication_error = true;
            } catch (Exception ex) {
                Logger.w("WebEventFetcher", ex.toString(), getClass().getSimpleName(), "doInBackground", 81);
                ex.printStackTrace();
                // Any other failure is reported once as CONNECTION_BROKEN and ends polling.
                events = new ArrayList<SpeechEvent>();
                events.add(new WebServiceErrorResponseEvent(WebServiceResponseType.CONNECTION_BROKEN));
                communication_error=true;
            }
            // Null and empty lists are skipped, so the session only receives batches that contain
            // at least one event.
            if (events!=null && events.size() > 0) {
                for (SpeechEvent ev : events) {
                    if (ev.EventType == SpeechEventType.ReplaceText)
                        Logger.i("Performance", "[[UTTERANCE]]\tResult");

                    // The cast assumes every UtteranceProcessed event is an
                    // UtteranceProcessedEvent; these lines only emit performance log markers.
                    if (ev.EventType == SpeechEventType.UtteranceProcessed)
                        Logger.i("Performance", "[[UTTERANCE]]\tProcessed\trequestId=" + ((UtteranceProcessedEvent) ev).RequestId);
                }

                bundle.putParcelableArrayList("events", events);

                SessionImplementation.getSessionImplementationInstance().send(1, bundle);
            }
            
        }
        
        Logger.t("WebEventFetcher", "WebEventFetcher doInBackground exit", getClass().getSimpleName(), "doInBackground", 91);
        Logger.w("WebClient", "LOOPEXIT - WEBEVENTFETCHER", getClass().getSimpleName(), "doInBackground", 70);
        return null;
    }
    

}
