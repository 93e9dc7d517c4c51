package com.ixnotec.speechanywhere.internal;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Base64;

import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.local.OpenSessionFailedEvent;
import com.ixnotec.speechanywhere.internal.events.local.OpenSessionSucceededEvent;
import com.ixnotec.speechanywhere.internal.events.local.WebServiceErrorResponseEvent;
import com.ixnotec.speechanywhere.internal.events.server.EnableLoggingEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Provides an interface to the HTTP-based protocol and is responsible for interacting with the web service.
 * 
 * Implements the Runnable interface.
 */
public class WebClient implements Runnable
{

  /**
   * When true, every non-200 response is logged with its reason phrase and all headers.
   */
  private static final boolean LOG_BAD_RESPONSES = true;
  /**
   * Speex encoder quality passed to the native encoder at construction.
   */
  private static final int SPEEX_QUALITY = 8;
  /**
   * Samples per PCM frame. Audio fed in must be a whole number of these frames.
   */
  private static final int PCM_FRAME_SIZE = 320;

  /**
   * Milliseconds. The socket timeout is set only on clients built for ASR commands.
   */
  private static final int HTTP_CONNECTION_TIMEOUT = 5000;
  private static final int HTTP_SOCKET_TIMEOUT = 20000;

  private WebEventFetcher theWebEventFetcher;
  private LinkedBlockingQueue<Bundle> theQueue;
  private String sessionId;

  /**
   * Set when openSession succeeds. Cleared on close and on transport failures.
   * Every handler except openSession does nothing while this is false.
   */
  private boolean isOpen;

  /* The server's base URL, assigned in handleOpenSession() */
  private String ServerURL;

  /**
   * Constructor. Initializes the speex audio encoder and sets services session to closed.
   * 
   * @param queue Passed in value that represents the LinkedBlockingQueue to WebClient.
   */
  public WebClient(LinkedBlockingQueue<Bundle> queue)
  {
    this.theQueue = queue;
    isOpen = false;
    // Initializes the Speex encoder and the 16 kHz audio analyzer
    NativeSpeexEncoder.init(SPEEX_QUALITY);
    NativeAudioAnalyzer.Init("", 16000.0, true);

    // The first fetcher is created here but started only by a successful openSession.
    theWebEventFetcher = new WebEventFetcher(this);
  }

  /**
   * Builds the URL
   * 
   * @param request
   *          The requested service.
   * @param useSessionId
   *          A boolean to determine whether or not to use a session Id.
   * @param useRequestId
   *          A boolean to determine whether or not to use a Request ID.
   * @param requestId
   *          THe requestID
   * @param rest
   *          A string representing the rest of the Url.
   * @return a string representing the complete URL
   */
  public String buildURL(String request, boolean useSessionId, boolean useRequestId, int requestId, String rest)
  {
    StringBuilder strBuilder = new StringBuilder();
    // Example: with a base of B, session id S, request "setFocus", requestId 7 and rest "/u", the
    // result is "B/S/setFocus/7/u". The rest is appended with no separator, so callers pass any
    // leading "/" themselves.
    strBuilder.append(ServerURL + "/");
    if (useSessionId)
    {
      // When useSessionId is true, sessionId must be set, or this throws.
      strBuilder.append(sessionId.toString());
      strBuilder.append("/");
    }
    strBuilder.append(request);
    if (useRequestId)
    {
      strBuilder.append("/");
      strBuilder.append(requestId);
    }
    strBuilder.append(rest);
    return strBuilder.toString();
  }

  /**
   * Send a request to the web service and process its response.
   * Handles potential exceptions (SSLException, Exception).
   * 
   * @param uri
   *          The URL of the web service request.
   * @param contentType
   *          The type of data being sent in the web service request.
   * @param body
   *          The request
   * @param requestString
   *          The name of the request, used for logging
   * @param requestId
   *          The request ID, used for logging
   * @return a WebServiceResponse object that represents the response from the web service.
   */
  private WebServiceResponse sendRequest(String uri, String contentType, HttpEntity body, String requestString, int requestId)
  {
    HttpPost request = new HttpPost(uri);
    WebServiceResponse retval;
    try
    {
      request.setHeader("Content-Type", contentType);
      request.setHeader("Encoding", "utf-8");
      if (body != null)
        request.setEntity(body);
      Logger.t("WebClient", "before send [" + uri + "]", "WebClient", "sendRequest", 0);
      Logger.i("Performance", "[[WEBSERVICE]]" + "\t" + "Sending" + "\t" + "request=" + requestString + ";length=" + (body == null ? 0 : body.getContentLength())
          + ";requestId=" + requestId);
      // Time holds whole seconds, so the logged duration moves in steps of 1000 ms.
      Time t1 = new Time();
      t1.setToNow();
      HttpResponse resp = theHttpClient.execute(request);
      Time t2 = new Time();
      t2.setToNow();
      Logger.t("WebClient", "after send, HTTP POST blocked for " + (t2.toMillis(true) - t1.toMillis(true)) + " msec", "WebClient", "sendRequest", 0);
      Logger.i("Performance", "[[WEBSERVICE]]" + "\t" + "Done" + "\t" + "request=" + requestString + ";requestId=" + requestId);
      if (resp.getStatusLine().getStatusCode() != 200)
      {
        String message = resp.getStatusLine().getReasonPhrase();
        if (LOG_BAD_RESPONSES)
        {
          Logger.w("Serializer", "Error response:" + message, getClass().getSimpleName(), "sendRequest", 57);
          for (Header h : resp.getAllHeaders())
          {
            Logger.w("Serializer", h.getName() + ":" + h.getValue(), getClass().getSimpleName(), "sendRequest", 57);
          }
        }
        // A non-200 status is mapped by comparing its reason phrase, case-insensitively, with the
        // response type names. An unknown phrase becomes COMMUNICATION_ERROR.
        for (WebServiceResponseType r : WebServiceResponseType.values())
        {
          if (r.toString().equalsIgnoreCase(message))
            return new WebServiceResponse(r, resp.getEntity());
        }
        Logger.w(getClass().getSimpleName(), "Error parsing web service response: [" + message + "]");
        retval = new WebServiceResponse(WebServiceResponseType.COMMUNICATION_ERROR, resp.getEntity());
        return retval;
      }
      retval = new WebServiceResponse(WebServiceResponseType.OK, resp.getEntity());
    } catch (SSLException ssle)
    {
      Logger.w("WebClient", "SSLException: " + ssle.toString(), getClass().getSimpleName(), "sendRequest", 103);
      retval = new WebServiceResponse(WebServiceResponseType.NETWORK_ERROR, null);
    } catch (Exception e)
    {
      Logger.w("WebClient", "Exception: " + e.toString(), getClass().getSimpleName(), "sendRequest", 103);
      retval = new WebServiceResponse(WebServiceResponseType.COMMUNICATION_ERROR, null);
    }

    return retval;
  }

