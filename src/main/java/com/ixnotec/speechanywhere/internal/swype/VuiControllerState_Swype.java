/*
 * Parcelable controller state that owns the collection of input-connection adapters. writeToParcel
 * writes the base fields and then the collection; the Parcel constructor reads them in that same
 * order, so both must change together.
 */
package com.ixnotec.speechanywhere.internal.swype;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.VuiControllerState;

/**
 * Nina developers don't call any methods in this class directly
 *
 */
public class VuiControllerState_Swype extends VuiControllerState
{
	
	/**
	 * The collection is built with the given adapter count; its constructor resets the adapters at
	 * once, which also sets session focus to the first one.
	 */
	public VuiControllerState_Swype(int numAdapters) {
		this.vuiEnabledObject = new VuiEnabledInputConnections(numAdapters);
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		super.writeToParcel(out, flags);
		Logger.t("GUI", "(VuiControllerState_Android) saving", this.getClass().getSimpleName(),"writeToParcel",31);
		this.vuiEnabledObject.writeToParcel(out, flags);
		Logger.t("GUI", "(VuiControllerState_Android) saved", this.getClass().getSimpleName(),"writeToParcel",36);
	}
		
    public static final Parcelable.Creator<VuiControllerState_Swype> CREATOR
	= new Parcelable.Creator<VuiControllerState_Swype>() {
		public VuiControllerState_Swype createFromParcel(Parcel in) {
		return new VuiControllerState_Swype(in);
		}
		
		public VuiControllerState_Swype[] newArray(int size) {
		return new VuiControllerState_Swype[size];
		}
	};
	
    public VuiControllerState_Swype(Parcel in) {
    	super(in);
    	// The collection is read only after the base fields, matching the write order.
    	this.vuiEnabledObject = new VuiEnabledInputConnections(in);
    	Logger.t("GUI", "(VuiControllerState_Android) restored", this.getClass().getSimpleName(),"VuiControllerState_Android",25);
	}
    
   
}
