/*
 * Keeps a fixed array of connection adapters, the index of the focused one and a counter that
 * names each generation of adapters. setTarget binds a new connection to the first adapter that
 * accepts it and aborts the rest. Speech events and text saves go only to the focused adapter.
 * Processing state and abort reach every adapter. The whole collection is parceled as a count,
 * each adapter, the focus index and the form number.
 */
package com.ixnotec.speechanywhere.internal.swype;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.SessionImplementation;
import com.ixnotec.speechanywhere.internal.TextBoxState;
import com.ixnotec.speechanywhere.internal.VuiEnabledObject;
import com.ixnotec.speechanywhere.internal.events.SpeechEvent;

import java.util.ArrayList;

public class VuiEnabledInputConnections implements VuiEnabledObject, Parcelable
{
	PersistentInputConnectionAdapter[] adapters;
	
	int focusedAdapter;
	
	int formNumber;
	
	
	private void log_t(String msg, String methodName) {
		Logger.t("PersistentInputConnectionAdapter", this.getClass().getSimpleName() + ": " + msg, this.getClass().getSimpleName(),methodName,0);
    }
	private void log_i(String msg, String methodName) {
		Logger.i("PersistentInputConnectionAdapter", this.getClass().getSimpleName() + ": " + msg, this.getClass().getSimpleName(),methodName,0);
    }
    private void log_w(String msg, String methodName) {
		Logger.w("PersistentInputConnectionAdapter", this.getClass().getSimpleName() + ": " + msg, this.getClass().getSimpleName(),methodName,0);
    }	
    private void log_e(String msg, String methodName) {
		Logger.e("PersistentInputConnectionAdapter", this.getClass().getSimpleName() + ": " + msg, this.getClass().getSimpleName(),methodName,0);
    }
	
	public VuiEnabledInputConnections(int numAdapters)
	{
		adapters = new PersistentInputConnectionAdapter[numAdapters];
		formNumber = 0;
		// The form number starts at 0, so the first reset names adapters "Form0adapter0",
		// "Form0adapter1" and so on.
		reset();
	}
	
	public void reset() {
		log_i("Resetting, form number=" + formNumber,"reset");
		
		for(int i=0;i < adapters.length; i++)
		{
			// Names join the form number and the index; form 2, index 1 gives "Form2adapter1".
			// Incrementing formNumber afterwards makes each reset produce new names.
			adapters[i] = new PersistentInputConnectionAdapter("Form" + formNumber +"adapter" + i,i);
		}
		formNumber++;
		focusedAdapter = 0;
		// At least one adapter is required; with an empty array this access throws
		// ArrayIndexOutOfBoundsException.
		SessionImplementation.getSessionImplementationInstance().setFocus(adapters[0].getName());
	}
	
	
	public void onTextChange()
	{
		log_i("Saving focused adapter " + focusedAdapter,"onTextChange");
		adapters[focusedAdapter].save();
	}
	
	public void pinAdapter()
	{
		adapters[focusedAdapter].pinAdapter();
	}
	
	public boolean setTarget(EditorInfo ei, InputConnection target)
	{
		log_i("setTarget: " + target,"setTarget");
		boolean found = false;
		for(int i=0;i < adapters.length; i++)
		{
			// Once found is true, the short-circuit skips setTarget on later adapters and sends
			// them to abortAll. Earlier adapters that refused the target are aborted too, so only
			// the matched adapter keeps its work.
			if(!found && adapters[i].setTarget(ei, target))
			{
				log_i("setTarget: Matched to adapter " + i,"setTarget");
				if(focusedAdapter != i)
				{
					// The session is told of a focus change only when the matching adapter differs
					// from the focused one.
					SessionImplementation.getSessionImplementationInstance().setFocus(adapters[i].getName());
					log_i("setTarget: Changing focus from " + focusedAdapter + " to " + i,"setTarget");
					focusedAdapter = i;
				}
				found = true;
			}
			else
			{
				adapters[i].abortAll();
			}
		}
		log_i("setTarget: Found: " + found,"setTarget");
		return found;
	}
	
