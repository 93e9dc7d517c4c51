/*
 * Keeps a TextControl and a TextBoxHistory in step while server events edit the control.
 * getCurrentStateIfDifferent snapshots the control for sending, beginUtterance appends snapshots
 * and prune trims acknowledged ones. doReplaceText and doSelectText apply server edits, choosing
 * how by whether the user changed the control since the reference snapshot. The history's
 * InSyncWithServer flag is shared state: a snapshot returned for sending sets it true, while local
 * divergence, clearHistory or forceSendTextSurroundings make it false, so the next
 * getCurrentStateIfDifferent returns a snapshot. Only the history is parcelled.
 */
package com.ixnotec.speechanywhere.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.events.server.ReplaceTextEvent;
import com.ixnotec.speechanywhere.internal.events.server.SelectTextEvent;

public class TextControlHandler implements Parcelable
{
	TextControl target;
	TextBoxHistory history;
	
	public TextControlHandler(TextControl a_target)
	{
		target = a_target;
		// Seeds the history with the control's current state under INVALID_REQUEST_ID; the new
		// history's flag is false, so the first getCurrentStateIfDifferent returns a snapshot.
		history = new TextBoxHistory(TextBoxHistory.INVALID_REQUEST_ID, new TextBoxState(
				target.SafeGetSelectionStart(), 
				target.SafeGetSelectionLength(), 
				target.SafeGetText()
				));
	}
	
	
	/**
	 * Returns null only when the history is in sync and the control's selection and text equal the
	 * newest snapshot. Otherwise it marks the history in sync and returns a fresh snapshot, so a
	 * second call with no change in between returns null. With no history a snapshot is always
	 * returned.
	 */
	public TextBoxState getCurrentStateIfDifferent()
	{
		int selectionStart = target.SafeGetSelectionStart();
		int selectionLength = target.SafeGetSelectionLength();
		String currentText = target.SafeGetText();

		
		
		TextBoxState state = (history != null ? history.Newest() : null);
		
		if (history!=null) {
			Logger.t("Text","getCurrentStateIfDifferent() InSyncWithServer="+history.InSyncWithServer);
			Logger.t("Text","selectionStart == state.SelectionStart"+(selectionStart == state.SelectionStart));
			Logger.t("Text","selectionLength == state.SelectionLength"+(selectionLength == state.SelectionLength));
			Logger.t("Text","currentText.equals(state.Text)"+(currentText.equals(state.Text)));
			Logger.t("Text","getCurrentStateIfDifferent() history="+history+", InSyncWithServer="+history.InSyncWithServer+"selectionstart="+selectionStart+", state.selectionStart"+state.SelectionStart+"selectionlength="+selectionLength+", state.selectionLength"+state.SelectionLength+"currentText="+currentText+", state.Text="+state.Text);
		} else {
			Logger.t("Text","getCurrentStateIfDifferent() history=null");
		}
		
		if (history != null && history.InSyncWithServer == true &&
		    selectionStart == state.SelectionStart && 
				selectionLength == state.SelectionLength &&
				currentText.equals(state.Text))
		{
			return null;

		}
		else 
		{
			if (history!=null) history.InSyncWithServer = true;
			
			return new TextBoxState(
					selectionStart,
					selectionLength,
					currentText
					);
		}
	}
	
