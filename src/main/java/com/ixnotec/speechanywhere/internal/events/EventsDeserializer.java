/*
 * A SAX handler that turns an XML array of server speech events into a list of SpeechEvent
 * objects. startElement clears the text buffer, and on the ArrayOfSpeechEventBase root it starts a
 * new list. characters gathers the element's text, and endElement acts on the element that has
 * just closed. An EventType element creates the event through SpeechServerEvent.create. Each later
 * field element goes to that event's storeXMLValue, and the closing SpeechEventBase element either
 * adds the event to the list or drops it. The current event, its flag and the text buffer are
 * state shared across these callbacks.
 */
package com.ixnotec.speechanywhere.internal.events;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.events.server.SpeechServerEvent;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EventsDeserializer extends DefaultHandler {

    /**
     * True from a start tag until the next end tag; characters only gathers text while it is set,
     * so whitespace between a closing tag and the next opening tag is ignored.
     */
    Boolean currentElement = false;
    /**
     * Text of the element being read; it stays null for an element without text, and storeXMLValue
     * then receives null.
     */
    String currentValue = null;
    SpeechEventType currentEventType = null;
    SpeechServerEvent currentEvent = null;
    /**
     * Set when EventType creates an event and cleared by a rejected field; it decides whether the
     * event is added when its SpeechEventBase closes.
     */
    boolean currentEvent_isGood;

    private ArrayList<SpeechEvent> events = null;

    /**
     * Returns null if the document had no ArrayOfSpeechEventBase element, since only that element
     * creates the list.
     */
    public ArrayList<SpeechEvent> getEvents() {
        return events;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        currentElement = true;
        currentValue = null;
        // The root name is matched case-sensitively here, while endElement compares names ignoring
        // case.
        if (localName.equals("ArrayOfSpeechEventBase")) {
            events = new ArrayList<SpeechEvent>();
            return;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        currentElement = false;

        if (localName.equalsIgnoreCase("ArrayOfSpeechEventBase")) {
            // Done.
        }
        else if (localName.equalsIgnoreCase("SpeechEventBase")) {
            // An event is kept only if its EventType matched a known server event type and no later
            // field was rejected.
            if (currentEvent_isGood) {
                events.add(currentEvent);
            }
            currentEvent = null;
            currentEvent_isGood = false;
        }
        else if (localName.equalsIgnoreCase("EventType")) {
            // The type is matched by exact, case-sensitive enum name, e.g. the text "FocusChanged"
            // selects SpeechEventType.FocusChanged; if no constant matches, currentEvent stays
            // null after the previous SpeechEventBase closed, so the following fields are skipped
            // and nothing is added.
            for (SpeechEventType et : SpeechEventType.values()) {
                if (currentValue != null) {
                    if (currentValue.equals(et.name())) {
                        currentEventType = et;
                        currentEvent = SpeechServerEvent.create(et);
                        // A null result from create marks the event as not good, so it is never
                        // added to the list.
                        currentEvent_isGood = currentEvent != null;
                        break;
                    }
                }
                else {
                    Logger.w("Serializer", "Error: missing EventType value.", this.getClass().getSimpleName(), "store", 42);
                }
            }
        }
        else if (currentEvent != null) {
            if (!currentEvent.storeXMLValue(localName, currentValue)) {
                // An error occurred while storing the XML value.
                currentEvent_isGood = false;
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (currentElement) {
            if (currentValue == null) {
                currentValue = new String(ch, start, length);
            }
            else {
                // SAX may deliver one element's text in several chunks, so later chunks are
                // appended to what was gathered.
                currentValue = currentValue + new String(ch, start, length);
            }

        }
    }

}