  /**
   * Raises an EnableLoggingEvent with the log levels received from the server
   * 
   * @param generalLogLevel
   * @param moduleLogLevels
   */
  private void raiseLogEvent(String generalLogLevel, String moduleLogLevels)
  {
    Logger.t("WebClient", "raiseLogEvent enter generalLogLevel=" + generalLogLevel + ", moduleLogLevels=" + moduleLogLevels, getClass().getSimpleName(), "raiseLogEvent", 109);
    Bundle result = new Bundle();
    ArrayList<SpeechEvent> resultList = new ArrayList<SpeechEvent>();
    resultList.add(new EnableLoggingEvent(generalLogLevel, moduleLogLevels));
    result.putParcelableArrayList("events", resultList);
    // All raise* methods deliver one event in a list under the "events" key, with the same code.
    SessionImplementation.getSessionImplementationInstance().send(1, result);
    Logger.t("WebClient", "raiseLogEvent exit", getClass().getSimpleName(), "raiseLogEvent", 115);
  }

  /**
   * Raises a WebServiceErrorResponseEvent using the appropriate internal messaging mechanism
   * 
   * @param type
   *          A WebServiceResponseType representing the web service error that occured
   */
  private void raiseWebServiceErrorResponseEvent(WebServiceResponseType type)
  {
    Logger.t("WebClient", "raiseWebServiceErrorResponseEvent enter", getClass().getSimpleName(), "raiseWebServiceErrorResponseEvent", 119);
    Bundle result = new Bundle();
    ArrayList<SpeechEvent> resultList = new ArrayList<SpeechEvent>();
    resultList.add(new WebServiceErrorResponseEvent(type));
    result.putParcelableArrayList("events", resultList);
    SessionImplementation.getSessionImplementationInstance().send(1, result);
    Logger.t("WebClient", "raiseWebServiceErrorResponseEvent exit", getClass().getSimpleName(), "raiseWebServiceErrorResponseEvent", 125);

  }

  /**
   * Raises an OpenSessionSucceededEvent using the appropriate internal messaging mechanism
   * 
   * @param cookies
   *          cookies received from the services
   * @param serviceVersion
   *          version of the services
   */
  private void raiseOpenSessionSucceededEvent(List<Cookie> cookies, String serviceVersion)
  {
    Logger.t("WebClient", "raiseOpenSessionSucceededEvent enter", getClass().getSimpleName(), "raiseOpenSessionSucceededEvent", 129);
    Bundle result = new Bundle();
    ArrayList<SpeechEvent> resultList = new ArrayList<SpeechEvent>();
    resultList.add(new OpenSessionSucceededEvent(cookies, serviceVersion));
    result.putParcelableArrayList("events", resultList);
    SessionImplementation.getSessionImplementationInstance().send(1, result);
    Logger.t("WebClient", "raiseOpenSessionSucceededEvent exit", getClass().getSimpleName(), "raiseOpenSessionSucceededEvent", 135);
  }

  /**
   * Raises an OpenSessionFailedEvent using the appropriate internal messaging mechanism
   */
  private void raiseOpenSessionFailedEvent()
  {
    Logger.t("WebClient", "raiseOpenSessionFailedEvent enter", getClass().getSimpleName(), "raiseOpenSessionFailedEvent", 139);
    Bundle result = new Bundle();
    ArrayList<SpeechEvent> resultList = new ArrayList<SpeechEvent>();
    resultList.add(new OpenSessionFailedEvent());
    result.putParcelableArrayList("events", resultList);
    SessionImplementation.getSessionImplementationInstance().send(1, result);
    Logger.t("WebClient", "raiseOpenSessionFailedEvent exit", getClass().getSimpleName(), "raiseOpenSessionFailedEvent", 145);
  }

