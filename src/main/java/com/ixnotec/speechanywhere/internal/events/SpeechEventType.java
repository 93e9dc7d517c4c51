package com.ixnotec.speechanywhere.internal.events;

/***
 * This enumeration contains all event types, those received from the
 * SpeechAnywhere server and those raised by the client.
 *
 */
public enum SpeechEventType {
    /**
     * Constant names are matched against the server's EventType text and written into parcels.
     * Renaming one breaks both of these.
     */
    FocusChanged,
    ActiveChanged,
    ValueChanged,
    FormInitialized,
    Error,
    ModeChanged,
    ReplaceText,
    UtteranceProcessed,
    ChangeRecordingValue,
    AudioSetupFinished,
    EnableLogging,
    CommandRecognized,
    SelectText,
    CloseSession,
    ShowView,
    HideView,
    WebServiceErrorResponse,

    // Events not from the server (and not XML-serializable):
    UtteranceBegin,
    UtteranceEnd,
    UtteranceAbort,
    ScratchThat,
    RecordingStarted,
    RecordingStopped,
    OpenSessionSucceeded,
    OpenSessionFailed,
    Volume,
    Idle,
    ClientError
}
