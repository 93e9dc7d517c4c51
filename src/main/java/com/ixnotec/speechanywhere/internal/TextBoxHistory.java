/*
 * Keeps an ordered list of text-box snapshots, each paired with a request id. The head is the
 * reference state that the live control is compared against, and the tail is the newest state.
 * Callers append with Add, overwrite the tail with ReplaceNewest and trim acknowledged entries
 * from the head with Prune. GetChanges and HasChanged compare the control against the head, and
 * ApplyReplaceText rewrites every stored snapshot so each one reflects a server replacement. A
 * list-level InSyncWithServer flag sits beside the per-snapshot flags, and both the list and the
 * flag round-trip through a Parcel.
 */
package com.ixnotec.speechanywhere.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.LinkedList;

public class TextBoxHistory extends LinkedList<Pair<Integer,TextBoxState>>  implements Parcelable
{
	/**
	 * Declared because LinkedList is Serializable and this subclass inherits that.
	 */
	private static final long serialVersionUID = 2184551157310580295L;
    /**
     * Clears the list-level flag and the flag on every stored snapshot, so both the list check and
     * IsReferenceInSyncWithServer report out of sync afterwards.
     */
    public void ClearInSyncWithServer() {
        Logger.i("Text", "ClearInSyncWithServer()");
        InSyncWithServer = false;
        for(Pair<Integer,TextBoxState> p: this )
            p.second.InSyncWithServer = false;
    }

    /**
     * Marks a snapshot not yet tied to a server request; Prune and ReplaceNewestIdIfInvalid treat
     * entries carrying it specially.
     */
    static final int INVALID_REQUEST_ID = -1;
	public boolean InSyncWithServer = false;

	/**
	 * Starts the list with exactly one entry, so Newest, getFirst and getLast have an element
	 * (LinkedList throws NoSuchElementException on empty); InSyncWithServer stays false from its
	 * initializer.
	 */
	public TextBoxHistory(int a_requestId, TextBoxState a_state)
	{
		Add(a_requestId, a_state);
	}
	
	public TextBoxState Newest()
	{
		return getLast().second;
	}
	
	
	/**
	 * Mutates the tail state object in place, then swaps in a new pair because android.util.Pair
	 * fields are final and the id can only change through a new Pair.
	 */
	public void ReplaceNewest(int a_requestId, int a_SelectionStart, int a_SelectionLength, String a_Text)
	{
		TextBoxState s = getLast().second;
		Logger.t("GUI", "ReplaceNewest: to element " + getLast().first + " Before: start=" + getLast().second.SelectionStart + ", length=" + getLast().second.SelectionLength);
		s.SelectionStart = a_SelectionStart;
		s.SelectionLength = a_SelectionLength;
		s.Text = a_Text;
		
		removeLast();
		addLast(new Pair<Integer, TextBoxState>(a_requestId, s));

		Logger.t("GUI", "ReplaceNewest: to element " + getLast().first + " After: start=" + getLast().second.SelectionStart + ", length=" + getLast().second.SelectionLength);

	}

	public void ReplaceNewestIdIfInvalid(int a_requestId)
	{
		// Only a tail still carrying INVALID_REQUEST_ID receives the id; a tail with a real id is
		// left as is.
		if(getLast().first == INVALID_REQUEST_ID)
		{
			TextBoxState s = getLast().second;
			removeLast();
			addLast(new Pair<Integer, TextBoxState>(a_requestId, s));
		}
	}

	public void Add(int a_requestId, TextBoxState a_state)
	{addLast(new Pair<Integer,TextBoxState>(a_requestId, a_state));}

    /**
     * Drops head entries while the second entry's id is at most a_requestId, so the head becomes
     * the newest snapshot covered by that request. The last entry is never removed, and with
     * exactly two entries a second entry carrying INVALID_REQUEST_ID stops pruning. Example: ids
     * [3,5,8] with Prune(5) removes 3 because 5<=5, then stops at 8>5, leaving [5,8].
     */
    public void Prune(int a_requestId)
	{
		Logger.t("GUI", "Prune(" + a_requestId + ") before:");

		for(Pair<Integer, TextBoxState> p : this)
			Logger.t("GUI", "[" + p.first + "] Start=" + p.second.SelectionStart+", Length="+ p.second.SelectionLength);

		while(size() > 0)
		{
			if(size() > 1)
			{
				if(size() == 2 && get(1).first == INVALID_REQUEST_ID)
					break;
				
				if(get(1).first <= a_requestId)
					remove();
				
				else 
					break;
			}

			else break;
		}

		Logger.t("GUI", "Prune(" + a_requestId + ") after:");
		for(Pair<Integer, TextBoxState> p : this)
			Logger.t("GUI", "[" + p.first + "] Start=" + p.second.SelectionStart+", Length="+ p.second.SelectionLength);
	}

	/**
	 * The head's text is the reference; an empty history yields null without calling
	 * ComputeChanges.
	 */
	public ChangeRegion GetChanges(String a_currentText)
	{
		if(size() == 0)
			return null;
		
		return ChangeRegion.ComputeChanges(getFirst().second.Text, a_currentText);
	}