  /**
   * Handle an error response by raising the appropriate events using the appropriate internal messaging mechanism
   * 
   * @param responseType
   *          a WebServiceResponseType indicating the type of error
   */
  private void handleErrorResponse(WebServiceResponseType responseType)
  {
    Logger.t("WebClient", "handleErrorResponse enter", getClass().getSimpleName(), "handleErrorResponse", 149);

    if ((responseType == WebServiceResponseType.COMMUNICATION_ERROR) || (responseType == WebServiceResponseType.NETWORK_ERROR))
    {
      // Transport-level failures mark the session closed and report CONNECTION_BROKEN in place of
      // the original type. Other error types are passed through unchanged, and the session stays
      // open.
      isOpen = false;
      if (!theWebEventFetcher.isCancelled())
      {
        // The fetcher is replaced, not just cancelled, because an AsyncTask cannot be executed
        // again. The next successful openSession can then start the new one.
        theWebEventFetcher.cancel(true);
        theWebEventFetcher = new WebEventFetcher(this);
      }
      responseType = WebServiceResponseType.CONNECTION_BROKEN;
    }

    raiseWebServiceErrorResponseEvent(responseType);
    Logger.t("WebClient", "handleErrorResponse exit", getClass().getSimpleName(), "handleErrorResponse", 158);
  }

  private DefaultHttpClient theHttpClient;

  public DefaultHttpClient createNewHttpClient(boolean copyCookies, boolean isAsrCommand)
  {
    HttpParams params = new BasicHttpParams();
    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(params, "utf-8");
    HttpConnectionParams.setConnectionTimeout(params, HTTP_CONNECTION_TIMEOUT);
    // Only clients built for ASR commands get the 20 s read timeout. The 5 s connect timeout
    // applies to all clients.
    if (isAsrCommand)
    {
      HttpConnectionParams.setSoTimeout(params, HTTP_SOCKET_TIMEOUT);
    }

    SchemeRegistry schReg = new SchemeRegistry();
    // Both schemes are registered, so ServerURL may use either http or https, on their default
    // ports.
    schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

    ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

    DefaultHttpClient retval = new DefaultHttpClient(conMgr, params);

    // With copyCookies, the new client uses the previous client's cookie store, keeping the
    // session cookies.
    if (copyCookies)
    {
      if (theHttpClient != null)
        retval.setCookieStore(theHttpClient.getCookieStore()); // cookies from previous HTTP response
    }
    else
    {
      // A fresh client starts with an empty store, so no cookies from an earlier session are sent.
      retval.getCookieStore().clear();
    }
    return retval;
  }

