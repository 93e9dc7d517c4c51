/*
 * Mutable snapshot of a text control, made of selection start, selection length and text, plus a
 * flag telling whether the snapshot matches what the server knows. It is written to and read from
 * a Parcel field by field, so the reading constructor and writeToParcel must keep the same order:
 * start, length, text, flag.
 */
package com.ixnotec.speechanywhere.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class TextBoxState implements Parcelable
{
    public int SelectionStart;
    public int SelectionLength;
    public String Text;
    public boolean InSyncWithServer;

    /**
     * New snapshots start marked in sync; TextBoxHistory.ClearInSyncWithServer is what sets the
     * flag false.
     */
    public TextBoxState(int a_SelectionStart, int a_SelectionLength,
                        String a_Text)
    {
        SelectionStart = a_SelectionStart;
        SelectionLength = a_SelectionLength;
        Text = a_Text;
        InSyncWithServer = true;
    }

    public TextBoxState(Parcel source)
    {
        Logger.t("GUI",
                "(TextBoxState) restoring",
                this.getClass().getSimpleName(),
                "TextBoxState",
                162);
        // read in data

        SelectionStart = source.readInt();
        SelectionLength = source.readInt();
        Text = source.readString();
        // Only the value 1 restores true, matching the 1 or 0 that writeToParcel writes.
        InSyncWithServer = (source.readInt() == 1);
        Logger.t("GUI",
                "(TextBoxState) restored",
                this.getClass().getSimpleName(),
                "TextBoxState",
                164);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Logger.t("GUI",
                "(TextBoxState) saving",
                this.getClass().getSimpleName(),
                "writeToParcel",
                171);
        // save object members
        dest.writeInt(SelectionStart);
        dest.writeInt(SelectionLength);
        dest.writeString(Text);
        dest.writeInt((InSyncWithServer ? 1 : 0));
        Logger.t("GUI",
                "(TextBoxState) saved",
                this.getClass().getSimpleName(),
                "writeToParcel",
                173);
    }

    /**
     * Lets Parcel.readParcelable rebuild instances, as the TextBoxHistory reading constructor does
     * for each entry.
     */
    public static final Parcelable.Creator<TextBoxState> CREATOR = new Parcelable.Creator<TextBoxState>()
    {
        public TextBoxState createFromParcel(Parcel in)
        {return new TextBoxState(in);}

        public TextBoxState[] newArray(int size)
        {return new TextBoxState[size];}
    };

}
