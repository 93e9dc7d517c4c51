/*
 * Holds the controller's shared state and writes it to and reads it from an Android Parcel.
 * writeToParcel writes recording and WCISon as 0/1 ints, then the KPI tracker, attributes, command
 * info and domain model, then synchronizedInitially. The Parcel constructor reads them back in the
 * same order, so a field added in one place must be added at the same position in the other.
 * vuiEnabledObject is neither created nor parceled here, so it stays null unless a subclass fills
 * it.
 */
package com.ixnotec.speechanywhere.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.applicationcommands.ApplicationCommandsInfo;

/**
 * Holds the state shared by the VUI controller implementations.
 * Supports the Parcelable API for saving and restoring it.
 *   
 */
public class VuiControllerState implements Parcelable {
	public VuiControllerState() {
		recording = false;
		WCISon = false;
		theFormKpiTracker = new FormKpiTracker();
		attributes = new VuiControllerAttributes();
		applicationCommandsInfo = new ApplicationCommandsInfo();
		domainModel = new DomainModel();	
		synchronizedInitially = false;
	}

	public VuiControllerState(Parcel in) {
		Logger.t("GUI", "(VuiControllerState) restoring", this.getClass().getSimpleName(), "VuiControllerState", 20);
		// Any nonzero int restores true; writeToParcel writes only 1 or 0.
		int iRecording = in.readInt();
		if (iRecording==0)
			recording = false;
		else							
			recording = true;

		int iWCISon = in.readInt();
		if (iWCISon==0)
			WCISon = false;
		else							
			WCISon = true;

		//These below need to be saved too, since they are not "pending" but already applied
		theFormKpiTracker = new FormKpiTracker(in);
		attributes = new VuiControllerAttributes(in);
		applicationCommandsInfo = new ApplicationCommandsInfo(in);
    	domainModel = new DomainModel(in);
    	int tmp = in.readInt();
		if (tmp==0)
			synchronizedInitially = false;
		else
			synchronizedInitially = true;

		Logger.t("GUI", "(VuiControllerState) restored", this.getClass().getSimpleName(), "VuiControllerState", 25);
	}
	
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Logger.t("GUI", "(VuiControllerState) saving", this.getClass().getSimpleName(), "writeToParcel", 31);
		if (recording)
			dest.writeInt(1);
		else							
			dest.writeInt(0);
		if (WCISon)
				dest.writeInt(1);
		else							
			dest.writeInt(0);
		//These below need to be saved too, since they are not "pending" but already applied
		theFormKpiTracker.writeToParcel(dest, flags);
		attributes.writeToParcel(dest, flags);
		applicationCommandsInfo.writeToParcel(dest, flags);
		domainModel.writeToParcel(dest, flags);
		if (synchronizedInitially)
			dest.writeInt(1);
		else
			dest.writeInt(0);

		Logger.t("GUI", "(VuiControllerState) saved", this.getClass().getSimpleName(), "writeToParcel", 36);
	}
	
	/**
	 * Rebuilds the base class only; a subclass with extra parceled fields needs its own creator.
	 */
	public static final Parcelable.Creator<VuiControllerState> CREATOR
			= new Parcelable.Creator<VuiControllerState>() {
		public VuiControllerState createFromParcel(Parcel in) {
			return new VuiControllerState(in);
		}

		public VuiControllerState[] newArray(int size) {
			return new VuiControllerState[size];
		}
	};
	
	public boolean recording;
	public boolean WCISon;
	public FormKpiTracker theFormKpiTracker;
	public DomainModel domainModel;
	public boolean synchronizedInitially;
	public VuiControllerAttributes attributes;
	/**
	 * Left null by both constructors here, and not written to the Parcel.
	 */
	public VuiEnabledObject vuiEnabledObject;
	public ApplicationCommandsInfo applicationCommandsInfo;

  
}