	public void doReplaceText(ReplaceTextEvent ev)
	{
		int newSelectionStart = -1;
		int newSelectionLength = -1;
		boolean insertionLocationChanged = false;
		boolean inSync = false;

		String text = target.SafeGetText();
		
		// cr describes text edits since the reference snapshot, and changed also counts a moved
		// selection; both are taken before anything is written to the control.
		ChangeRegion cr = history.GetChanges(text);
		
		boolean changed = history.HasChanged(text, target.SafeGetSelectionStart(), target.SafeGetSelectionLength());

		inSync = this.history.IsReferenceInSyncWithServer();
		Logger.t("Text","inSync="+inSync);
		
		// Case 1: the reference is in sync and either there is no local text edit or the server's
		// range ends at or before the edit's start, so server positions need no shift.
		if(inSync && (cr == null || (ev.SelectionStartBefore <= cr.Start && ev.SelectionStartBefore + ev.SelectionLengthBefore <= cr.Start)))
		{
			Logger.i("Text", "ReplaceText case 1");
			
			newSelectionStart = ev.SelectionStartAfter;
			newSelectionLength = ev.SelectionLengthAfter;
			
			try
			{
				SaveReplaceText(
						target, 
						ev.SelectionStartBefore,
						ev.SelectionLengthBefore,
						ev.NewText,
						ev.FormattedRightContextLength,
						ev.ModifiedOriginalRightContextLength
						);
			}
			catch(Exception ex){
					Logger.e("GUI","Could not ReplaceText with start="+ev.SelectionStartBefore+" length="+ev.SelectionLengthBefore+" text=\""+ev.NewText+"\" on control adapter.");
			}
		}
		else if(inSync && (cr.Start + cr.LengthBefore <= ev.SelectionStartBefore))
		{
			Logger.i("Text","ReplaceText case 2");
			// Example: the user replaced 1 char with 3 (LengthBefore 1, LengthAfter 3), giving a
			// shift of 2, so a server range starting at 10 is applied at 12.
			int shiftFromEditing = cr.LengthAfter - cr.LengthBefore;

			newSelectionStart = ev.SelectionStartAfter + shiftFromEditing;
			newSelectionLength = ev.SelectionLengthAfter;

			int shiftedSelectionStartBefore = ev.SelectionStartBefore + shiftFromEditing;

			SaveReplaceText(
					target, 
					shiftedSelectionStartBefore,
					ev.SelectionLengthBefore,
					ev.NewText,
					ev.FormattedRightContextLength,
					ev.ModifiedOriginalRightContextLength
					);

		}
		
		else
		{
			// Case 3: out of sync or overlapping the local edit. The server text is inserted at
			// the end of the user's current selection without deleting anything, the user's
			// selection is put back, and the history is marked out of sync so the next snapshot is
			// sent.
			Logger.i("Text","ReplaceText case 3");
			newSelectionStart = target.SafeGetSelectionStart();
			newSelectionLength = target.SafeGetSelectionLength();
			
			SaveReplaceText(
					target, 
					newSelectionStart + newSelectionLength,
					0,
					ev.NewText,
					ev.FormattedRightContextLength,
					ev.ModifiedOriginalRightContextLength
				);
			
			target.SafeSetSelectionStart(newSelectionStart);
			target.SafeSetSelectionLength(newSelectionLength);

			history.ClearInSyncWithServer();
					
			// Insertion location has been changed by the SetText method
			insertionLocationChanged = true;
		}
		
		// Only when the user changed nothing does the control take the server's post-edit
		// selection.
		if(!changed)
		{		
			target.SafeSetSelectionStart(ev.SelectionStartAfter);
			target.SafeSetSelectionLength(ev.SelectionLengthAfter);
		}
		
		if(!insertionLocationChanged)
		{
			// History snapshots are rewritten only when there is no local text edit; otherwise
			// their flags are cleared so the full state gets sent again.
			if(cr == null)
			{
				int selectionStart = target.SafeGetSelectionStart();
				int selectionLength = target.SafeGetSelectionLength();

				// If the control still shows the pre-edit selection, it is moved to the target
				// chosen in case 1 or 2, and the values are reread so ReplaceNewest stores what
				// the control reports.
				if (selectionLength == ev.SelectionLengthBefore &&
						selectionStart == ev.SelectionStartBefore)
				{
				  target.SafeSetSelectionStart(newSelectionStart);
				  target.SafeSetSelectionLength(newSelectionLength);
				  selectionStart = target.SafeGetSelectionStart();
				  selectionLength = target.SafeGetSelectionLength();
				}
				
				history.ApplyReplaceText(ev.SelectionStartBefore, ev.SelectionLengthBefore, ev.NewText, ev.SelectionStartAfter, ev.SelectionLengthAfter);

				if(!changed)
				{
					// replace newest with current state (new selection for the same text)
					history.ReplaceNewest(ev.RequestId, selectionStart, selectionLength, target.SafeGetText());
				}
				else
				{
					Logger.t("GUI", "Selection changed - NOT calling ReplaceNewest");
				}
			}

			else
			{
				history.ClearInSyncWithServer();
			}
			
		}
	}
	
	/**
	 * When formattedRightContextLength is positive, the last that many chars of text are inserted
	 * first at the range's end, and then the range is replaced by the rest; inserting at the end
	 * first leaves selectionStart valid for the second call. Example: text "abc def" with length 4
	 * inserts " def" at start+length, then replaces the range with "abc". Exceptions, including
	 * substring failing when the length exceeds the text, are logged and not rethrown;
	 * modifiedOriginalRightContextLength is only logged.
	 */
	private void SaveReplaceText(
			TextControl target, 
			int selectionStart, 
			int selectionLength, 
			String text, 
			int formattedRightContextLength,
			int modifiedOriginalRightContextLength)
	{
		try
		{
			Logger.t("GUI", "SaveReplaceText(" +
					"selectionStart=" + selectionStart + 
					", selectionLength=" + selectionLength +
					", formattedRightContextLength=" + formattedRightContextLength +
					", modifiedOriginalRightContextLength=" + modifiedOriginalRightContextLength +
					", text=" + text
					);
			
			if (formattedRightContextLength > 0)
			{
				Logger.t("GUI", "2-step text update");

				String rightContext = text.substring(text.length() - formattedRightContextLength, text.length());
				String textMinusRightContext = text.substring(0, text.length() - formattedRightContextLength);
				
				Logger.t("GUI", "right context=" + rightContext);
				
				target.SafeReplaceText(selectionStart + selectionLength, 0, rightContext);
				target.SafeReplaceText(selectionStart, selectionLength, textMinusRightContext);
			}
			
			else target.SafeReplaceText(selectionStart, selectionLength, text);
		}
		catch(Exception ex){
			Logger.e("GUI","Could not ReplaceText with start="+selectionStart+" length="+selectionLength+" text=\""+text+"\" on control adapter :"+ex);
		}
	}

