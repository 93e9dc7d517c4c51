/*
 * Parcelable holder for a SparseArray of GUI state. writeToParcel writes an int flag, 1 if the
 * array exists and 0 if not, and then the array only when it exists. The parcel constructor reads
 * in the same order, so a null array comes back as null.
 */
package com.ixnotec.speechanywhere.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public class WCISState implements Parcelable {
	public SparseArray<? extends Object> guiState;

	public WCISState() {
	}

	public WCISState(Parcel source) {
		Logger.t( "GUI", "(WCISState) restoring", 
				getClass().getSimpleName(), "WCISState", 20);

		// The flag must be read first, in the same order writeToParcel wrote it.
		if (source.readInt() == 0)
			guiState = null;
		else
			guiState = source.readSparseArray(null);
		
		Logger.t( "GUI", "(WCISState) restored", 
				getClass().getSimpleName(), "WCISState", 25);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Logger.t( "GUI", "(WCISState) saving", 
				getClass().getSimpleName(), "writeToParcel", 31);
		
		// For example, a null guiState writes only 0, while a non-null one writes 1 and then the
		// array.
		dest.writeInt(guiState == null ? 0 : 1);
		if (guiState != null)
			dest.writeSparseArray(guiState);
		
		Logger.t( "GUI", "(WCISState) saved", 
				getClass().getSimpleName(), "writeToParcel", 36);
	}
	public static final Parcelable.Creator<WCISState> CREATOR = new Parcelable.Creator<WCISState>() {

		@Override
		public WCISState createFromParcel(Parcel in) {
			return new WCISState(in);
		}

		@Override
		public WCISState[] newArray(int size) {
			return new WCISState[size];
		}
	};
}
