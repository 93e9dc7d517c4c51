package com.ixnotec.speechanywhere.internal.events.local;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.apache.http.cookie.Cookie;

/**
 * A Parcelable copy of an org.apache.http.cookie.Cookie.
 * 
 */
public class MyCookie implements Cookie, Parcelable {
	/**
	 * Reads the fields in exactly the order writeToParcel writes them. It is package-visible so
	 * that OpenSessionSucceededEvent can read cookies inline from its own parcel.
	 */
	MyCookie(Parcel in) {
		comment = in.readString();
		commentURL = in.readString();
		domain = in.readString();
		// The expiry is rebuilt from separate fields in the local time zone, and milliseconds are
		// not carried. getYear counts from 1900 and getMonth from 0, and the setters use the same
		// bases. A leading 0 stands for no expiry date. The day is set to 1 first, so that setting
		// the month cannot roll over into the next one.
		if (in.readInt() == 1) {
			expiryDate = new Date();
			expiryDate.setDate(1);
			expiryDate.setYear(in.readInt());
			expiryDate.setMonth(in.readInt());
			expiryDate.setDate(in.readInt());
			expiryDate.setHours(in.readInt());
			expiryDate.setMinutes(in.readInt());
			expiryDate.setSeconds(in.readInt());
		}
		name = in.readString();
		path = in.readString();
		// The port count comes first, then that many ports; -1 stands for no ports.
		ports = in.createIntArray();
		value = in.readString();
		version = in.readInt();
		// Booleans travel as ints, where 1 means true.
		isPersistent = in.readInt() == 1;
		isSecure = in.readInt() == 1;
	}

	/**
	 * Takes each value from the given Cookie, so the fields can be written to a Parcel.
	 */
	public MyCookie(Cookie cookie) {
		comment = cookie.getComment();
		commentURL = cookie.getCommentURL();
		domain = cookie.getDomain();
		expiryDate = cookie.getExpiryDate();
		name = cookie.getName();
		path = cookie.getPath();
		ports = cookie.getPorts();
		value = cookie.getValue();
		version = cookie.getVersion();
		isPersistent = cookie.isPersistent();
		isSecure = cookie.isSecure();
	}

	private String comment;
	private String commentURL;
	private String domain;
	private Date expiryDate;
	private boolean isPersistent;
	private boolean isSecure;
	private String name;
	private String path;
	private int[] ports;
	private String value;
	private int version;

	public String getComment() {
		return comment;
	}

	public String getCommentURL() {
		return commentURL;
	}

	public String getDomain() {
		return domain;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public int[] getPorts() {
		return ports;
	}

	public String getValue() {
		return value;
	}

	public int getVersion() {
		return version;
	}

	@Override
	public boolean isExpired(Date date) {
		// A cookie with no expiry date never expires. An expiry equal to the given date already
		// counts as expired.
		return expiryDate != null && !expiryDate.after(date);
	}

	@Override
	public boolean isPersistent() {
		return isPersistent;
	}

	@Override
	public boolean isSecure() {
		return isSecure;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(comment);
		dest.writeString(commentURL);
		dest.writeString(domain);
		// A session cookie has no expiry date: 0 stands for none, 1 for the fields that follow.
		dest.writeInt(expiryDate != null ? 1 : 0);
		if (expiryDate != null) {
			dest.writeInt(expiryDate.getYear());
			dest.writeInt(expiryDate.getMonth());
			dest.writeInt(expiryDate.getDate());
			dest.writeInt(expiryDate.getHours());
			dest.writeInt(expiryDate.getMinutes());
			dest.writeInt(expiryDate.getSeconds());
		}
		dest.writeString(name);
		dest.writeString(path);
		dest.writeIntArray(ports);
		dest.writeString(value);
		dest.writeInt(version);
		// Written as 1 or 0 to match the comparison with 1 in the Parcel constructor.
		dest.writeInt(isPersistent ? 1 : 0);
		dest.writeInt(isSecure ? 1 : 0);
	}

	public static final Creator<MyCookie> CREATOR = new Creator<MyCookie>() {
		@Override
		public MyCookie createFromParcel(Parcel in) {
			return new MyCookie(in);
		}

		@Override
		public MyCookie[] newArray(int size) {
			return new MyCookie[size];
		}
	};
}
