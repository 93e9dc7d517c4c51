/*
 * Base for events received from the server. It adds the numeric request id and declares the
 * per-tag storeXMLValue that subclasses implement. It also maps a SpeechEventType to a new, empty
 * subclass instance that is then filled tag by tag.
 */
package com.ixnotec.speechanywhere.internal.events.server;

import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public abstract class SpeechServerEvent extends SpeechEvent {
    /**
     * Stays 0 until a RequestId tag is stored or a parcel is read.
     */
    public int RequestId;

    public SpeechServerEvent() {
        super();
    }

    /**
     * The subclasses shown return false when a known tag's value is rejected, and true otherwise,
     * including for unknown tags.
     */
    abstract public boolean storeXMLValue(String tag, String val);

    /**
     * Returns a new instance whose constructor has already set its EventType, or null for any type
     * without a case. A null argument throws NullPointerException from the enum switch.
     */
    public static SpeechServerEvent create(SpeechEventType et) {
        SpeechServerEvent event = null;

        switch (et) {
            case ActiveChanged:
                event = new ActiveChangedEvent();
                break;
            case AudioSetupFinished:
                event = new AudioSetupFinishedEvent();
                break;
            case ChangeRecordingValue:
                event = new ChangeRecordingValueEvent();
                break;
            case CommandRecognized:
                event = new CommandRecognizedEvent();
                break;
            case EnableLogging:
                event = new EnableLoggingEvent();
                break;
            case Error:
                event = new ErrorEvent();
                break;
            case FocusChanged:
                event = new FocusChangedEvent();
                break;
            case FormInitialized:
                event = new FormInitializedEvent();
                break;
            case ModeChanged:
                event = new ModeChangedEvent();
                break;
            case ReplaceText:
                event = new ReplaceTextEvent();
                break;
            case SelectText:
                event = new SelectTextEvent();
                break;
            case UtteranceProcessed:
                event = new UtteranceProcessedEvent();
                break;
            case ValueChanged:
                event = new SpeechValueChangedEvent();
                break;
            case CloseSession:
                event = new CloseSessionEvent();
                break;
            case ShowView:
                event = new ShowViewEvent();
                break;
            case HideView:
                event = new HideViewEvent();
                break;
        }

        return event;
    }

    @Override
    public String toString() {
        // For example, EventType ReplaceText with RequestId 7 gives "ReplaceText [7]".
        return this.EventType.name() + " [" + this.RequestId + "]";
    }
}