	/**
	 * A non-null change region counts as a text change and wins; only when it is null are the
	 * head's selection start and length compared.
	 */
	public boolean HasChanged(String a_currentText, int a_currentSelectionStart, int a_currentSelectionLength)
	{
		if(size() == 0)
			return false;

		ChangeRegion cr = GetChanges(a_currentText);

		if(cr != null)
		{
			Logger.t("GUI", "Text changed - changed region:" + cr.toString());
			return true;
		}

		if((getFirst().second.SelectionStart != a_currentSelectionStart) || (getFirst().second.SelectionLength != a_currentSelectionLength))
		{
			Logger.t("GUI", "Selection changed - stored selection:["+
				"Start:"+getFirst().second.SelectionStart +
				" Length:"+getFirst().second.SelectionLength + "]"+
				" current selection:["+
				"Start:"+a_currentSelectionStart +
				" Length:"+a_currentSelectionLength + "]");
			return true;
		}

		return false;
	}

	/**
	 * For every snapshot the range starting at selectionStartBefore of length
	 * selectionLengthBefore is spliced with newText. Snapshots whose selection equals the head's
	 * get the post-replace selection; the others keep their own, shifted by the length delta when
	 * they start at or after the replaced range's end. A failure on one snapshot, such as a range
	 * past its text end throwing StringIndexOutOfBoundsException, is logged and the loop moves on.
	 */
	public void ApplyReplaceText(int selectionStartBefore, int selectionLengthBefore, String newText, int selectionStartAfter, int selectionLengthAfter)
	{
		int referenceSelectionStart = getFirst().second.SelectionStart;
		int referenceSelectionLength = getFirst().second.SelectionLength;

		for(Pair<Integer, TextBoxState> p : this)
		{
			try
			{
				Logger.t("GUI", "ApplyReplaceText: to element " + p.first + " Before: start=" + p.second.SelectionStart + ", length=" + p.second.SelectionLength);

				boolean changed = false;

				if(p.second.SelectionStart != referenceSelectionStart || p.second.SelectionLength != referenceSelectionLength)
				{
					Logger.t("GUI", "ApplyReplaceText: selection (" + p.second.SelectionStart + ", " + p.second.SelectionLength + ") changed compared to reference (" + getFirst().second.SelectionStart + ", " + getFirst().second.SelectionLength + ")");
					changed = true;
				}

				p.second.Text =
					p.second.Text.substring(0, selectionStartBefore) +
					newText +
					p.second.Text.substring(selectionStartBefore+selectionLengthBefore, p.second.Text.length());

				// Example: replacing 2 chars at 4 with a 5-char text ends the old range at 6, so a
				// selection starting at 10 moves to 13.
				if (selectionStartBefore + selectionLengthBefore <= p.second.SelectionStart)
					p.second.SelectionStart += newText.length() - selectionLengthBefore;

				// Only snapshots that matched the reference take the server's post-edit selection,
				// replacing the shift just applied.
				if(!changed)
				{
					p.second.SelectionStart = selectionStartAfter;
					p.second.SelectionLength = selectionLengthAfter;
				}

				Logger.t("GUI", "ApplyReplaceText: to element " + p.first + " After: start=" + p.second.SelectionStart + ", length=" + p.second.SelectionLength);
			}

			catch(Exception ex){Logger.e("GUI", "Error updating history FAILED: "+ex);}
		}
	}

	/**
	 * Reads the head snapshot's own flag, not the list-level field.
	 */
	boolean IsReferenceInSyncWithServer()
	{
		return getFirst().second.InSyncWithServer;
	}

	/**
	 * Reads in the order writeToParcel writes: sync flag, entry count, then id and state for each
	 * entry; any flag value but 1 restores false.
	 */
	public TextBoxHistory(Parcel source)
	{
		Logger.t("GUI","(TextBoxHistory) restoring",this.getClass().getSimpleName(),"TextBoxHistory",162);
		if (source.readInt()==1) {
			InSyncWithServer = true;
		} else {
			InSyncWithServer = false;
		}
		int statenum = source.readInt();
		for (int i=0;i<statenum;i++) {
			int first;
			TextBoxState second;
			first = source.readInt();
			second = source.readParcelable(TextBoxState.class.getClassLoader());
			add(new Pair<Integer,TextBoxState>(first,second));
		}
		Logger.t("GUI","(TextBoxHistory) restored",this.getClass().getSimpleName(),"TextBoxHistory",164);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Logger.t("GUI","(TextBoxHistory) saving",this.getClass().getSimpleName(),"writeToParcel",171);
		// save object members
		if (InSyncWithServer==true) {
			dest.writeInt(1);
		} else {
			dest.writeInt(0);
		}
		// The count is written before the entries so the reading constructor knows how many pairs
		// follow.
		dest.writeInt(size());
		for (Pair<Integer,TextBoxState> p: this) {
			dest.writeInt(p.first);
			dest.writeParcelable(p.second,flags);
		}
		Logger.t("GUI","(TextBoxHistory) saved",this.getClass().getSimpleName(),"writeToParcel",173);
	}

	public static final Parcelable.Creator<TextBoxHistory> CREATOR = new Parcelable.Creator<TextBoxHistory>()
	{
		public TextBoxHistory createFromParcel(Parcel in)
		{return new TextBoxHistory(in);}

		public TextBoxHistory[] newArray(int size)
		{return new TextBoxHistory[size];}
	};


}
