/*
 * Holds the FlexT9 controller's extra state on top of the base VuiControllerState: the enabled
 * flag, the concept name and the zombie flag, with an InputConnectionAdapter as vuiEnabledObject.
 * It is serialised as a Parcelable, and writeToParcel and the Parcel constructor must use the same
 * order: base state, conceptName, enabled and zombie as ints, then the adapter. Both constructors
 * install an InputConnectionAdapter, which VuiController relies on when it casts.
 */
package com.ixnotec.speechanywhere.internal.flext9;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.VuiControllerState;

public class VuiControllerState_FlexT9 extends VuiControllerState {

	public boolean enabled;
	public String conceptName;
	/**
	 * zombie is set by VuiController.disable(). Once it is true, handleEvent stops forwarding
	 * events, and the flag survives parcelling.
	 */
	public boolean zombie;
	
	// -------------------------------------
	
	public VuiControllerState_FlexT9() {
		super();
		enabled = true; // enabled by default, until enableView() says otherwise
		conceptName = "";
		vuiEnabledObject = new InputConnectionAdapter();
	}

	// -------------------------------------
	// Parcelable
	// -------------------------------------
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Logger.t("GUI", 
				"(VuiControllerState) saving", 
				getClass().getSimpleName(), 
				"writeToParcel", 
				31);
		// same order as read back in VuiControllerState_FlexT9(Parcel): the base state first
		super.writeToParcel(dest, flags);
		dest.writeString(conceptName);
		// Booleans are written as 1 or 0. The reader treats any nonzero value as true.
		if(enabled) {
			dest.writeInt(1);
		} else {
			dest.writeInt(0);
		}
		if(zombie) {
			dest.writeInt(1);
		} else {
			dest.writeInt(0);
		}
		vuiEnabledObject.writeToParcel(dest, flags);
		
		Logger.t("GUI", 
				"(VuiControllerState) saved", 
				getClass().getSimpleName(), 
				"writeToParcel", 
				36);
	}

	public static final Parcelable.Creator<VuiControllerState_FlexT9> CREATOR = new Parcelable.Creator<VuiControllerState_FlexT9>()
	{
		public VuiControllerState_FlexT9 createFromParcel(Parcel in) {
			return new VuiControllerState_FlexT9(in);
		}

		public VuiControllerState_FlexT9[] newArray(int size) {
			return new VuiControllerState_FlexT9[size];
		}		
	};

	public VuiControllerState_FlexT9(Parcel source) {		
		super(source);
		Logger.t("GUI", 
				"(VuiControllerState) restoring", 
				getClass().getSimpleName(), 
				"VuiControllerState", 
				20);
		// Fields are read in the same order they are written: the base state, conceptName, enabled,
		// zombie, then the adapter.
		conceptName = source.readString();
		if(source.readInt()==0) {
			enabled = false;
		} else {
			enabled = true;
		}
		if(source.readInt()==0) {
			zombie = false;
		} else {
			zombie = true;
		}
		
		// The adapter is rebuilt from whatever vuiEnabledObject.writeToParcel wrote last, so the
		// adapter stays the final entry in the parcel.
		vuiEnabledObject = new InputConnectionAdapter(source);
		
		Logger.t("GUI", 
				"(VuiControllerState) restored", 
				getClass().getSimpleName(), 
				"VuiControllerState", 
				25);
	}
}