  /**
   * Handles opening a session. Sends the open session message to the web service, retrying with the
   * retry info and URL returned by the server when it asks for a reconnect.
   * 
   * @param data
   *          A bundle holding the server URL and the open session message
   */
  public void handleOpenSession(Bundle data)
  {
    String ReceivedSessionID;
    Logger.t("WebClient", "handleOpenSession enter", getClass().getSimpleName(), "handleOpenSession", 162);
    ServerURL = data.getString("serverURL");
    String openSessionMessage = data.getString("openSessionMessage");
    // Each open starts a new client with no cookies. Cookies set by the open response are passed
    // on in the success event. The previous client's connections are released first.
    if (theHttpClient != null)
      theHttpClient.getConnectionManager().shutdown();
    theHttpClient = createNewHttpClient(false, true);

    String parsedRetryInfo;

    boolean retryNeeded;
    String retryInfo = "<RetryInfo></RetryInfo>";
    do
    {
      retryNeeded = false;
      // The message must already contain a RetryInfo element, or nothing is replaced. The pattern
      // is greedy and "." does not cross line breaks. The retry text is quoted, so '$' and '\'
      // stay as they are.
      openSessionMessage = openSessionMessage.replaceAll("<RetryInfo>.*</RetryInfo>", Matcher.quoteReplacement(retryInfo));
      String url = buildURL("openSession", false, false, 0, "");
      HttpEntity body;
      try
      {
        body = new StringEntity(openSessionMessage, "utf-8");
      } catch (UnsupportedEncodingException e)
      {
        Logger.w("WebClient", e.toString(), getClass().getSimpleName(), "handleOpenSession", 180);
        Logger.t("WebClient", "handleOpenSession exit 1", getClass().getSimpleName(), "handleOpenSession", 181);
        return;
      }
      Logger.i("WebRequest", "[-] openSession", getClass().getSimpleName(), "handleOpenSession", 185);
      WebServiceResponse wsr = sendRequest(url, "application/xml", body, "openSession", -1);
      // On a non-OK reply, both error and failure events are raised, and the loop ends through
      // break, not return.
      if (wsr.type != WebServiceResponseType.OK)
      {
        raiseWebServiceErrorResponseEvent(wsr.type);
        raiseOpenSessionFailedEvent();
        wsr.close();
        break;
      }

      InputStream in;
      try
      {
        in = wsr.entity.getContent();
      } catch (IOException e)
      {
        Logger.w("WebClient", e.toString(), getClass().getSimpleName(), "handleOpenSession", 196);
        Logger.t("WebClient", "handleOpenSession exit 2", getClass().getSimpleName(), "handleOpenSession", 197);
        raiseWebServiceErrorResponseEvent(WebServiceResponseType.COMMUNICATION_ERROR);
        raiseOpenSessionFailedEvent();
        return;
      }
      OpenSessionDeserializer d = new OpenSessionDeserializer();

      if (!Serializer.parseXML(in, d))
      {
        raiseWebServiceErrorResponseEvent(WebServiceResponseType.COMMUNICATION_ERROR);
        raiseOpenSessionFailedEvent();
        Logger.t("WebClient", "handleOpenSession exit 3", getClass().getSimpleName(), "handleOpenSession", 208);
        return;
      }
      OpenSessionResponse sessionResponse = d.getResponse();

      ReceivedSessionID = sessionResponse.sessionId;
      parsedRetryInfo = sessionResponse.retryInfo;
      retryNeeded = sessionResponse.retryConnection;

      // An empty or missing session id is a failure only when the server did not ask for a retry;
      // during a retry the id is ignored.
      if (((ReceivedSessionID == null) || ReceivedSessionID.equals("")) && !retryNeeded)
      {
        raiseWebServiceErrorResponseEvent(WebServiceResponseType.COMMUNICATION_ERROR);
        raiseOpenSessionFailedEvent();
        Logger.t("WebClient", "handleOpenSession exit 4", getClass().getSimpleName(), "handleOpenSession", 208);
        return;
      }

      // A retry may redirect to another base URL. Without a non-empty retryServiceUrl, the retry
      // goes to the current ServerURL.
      if (retryNeeded && (sessionResponse.retryServiceUrl != null) && !sessionResponse.retryServiceUrl.equals(""))
      {
        ServerURL = sessionResponse.retryServiceUrl;
      }
      // Builds the element sent on the next pass. Retry info "X" gives "<RetryInfo>X</RetryInfo>",
      // with X escaped again as XML, and null gives an empty element.
      retryInfo = parsedRetryInfo == null ? "" : Serializer.escape_XML_control(parsedRetryInfo);
      retryInfo = "<RetryInfo>" + retryInfo + "</RetryInfo>";
      if (!retryNeeded)
      {
        // serviceVersion and loggingEnabled must be non-null once no retry is requested, or these
        // calls throw out of the handler.
        if (sessionResponse.serviceVersion.startsWith("1.1"))
        {
          raiseWebServiceErrorResponseEvent(WebServiceResponseType.BAD_SERVER_VERSION);
          raiseOpenSessionFailedEvent();
          return;
        }
        if (sessionResponse.loggingEnabled.equalsIgnoreCase("true"))
        {
          raiseLogEvent(sessionResponse.generalLogLevel, sessionResponse.moduleLogLevels);
        }
        else
        {
          // When logging is not enabled, an explicit "NONE" level is still raised, so any earlier
          // logging setting is replaced.
          raiseLogEvent("NONE", "");
        }
        // The id is stored before the fetcher starts and before success is raised, so every later
        // buildURL with useSessionId sees the new session.
        sessionId = ReceivedSessionID;
        isOpen = true;
        /* Start polling loop for incoming events from the server */
        try
        {
          // From Honeycomb on, execute() runs tasks one at a time on a shared serial executor. The
          // long-running fetcher is put on the thread pool so it does not block other AsyncTasks.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
          {
            theWebEventFetcher.execute((Void[]) null);
          }
          else
          {
            theWebEventFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
          }
        } catch (IllegalStateException e)
        {
          Logger.w("WebClient", "Attempted to start WebEventFetcher when it was already running.", getClass().getSimpleName(), "handleOpenSession", 221);
          // The fetcher is still running from a previous session, so replace it with a fresh one
          theWebEventFetcher.cancel(true);
          theWebEventFetcher = new WebEventFetcher(this);
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
          {
            theWebEventFetcher.execute((Void[]) null);
          }
          else
          {
            theWebEventFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
          }
        }
        // This runs after the fetcher has been started.
        raiseOpenSessionSucceededEvent(theHttpClient.getCookieStore().getCookies(), sessionResponse.serviceVersion);
      }
    } while (retryNeeded);
    Logger.t("WebClient", "handleOpenSession exit 5", getClass().getSimpleName(), "handleOpenSession", 221);
  }

  /**
   * Sends the initVuiForm request with the VUI model to the web service.
   * 
   * @param data
   *          A bundle holding the requestId and the vuiModelXML
   */
  public void handleInitVuiForm(Bundle data)
  {
    // Requests that arrive while no session is open are dropped without any event.
    if (!isOpen)
      return;
    Logger.t("WebClient", "handleInitVuiForm enter", getClass().getSimpleName(), "handleInitVuiForm", 226);
    int requestId = data.getInt("requestId");
    String vuiModelXML = data.getString("vuiModelXML");

    HttpEntity body;
    // Only initVuiForm adds the "/SPEEX_WB" suffix after the request id.
    String url = buildURL("initVuiForm", true, true, requestId, "/SPEEX_WB");

    try
    {
      body = new StringEntity(Serializer.wrapXML2Json(vuiModelXML), "utf-8");
    } catch (UnsupportedEncodingException e)
    {
      Logger.w("WebClient", e.toString(), getClass().getSimpleName(), "handleInitVuiForm", 235);
      Logger.t("WebClient", "handleInitVuiForm exit 1", getClass().getSimpleName(), "handleInitVuiForm", 236);
      return;
    }

    Logger.i("WebRequest", "[" + requestId + "]" + " initVuiForm", getClass().getSimpleName(), "handleInitVuiForm", 240);
    WebServiceResponse wsr = sendRequest(url, "text/json", body, "initVuiForm", requestId);
    if (wsr.type != WebServiceResponseType.OK)
      handleErrorResponse(wsr.type);

    // The response is closed on both the success and error paths.
    wsr.close();
    Logger.t("WebClient", "handleInitVuiForm exit 2", getClass().getSimpleName(), "handleInitVuiForm", 246);
  }

