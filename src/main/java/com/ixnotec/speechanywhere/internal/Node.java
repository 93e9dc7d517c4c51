/*
 * Holds a uuid and concept name pair that can be parcelled and cloned. writeToParcel writes
 * conceptName and then uuid, and the Parcel constructor reads them back in that same order; both
 * directions log trace messages before and after.
 */
package com.ixnotec.speechanywhere.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class Node implements Parcelable
{
	String conceptName = null;
	String uuid = null;
	
	public Node()
	{
	}
	
	/**
	 * The parameter order is uuid then conceptName, the reverse of the parcel order.
	 */
	public Node (String uuid, String conceptName)
	{
		this.uuid = uuid;
		this.conceptName = conceptName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Node(Parcel source)
	{
        Logger.t("GUI", "(Node) restoring", getClass().getSimpleName(), "Node", 20);
		conceptName = source.readString();
		uuid = source.readString();
        Logger.t("GUI", "(Node) restored", getClass().getSimpleName(), "Node", 25);
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Logger.t("GUI", "(Node) saving", getClass().getSimpleName(), "writeToParcel", 31);
		
		dest.writeString(conceptName);
		dest.writeString(uuid);
		
        Logger.t("GUI", "(Node) saved", getClass().getSimpleName(), "writeToParcel", 36);
	}

    public static final Parcelable.Creator<Node> CREATOR = new Parcelable.Creator<Node>()
    {
        public Node createFromParcel(Parcel in)
        {
            return new Node(in);
        }

        public Node[] newArray(int size)
        {
            return new Node[size];
        }
    };

	@Override
	protected Object clone() 
	{
		// Builds a new Node from the same two string references instead of calling super.clone, so
		// the class does not need to implement Cloneable.
		return new Node (uuid, conceptName);
	}
}
