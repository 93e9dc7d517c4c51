/*
 * Saved-state type for a view that wraps the parent class's state and is recreated from a parcel
 * through CREATOR. The parcel constructor and writeToParcel handle only the superclass state.
 * stateToSave stays with the object in memory and does not go through the parcel.
 */
package com.ixnotec.speechanywhere.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class WCISSavedState extends View.BaseSavedState {
	public WCISState stateToSave;

	/**
	 * Used by CREATOR; it reads exactly what the superclass wrote, no more.
	 */
	public WCISSavedState(Parcel source) {
		super(source);
		Logger.t( "GUI", "(WCISSavedState) restoring", 
				getClass().getSimpleName(), "WCISSavedState", 13);
		Logger.t( "GUI","(WCISSavedState) restored", 
				getClass().getSimpleName(), "WCISSavedState", 15);
	}

	/**
	 * Wraps the state returned by the view's own onSaveInstanceState.
	 */
	public WCISSavedState(Parcelable superState) {
		super(superState);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Logger.t( "GUI", "(WCISSavedState) saving", 
				getClass().getSimpleName(), "writeToParcel", 24);
		super.writeToParcel(dest, flags);
		Logger.t( "GUI", "(WCISSavedState) saved", 
				getClass().getSimpleName(), "writeToParcel", 26);
	}

	/**
	 * Parcelable types need this static field so the framework can rebuild instances.
	 */
	public static final Parcelable.Creator<WCISSavedState> CREATOR = new Parcelable.Creator<WCISSavedState>() {

		@Override
		public WCISSavedState createFromParcel(Parcel in) {
			return new WCISSavedState(in);
		}

		@Override
		public WCISSavedState[] newArray(int size) {
			return new WCISSavedState[size];
		}
	};
}