  /**
   * Sends the updateVuiForm request with the VUI model to the web service.
   * 
   * @param data
   *          A bundle holding the requestId and the vuiModelXML
   */
  public void handleUpdateVuiForm(Bundle data)
  {
    if (!isOpen)
      return;
    Logger.t("WebClient", "handleUpdateVuiForm enter", getClass().getSimpleName(), "handleUpdateVuiForm", 226);
    int requestId = data.getInt("requestId");
    String vuiModelXML = data.getString("vuiModelXML");

    HttpEntity body;
    String url = buildURL("updateVuiForm", true, true, requestId, "");

    try
    {
      body = new StringEntity(Serializer.wrapXML2Json(vuiModelXML), "utf-8");
    } catch (UnsupportedEncodingException e)
    {
      Logger.w("WebClient", e.toString(), getClass().getSimpleName(), "handleUpdateVuiForm", 235);
      Logger.t("WebClient", "handleUpdateVuiForm exit 1", getClass().getSimpleName(), "handleUpdateVuiForm", 236);
      return;
    }

    Logger.i("WebRequest", "[" + requestId + "]" + " updateVuiForm", getClass().getSimpleName(), "handleUpdateVuiForm", 240);
    WebServiceResponse wsr = sendRequest(url, "text/json", body, "updateVuiForm", requestId);
    if (wsr.type != WebServiceResponseType.OK)
      handleErrorResponse(wsr.type);

    wsr.close();
    Logger.t("WebClient", "handleUpdateVuiForm exit 2", getClass().getSimpleName(), "handleUpdateVuiForm", 246);
  }

  /**
   * Encodes PCM audio with Speex, wraps it as a base64 JSON string and sends it to the web service.
   * 
   * @param bundle
   *          A bundle holding the requestId and the PCM data
   */
  public void handleFeedAudioDataEx(Bundle bundle)
  {
    if (!isOpen)
      return;
    Logger.t("WebClient", "handleFeedAudioDataEx enter", getClass().getSimpleName(), "handleFeedAudioDataEx", 251);

    int requestId = bundle.getInt("requestId");
    short[] data = bundle.getShortArray("data");
    byte[] packets;
    // PCM_FRAME_SIZE samples is one 20 ms frame at 16 kHz. An empty array passes this check and is
    // still encoded and sent.
    if ((data.length % PCM_FRAME_SIZE) != 0)
    {
      Logger.w("WebClient", "data size must be a multiple of" + PCM_FRAME_SIZE, getClass().getSimpleName(), "handleFeedAudioDataEx", 256);
      Logger.t("WebClient", "handleFeedAudioDataEx exit 1", getClass().getSimpleName(), "handleFeedAudioDataEx", 257);
      return;
    }
    packets = NativeSpeexEncoder.processData(data);

    StringBuilder sb = new StringBuilder(); // DEBUG
    for (int i = 2; i < packets.length; i++)
      sb.append("[" + i + "]=" + packets[i] + ", ");

    sb = new StringBuilder(); // DEBUG
    for (int i = packets.length - 1; i >= 2; i--)
      sb.append("[" + i + "]=" + packets[i] + ", ");

    // Base64.NO_WRAP keeps line breaks out of the JSON string.
    byte[] unwrapped_base64_data = Base64.encode(packets, Base64.NO_WRAP);

    // The body is a JSON string: '"' + base64 + '"' + newline. Three packet bytes give 4 base64
    // characters and a 7-byte body.
    byte[] base64_data = new byte[unwrapped_base64_data.length + 3];
    base64_data[0] = (byte) 0x22;
    for (int i = 0; i < unwrapped_base64_data.length; i++)
      base64_data[i + 1] = unwrapped_base64_data[i];
    base64_data[base64_data.length - 2] = (byte) 0x22;
    base64_data[base64_data.length - 1] = (byte) 0x0a;

    // The "/false" suffix is sent after the request id as shown.
    String url = buildURL("feedAudioData", true, true, requestId, "/false");
    HttpEntity body = new ByteArrayEntity(base64_data);
    Logger.i("WebRequest", "[" + requestId + "]" + " feedAudioData", getClass().getSimpleName(), "handleFeedAudioDataEx", 277);
    WebServiceResponse wsr = sendRequest(url, "text/json", body, "feedAudioData", requestId);
    if (wsr.type != WebServiceResponseType.OK)
      handleErrorResponse(wsr.type);

    wsr.close();
    Logger.t("WebClient", "handleFeedAudioDataEx exit 2", getClass().getSimpleName(), "handleFeedAudioDataEx", 283);
  }

