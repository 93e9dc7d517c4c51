package com.ixnotec.speechanywhere.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class VuiControllerState_Android extends VuiControllerState {

	/**
	 * The base constructor runs first and creates the shared parts. This class adds the Android
	 * view collection.
	 */
	public VuiControllerState_Android() {
		this.vuiEnabledObject = new VuiEnabledViewCollection();
	}
	
	
	/**
	 * The reads must follow the order of writeToParcel here: the base fields, the view collection,
	 * then the view-state Bundle. A null class loader makes readParcelable use the default loader.
	 */
	public VuiControllerState_Android(Parcel in) {
		super(in);
		//The following 2 lines must be done in this order
		vuiEnabledObject = new VuiEnabledViewCollection(in);
		wcisStateParcelable = in.readParcelable(null);
		Logger.t("GUI", "(VuiControllerState_Android) restored", this.getClass().getSimpleName(), "VuiControllerState_Android", 25);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The base fields are written before the two Android fields.
		super.writeToParcel(dest, flags);
		Logger.t("GUI", "(VuiControllerState_Android) saving", this.getClass().getSimpleName(), "writeToParcel", 31);
		vuiEnabledObject.writeToParcel(dest, flags);
		dest.writeParcelable(wcisStateParcelable, flags);
		Logger.t("GUI", "(VuiControllerState_Android) saved", this.getClass().getSimpleName(), "writeToParcel", 36);
	}
	
	/**
	 * Hides the base CREATOR, so this class is restored as the Android state.
	 */
	public static final Parcelable.Creator<VuiControllerState_Android> CREATOR
			= new Parcelable.Creator<VuiControllerState_Android>() {
		public VuiControllerState_Android createFromParcel(Parcel in) {
			return new VuiControllerState_Android(in);
		}

		public VuiControllerState_Android[] newArray(int size) {
			return new VuiControllerState_Android[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
	

	/**
	 * May be null, in which case writeParcelable stores a null marker.
	 */
	Bundle wcisStateParcelable;
}
