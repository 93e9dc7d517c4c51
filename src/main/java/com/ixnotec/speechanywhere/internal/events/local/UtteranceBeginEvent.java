/*
 * An utterance-begin event holding a first request id and a list of id strings, each paired with a
 * TextBoxState of selection start, selection length and text. The parcel holds the type name, the
 * id, an entry count, and then four values per entry; the private constructor reads them back in
 * that order.
 */
package com.ixnotec.speechanywhere.internal.events.local;

import android.os.Parcel;
import android.util.Pair;

import com.ixnotec.speechanywhere.internal.TextBoxState;
import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

import java.util.ArrayList;

public class UtteranceBeginEvent extends SpeechEvent {
    public int FirstRequestId;
    public ArrayList<Pair<String, TextBoxState>> initialStates;

    public UtteranceBeginEvent(int firstRequestId,
            ArrayList<Pair<String, TextBoxState>> initialStates) {
        FirstRequestId = firstRequestId;
        // The list is kept as given, not copied, and must be non-null for writeToParcel.
        this.initialStates = initialStates;
        EventType = SpeechEventType.UtteranceBegin;
    }

    @Override
    public String toString() {
        return "UtteranceBegin [" + FirstRequestId + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(EventType.name());
        dest.writeInt(FirstRequestId);
        // The count tells the reader how many entries follow; e.g. an empty list writes 0 and no
        // entry values.
        dest.writeInt(initialStates.size());
        // Each pair's second must be non-null, because its fields are read directly.
        for (Pair<String, TextBoxState> p : initialStates) {
            dest.writeString(p.first);
            dest.writeInt(p.second.SelectionStart);
            dest.writeInt(p.second.SelectionLength);
            dest.writeString(p.second.Text);
        }
    }

    public static final Creator<UtteranceBeginEvent> CREATOR = new Creator<UtteranceBeginEvent>()
    {
        @Override
        public UtteranceBeginEvent createFromParcel(Parcel in)
        {
            return new UtteranceBeginEvent(in);
        }

        @Override
        public UtteranceBeginEvent[] newArray(int size)
        {
            return new UtteranceBeginEvent[size];
        }
    };

    /**
     * Must mirror writeToParcel field for field, or every later value shifts.
     */
    private UtteranceBeginEvent(Parcel in) {
        EventType = SpeechEventType.valueOf(in.readString());
        FirstRequestId = in.readInt();
        int size = in.readInt();
        initialStates = new ArrayList<Pair<String, TextBoxState>>();
        for (int i = 0; i < size; i++) {
            String id = in.readString();
            int SelectionStart = in.readInt();
            int SelectionLength = in.readInt();
            String Text = in.readString();
            // A fresh TextBoxState is built for each entry from the three values read for it.
            initialStates.add(new Pair(id, new TextBoxState(SelectionStart,
                    SelectionLength, Text)));
        }
    }
}