  /**
   * Compresses the log data with gzip, wraps it as a base64 JSON string and sends it to the web service.
   * 
   * @param data
   *          A bundle holding the log data
   */
  public void handleStoreLogData(Bundle data)
  {
    if (!isOpen)
      return;
    String logData = data.getString("data");
    String url = buildURL("storeLogData", true, false, 0, "");
    HttpEntity body;
    try
    {
      ByteArrayOutputStream base = new ByteArrayOutputStream();
      GZIPOutputStream output = new GZIPOutputStream(base);
      // Characters outside US-ASCII are replaced during conversion, not rejected.
      byte[] plain_bytes = logData.getBytes("US-ASCII");
      output.write(plain_bytes);
      // finish() writes the gzip trailer, which must happen before the bytes are copied out, or
      // the stream is truncated.
      output.finish();
      byte[] compressed_data = base.toByteArray();

      byte[] unwrapped_base64_data = Base64.encode(compressed_data, Base64.NO_WRAP);

      // The layout is '"', "gzip", base64, '"'. Eight base64 characters give a 14-byte body.
      byte[] base64_data = new byte[unwrapped_base64_data.length + 6];
      base64_data[0] = (byte) 0x22;
      base64_data[1] = (byte) 'g';
      base64_data[2] = (byte) 'z';
      base64_data[3] = (byte) 'i';
      base64_data[4] = (byte) 'p';
      for (int i = 0; i < unwrapped_base64_data.length; i++)
        base64_data[i + 5] = unwrapped_base64_data[i];
      base64_data[base64_data.length - 1] = (byte) 0x22;

      output.close();
      base.close();

      body = new ByteArrayEntity(base64_data);

    } catch (Exception e)
    {
      Logger.w("WebClient", e.toString(), getClass().getSimpleName(), "handleStoreLogData", 297);
      return;
    }

    Logger.i("WebRequest", "[-] storeLogData");
    WebServiceResponse wsr = sendRequest(url, "text/json", body, "storeLogData", -1);
    if (wsr.type != WebServiceResponseType.OK)
      handleErrorResponse(wsr.type);

    wsr.close();
  }

  /*
   * Sends the closeSession request to the web service and stops the event fetcher
   */
  public void handleCloseSession(Bundle data)
  {
    if (!isOpen)
      return;
    Logger.t("WebClient", "handleCloseSession enter", getClass().getSimpleName(), "handleCloseSession", 311);

    String url = buildURL("closeSession", true, false, 0, "");
    Logger.i("WebRequest", "[-] closeSession", getClass().getSimpleName(), "handleCloseSession", 315);
    WebServiceResponse wsr = sendRequest(url, "text/json", null, "closeSession", -1);
    if (wsr.type != WebServiceResponseType.OK)
      handleErrorResponse(wsr.type);

    wsr.close();
    // This runs whatever the response was. If handleErrorResponse already replaced the fetcher, an
    // unstarted instance is cancelled and replaced again, which is harmless.
    theWebEventFetcher.cancel(true);
    theWebEventFetcher = new WebEventFetcher(this);
    // The session is marked closed only after the request, because the request's URL uses the
    // still-current sessionId.
    isOpen = false;
    Logger.t("WebClient", "handleCloseSession exit", getClass().getSimpleName(), "handleCloseSession", 326);
  }

  /**
   * Sends the closeVuiForm request to the web service.
   * 
   * @param data
   *          A bundle holding the requestId
   */
  public void handleCloseVuiForm(Bundle data)
  {
    if (!isOpen)
      return;
    Logger.t("WebClient", "handleCloseVuiForm enter", getClass().getSimpleName(), "handleCloseVuiForm", 331);
    int requestId = data.getInt("requestId");
    String url = buildURL("closeVuiForm", true, true, requestId, "");
    Logger.i("WebRequest", "[" + requestId + "]" + " closeVuiForm", getClass().getSimpleName(), "handleCloseVuiForm", 336);
    WebServiceResponse wsr = sendRequest(url, "text/json", null, "closeVuiForm", requestId);
    if (wsr.type != WebServiceResponseType.OK)
      handleErrorResponse(wsr.type);

    wsr.close();
    Logger.t("WebClient", "handleCloseVuiForm exit", getClass().getSimpleName(), "handleCloseVuiForm", 342);
  }

  /**
   * Sends the flushAudio request to the web service.
   * 
   * @param data
   *          A bundle holding the requestId
   */
  public void handleFlushAudio(Bundle data)
  {
    if (!isOpen)
      return;
    Logger.t("WebClient", "handleFlushAudio enter", getClass().getSimpleName(), "handleFlushAudio", 347);
    int requestId = data.getInt("requestId");
    String url = buildURL("flushAudio", true, true, requestId, "");
    Logger.i("WebRequest", "[" + requestId + "]" + " flushAudio", getClass().getSimpleName(), "handleFlushAudio", 352);
    WebServiceResponse wsr = sendRequest(url, "text/json", null, "flushAudio", requestId);
    if (wsr.type != WebServiceResponseType.OK)
      handleErrorResponse(wsr.type);

    wsr.close();
    Logger.t("WebClient", "handleFlushAudio exit", getClass().getSimpleName(), "handleFlushAudio", 358);
  }

  /**
   * Sends the abortProcessing request to the web service.
   * 
   * @param data
   *          A bundle holding the requestId
   */
  public void handleAbortProcessing(Bundle data)
  {
    if (!isOpen)
      return;
    Logger.t("WebClient", "handleAbortProcessing enter", getClass().getSimpleName(), "handleAbortProcessing", 363);
    int requestId = data.getInt("requestId");
    String url = buildURL("abortProcessing", true, true, requestId, "");
    Logger.i("WebRequest", "[" + requestId + "]" + " abortProcessing", getClass().getSimpleName(), "handleAbortProcessing", 368);
    WebServiceResponse wsr = sendRequest(url, "text/json", null, "abortProcessing", requestId);
    if (wsr.type != WebServiceResponseType.OK)
      handleErrorResponse(wsr.type);

    wsr.close();
    Logger.t("WebClient", "handleAbortProcessing exit", getClass().getSimpleName(), "handleAbortProcessing", 374);
  }