	public int size() 
	{
		return adapters.length;
	}
	
	public void clearTextBoxHistory() 
	{
		for(PersistentInputConnectionAdapter adapter : adapters)
		{
			adapter.clearTextBoxHistory();
		}
	}

	public void handleEvent(SpeechEvent ev) {
		adapters[focusedAdapter].handleEvent(ev);		
	}

	/**
	 * Returns true if any adapter is processing, false when none is or the array is empty.
	 */
	public boolean isProcessing() {
		for(PersistentInputConnectionAdapter adapter : adapters)
		{
			if(adapter.isProcessing()) return true;
		}
		return false;
	}

	public void abortAll() {
		for(PersistentInputConnectionAdapter adapter : adapters)
		{
			adapter.abortAll();
		}		
	}


	public ArrayList<Pair<String, TextBoxState>> getCurrentTextBoxStatesIfDifferent() 
	{
		ArrayList<Pair<String, TextBoxState>> retval = new ArrayList<Pair<String,TextBoxState>>();
		for(int i=0;i < adapters.length; i++)
		{
			PersistentInputConnectionAdapter adapter = adapters[i];
			TextBoxState state = adapter.getCurrentStateIfDifferent();
			// Adapters that report no change return null and are left out, so the list is empty
			// when nothing changed.
			if(state != null)
			{
				retval.add(new Pair(adapters[i].getName(),state));
			}
		}
		return retval;
	}

	public void forceSendTextSurroundings() 
	{
		for(PersistentInputConnectionAdapter adapter : adapters)
		{
			adapter.forceSendTextSurroundings();
		}
	}


	public String getVuiFocus() {
		return adapters[focusedAdapter].getName();
	}

	public String[] getAdapterNames() {
		String[] retval = new String[adapters.length];
		for(int i=0; i < adapters.length;i++)
		{
			retval[i] = adapters[i].getName();
		}
		return retval;
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int flags)
	{
		Logger.t("GUI", "(VuiEnabledInputConnections) saving", this.getClass().getSimpleName(),"writeToParcel",366);
		// The count is written first, because the Parcel constructor sizes the array from it
		// before reading each adapter.
		out.writeInt(adapters.length);
		for(int i=0; i < adapters.length;i++)
		{
			adapters[i].writeToParcel(out, flags);
		}
		out.writeInt(focusedAdapter);
		out.writeInt(formNumber);
		Logger.t("GUI", "(VuiEnabledInputConnections) saved", this.getClass().getSimpleName(),"writeToParcel",378);
	}
	
	
    public static final Parcelable.Creator<VuiEnabledInputConnections> CREATOR = new Parcelable.Creator<VuiEnabledInputConnections>() {
		public VuiEnabledInputConnections createFromParcel(Parcel in) {
		return new VuiEnabledInputConnections(in);
		}
		
		public VuiEnabledInputConnections[] newArray(int size) {
		return new VuiEnabledInputConnections[size];
		}
	};
	
	public VuiEnabledInputConnections(Parcel in) {
		Logger.t("GUI", "(VuiEnabledInputConnections) restoring", this.getClass().getSimpleName(),"VuiEnabledViewCollection",345);
		int num_adapters = in.readInt();
		adapters = new PersistentInputConnectionAdapter[num_adapters];
		for(int i=0; i < adapters.length;i++)
		{
			adapters[i] = new PersistentInputConnectionAdapter(in);
		}
		// Read after the adapters, matching the write order.
		focusedAdapter = in.readInt();
		formNumber = in.readInt();
		Logger.t("GUI", "(VuiEnabledInputConnections) restored", this.getClass().getSimpleName(),"VuiEnabledViewCollection",360);
	}
}