	/**
	 * Carries the three results of NumOfWhiteSpacesToShift back to the caller.
	 */
	private class NumOfWhiteSpacesToShift_ret
	{
		public int num;
		public String adjustedLeftSide;
		public String adjustedRightSide;

		public NumOfWhiteSpacesToShift_ret(int num, String adjustedLeftSide, String adjustedRightSide)
		{
			this.num = num;
			this.adjustedLeftSide = adjustedLeftSide;
			this.adjustedRightSide = adjustedRightSide;
		}
	}

	/**
	 * Takes the last rightSideLength chars and strips their leading whitespace, returning how many
	 * were stripped and the text split so the stripped whitespace joins the left side; the
	 * incoming side arguments are overwritten. Example: "ab  cd" with length 4 gives right "cd",
	 * left "ab  ", count 2.
	 */
	private NumOfWhiteSpacesToShift_ret NumOfWhiteSpacesToShift(String text, int rightSideLength, String adjustedLeftSide, String adjustedRightSide)
	{
		String origRightSide = text.substring(text.length() - rightSideLength, text.length());
		adjustedRightSide = TrimStart(origRightSide);
		adjustedLeftSide = text.substring(0, text.length() - adjustedRightSide.length());
		int numOfWhiteSpacesToShift = origRightSide.length() - adjustedRightSide.length();
		return new NumOfWhiteSpacesToShift_ret(numOfWhiteSpacesToShift, adjustedLeftSide, adjustedRightSide);
	}

	/**
	 * Skips leading chars for which Character.isWhitespace is true; an all-whitespace string
	 * yields an empty one.
	 */
	private String TrimStart(String original)
	{
		int i;
		for(i = 0; i < original.length() && Character.isWhitespace(original.charAt(i)); i++){}
		return original.substring(i);
	}

	/**
	 * Reads the presence flag that writeToParcel writes before the history; target is not part of
	 * the parcel and stays null here.
	 */
	public TextControlHandler(Parcel source)
	{
		Logger.t("GUI","(TextControlHandler) restoring",this.getClass().getSimpleName(),"TextControlHandler",162);
		int history_present = source.readInt();
		if (history_present!=0) {
			history = source.readParcelable(TextBoxHistory.class.getClassLoader());
		}
		Logger.t("GUI","(TextControlHandler) restored",this.getClass().getSimpleName(),"TextControlHandler",164);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Logger.t("GUI","(TextControlHandler) saving",this.getClass().getSimpleName(),"writeToParcel",171);
		if (history!=null) {
			dest.writeInt(1);
			dest.writeParcelable(history, flags);
		} else {
			dest.writeInt(0);
		}
		Logger.t("GUI","(TextControlHandler) saved",this.getClass().getSimpleName(),"writeToParcel",173);
	}
	public static final Parcelable.Creator<TextControlHandler> CREATOR = new Parcelable.Creator<TextControlHandler>()
	{
		public TextControlHandler createFromParcel(Parcel in)
		{return new TextControlHandler(in);}

		public TextControlHandler[] newArray(int size)
		{return new TextControlHandler[size];}
	};


	/**
	 * Replaces the history with one entry snapshotting the control; its flag starts false, so the
	 * next getCurrentStateIfDifferent sends a snapshot.
	 */
	public void clearHistory() {
		this.history = new TextBoxHistory(TextBoxHistory.INVALID_REQUEST_ID, new TextBoxState(
				target.SafeGetSelectionStart(), 
				target.SafeGetSelectionLength(), 
				target.SafeGetText()
				));
	}

	public void prune(int requestId) {
		if (this.history!=null) {
			this.history.Prune(requestId);
		}
	}
	
	/**
	 * The selection is applied only when the control matches the reference snapshot in text and
	 * selection, and the newest entry then records it under the event's request id.
	 */
	public void doSelectText(SelectTextEvent ev)
	{
		if(!history.HasChanged(target.SafeGetText(), target.SafeGetSelectionStart(), target.SafeGetSelectionLength()))
		{
			target.SafeSetSelectionStart(ev.Start);
			target.SafeSetSelectionLength(ev.Length);

			history.ReplaceNewest(ev.RequestId, target.SafeGetSelectionStart(), target.SafeGetSelectionLength(), target.SafeGetText());
		}
		else
		{
			// signal we need to be sending text surrounding
			history.InSyncWithServer = false;
			Logger.t("GUI", "Selection has changed, not applying SelectText.");
		}
	}

	/**
	 * Creates the history when it is absent, otherwise appends a_state under requestId.
	 */
	public void beginUtterance(int requestId, TextBoxState a_state) {
		if (this.history==null) {
			this.history = new TextBoxHistory(requestId, a_state);
		} else {
			this.history.Add(requestId, a_state);
		}
	}

	public void forceSendTextSurroundings() {
		if (this.history!=null) {
			this.history.InSyncWithServer = false; // forces sending of text contents to server
		}
	}
}