  /**
   * Sends the startDictation request to the web service.
   * 
   * @param data
   *          A bundle holding the requestId
   */
  public void handleStartDictation(Bundle data)
  {
    if (!isOpen)
      return;
    Logger.t("WebClient", "handleStartDictation enter", getClass().getSimpleName(), "handleStartDictation", 379);
    int requestId = data.getInt("requestId");
    String url = buildURL("startDictation", true, true, requestId, "");
    Logger.i("WebRequest", "[" + requestId + "]" + " startDictation", getClass().getSimpleName(), "handleStartDictation", 384);
    WebServiceResponse wsr = sendRequest(url, "text/json", null, "startDictation", requestId);
    if (wsr.type != WebServiceResponseType.OK)
      handleErrorResponse(wsr.type);

    wsr.close();
    Logger.t("WebClient", "handleStartDictation exit", getClass().getSimpleName(), "handleStartDictation", 390);
  }

  /**
   * Sends the scratchThat request to the web service.
   * 
   * @param data
   *          A bundle holding the requestId
   */
  public void handleScratchThat(Bundle data)
  {
    if (!isOpen)
      return;
    Logger.t("WebClient", "handleScratchThat enter", getClass().getSimpleName(), "handleScratchThat", 395);
    int requestId = data.getInt("requestId");
    String url = buildURL("scratchThat", true, true, requestId, "");
    Logger.i("WebRequest", "[" + requestId + "]" + " scratchThat", getClass().getSimpleName(), "handleScratchThat", 400);
    WebServiceResponse wsr = sendRequest(url, "text/json", null, "scratchThat", requestId);
    if (wsr.type != WebServiceResponseType.OK)
      handleErrorResponse(wsr.type);

    wsr.close();
    Logger.t("WebClient", "handleScratchThat exit", getClass().getSimpleName(), "handleScratchThat", 406);
  }

  /**
   * Sends the showView request for the given view to the web service.
   * 
   * @param data
   *          A bundle holding the requestId and the viewName
   */
  public void handleShowView(Bundle data)
  {
    if (!isOpen)
      return;
    Logger.t("WebClient", "handleShowView enter", getClass().getSimpleName(), "handleShowView", 395);
    int requestId = data.getInt("requestId");
    String viewName = data.getString("viewName");
    // The view name is appended as it is, with no URL encoding; null becomes "/null".
    String url = buildURL("showView", true, true, requestId, "/" + viewName);
    Logger.i("WebRequest", "[" + requestId + "]" + " showView", getClass().getSimpleName(), "handleShowView", 400);
    WebServiceResponse wsr = sendRequest(url, "text/json", null, "showView", requestId);
    if (wsr.type != WebServiceResponseType.OK)
      handleErrorResponse(wsr.type);

    wsr.close();
    Logger.t("WebClient", "handleShowView exit", getClass().getSimpleName(), "handleShowView", 406);
  }

  /**
   * Sends the hideView request to the web service.
   * 
   * @param data
   *          A bundle holding the requestId
   */
  public void handleHideView(Bundle data)
  {
    if (!isOpen)
      return;
    Logger.t("WebClient", "handleHideView enter", getClass().getSimpleName(), "handleHideView", 395);
    int requestId = data.getInt("requestId");
    String url = buildURL("hideView", true, true, requestId, "");
    Logger.i("WebRequest", "[" + requestId + "]" + " hideView", getClass().getSimpleName(), "handleHideView", 400);
    WebServiceResponse wsr = sendRequest(url, "text/json", null, "hideView", requestId);
    if (wsr.type != WebServiceResponseType.OK)
      handleErrorResponse(wsr.type);

    wsr.close();
    Logger.t("WebClient", "handleHideView exit", getClass().getSimpleName(), "handleHideView", 406);
  }

  /**
   * Sends the KPI data to the web service.
   * 
   * @param data
   *          A bundle holding the KPI data string
   */
  public void handleStoreKpiData(Bundle data)
  {
    if (!isOpen)
      return;

    Logger.t("WebClient", "handleStoreKpiData enter", getClass().getSimpleName(), "handleStoreKpiData", 411);

    // kpiXML is an XML string containing the KPIs
    String kpiXML = data.getString("dataString");

    String url = buildURL("storeKpiData", true, false, 0, "");

    HttpEntity body;

    try
    {
      body = new StringEntity(kpiXML, "utf-8");
    } catch (UnsupportedEncodingException e)
    {
      Logger.w("WebClient", e.toString(), getClass().getSimpleName(), "handleStoreKpiData", 420);
      Logger.t("WebClient", "handleStoreKpiData exit 1", getClass().getSimpleName(), "handleStoreKpiData", 421);
      return;
    }

    Logger.i("WebRequest", "[-] storeKpiData", getClass().getSimpleName(), "handleStoreKpiData", 425);
    WebServiceResponse wsr = sendRequest(url, "text/json", body, "storeKpiData", -1);

    if (wsr.type != WebServiceResponseType.OK)
      handleErrorResponse(wsr.type);

    wsr.close();
    Logger.t("WebClient", "handleStoreKpiData exit 2", getClass().getSimpleName(), "handleStoreKpiData", 431);
  }

  /**
   * Sends the setFocus request for the given work-state to the web service.
   * 
   * @param data
   *          A bundle holding the requestId and the work-state uuid
   */
  public void handleSetFocus(Bundle data)
  {
    if (!isOpen)
    {
      return;
    }

    Logger.t("WebClient", "handleSetFocus enter", getClass().getSimpleName(), "handleSetFocus", 436);
    int requestId = data.getInt("requestId");
    String workStateUUID = data.getString("uuid");
    // The uuid is appended as it is, with no URL encoding; null becomes "/null".
    String url = buildURL("setFocus", true, true, requestId, "/" + workStateUUID);
    Logger.i("WebRequest", "[" + requestId + "]" + " setFocus(" + workStateUUID + ")", getClass().getSimpleName(), "handleSetFocus", 443);
    WebServiceResponse wsr = sendRequest(url, "text/json", null, "setFocus", requestId);

    if (wsr.type != WebServiceResponseType.OK)
    {
      handleErrorResponse(wsr.type);
    }

    wsr.close();
    Logger.t("WebClient", "handleSetFocus exit", getClass().getSimpleName(), "handleSetFocus", 450);
  }

  /**
   * Sends a batch of text surrounding updates to the web service.
   * 
   * @param data
   *          A bundle holding the setTextSurroundingBatchXML and the fromReqId and toReqId range
   */
  public void handleSetTextSurroundingBatch(Bundle data)
  {
    if (!isOpen)
    {
      return;
    }
    Logger.t("WebClient", "handleSetTextSurroundingBatch enter", getClass().getSimpleName(), "handleSetTextSurroundingBatch", 455);

    String setTextSurroundingBatchXML = data.getString("setTextSurroundingBatchXML");
    // The request id range is used only in the log line; the request itself is sent with id -1.
    int fromReqId = data.getInt("fromReqId");
    int toReqId = data.getInt("toReqId");

    String url = buildURL("setTextSurroundingBatch", true, false, 0, "");

    HttpEntity body;

    try
    {
      body = new StringEntity(Serializer.wrapXML2Json(setTextSurroundingBatchXML), "utf-8");
    } catch (UnsupportedEncodingException e)
    {
      Logger.w("WebClient", e.toString(), getClass().getSimpleName(), "handleSetTextSurroundingBatch", 467);
      Logger.t("WebClient", "handleSetTextSurroundingBatch exit 1", getClass().getSimpleName(), "handleSetTextSurroundingBatch", 468);
      return;
    }

    Logger.i("WebRequest", "[" + fromReqId + "-" + toReqId + "]" + " setTextSurroundingBatch", getClass().getSimpleName(), "handleSetTextSurroundingBatch", 472);
    WebServiceResponse wsr = sendRequest(url, "text/json", body, "setTextSurroundingBatch", -1);
    if (wsr.type != WebServiceResponseType.OK)
    {
      handleErrorResponse(wsr.type);
    }

    wsr.close();
    Logger.t("WebClient", "handleSetTextSurroundingBatch exit 2", getClass().getSimpleName(), "handleSetTextSurroundingBatch", 478);
  }

  /*
   * Continuously takes requests from theQueue and handles them until an exception (e.g. an interrupt) ends the loop.
   */
  public void run()
  {
    try
    {
      Logger.i("WebClient", "Entering infinite loop", getClass().getSimpleName(), "run", 483);
      while (true)
      {
        // Any exception escaping a handler ends this loop, not just an interrupt of take(): a null
        // "request" or "data" entry, for example, stops the worker, and later queued requests are
        // never handled.
        handle(theQueue.take());
      }
    }
    catch (Exception e)
    {
      Logger.w("WebClient", e.toString(), getClass().getSimpleName(), "run", 488);
      Logger.i("WebClient", "Exited infinite loop", getClass().getSimpleName(), "run", 489);
    }
    Logger.w("WebClient", "LOOPEXIT - WEBCLIENT", getClass().getSimpleName(), "run", 70);
  }

  /*
   * Dispatches a request bundle to the matching handler by its "request" name.
   */
  private void handle(Bundle data)
  {
    String request = data.getString("request");
    // These are independent ifs, not else-ifs; each name matches at most one branch, and an
    // unknown name is silently ignored.
    if (request.equals("openSession"))
    {
      handleOpenSession(data);
    }
    if (request.equals("initVuiForm"))
    {
      handleInitVuiForm(data);
    }
    if (request.equals("updateVuiForm"))
    {
      handleUpdateVuiForm(data);
    }
    if (request.equals("feedAudioDataEx"))
    {
      handleFeedAudioDataEx(data);
    }
    if (request.equals("storeLogData"))
    {
      handleStoreLogData(data);
    }
    if (request.equals("closeSession"))
    {
      handleCloseSession(data);
    }
    if (request.equals("closeVuiForm"))
    {
      handleCloseVuiForm(data);
    }
    if (request.equals("flushAudio"))
    {
      handleFlushAudio(data);
    }
    if (request.equals("abortProcessing"))
    {
      handleAbortProcessing(data);
    }
    if (request.equals("startDictation"))
    {
      handleStartDictation(data);
    }
    if (request.equals("scratchThat"))
    {
      handleScratchThat(data);
    }
    if (request.equals("storeKpiData"))
    {
      handleStoreKpiData(data);
    }
    if (request.equals("setFocus"))
    {
      handleSetFocus(data);
    }
    if (request.equals("setTextSurroundingBatch"))
    {
      handleSetTextSurroundingBatch(data);
    }
    if (request.equals("showView"))
    {
      handleShowView(data);
    }
    if (request.equals("hideView"))
    {
      handleHideView(data);
    }
  }

}
