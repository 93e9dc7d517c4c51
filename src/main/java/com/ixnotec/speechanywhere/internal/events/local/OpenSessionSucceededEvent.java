/*
 * An event for a session that opened. It holds the session cookies as parcelable MyCookie copies,
 * plus the server version string. The parcel holds the type name, a cookie count, each cookie's
 * fields, and then the version; the private constructor reads them back in that same order.
 */
package com.ixnotec.speechanywhere.internal.events.local;

import android.os.Parcel;

import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class OpenSessionSucceededEvent extends SpeechEvent {
	/**
	 * cookies must be non-null; each Cookie is copied into a new MyCookie, and an empty list gives
	 * an empty cookie list.
	 */
	public OpenSessionSucceededEvent(List<Cookie> cookies, String serverVersion) {
		EventType = SpeechEventType.OpenSessionSucceeded;
		this.cookies = new ArrayList<MyCookie>();
		this.serverVersion = serverVersion;
		for (Cookie cookie : cookies)
			this.cookies.add(new MyCookie(cookie));
	}

	public ArrayList<MyCookie> cookies;
	public String serverVersion;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(EventType.name());

		// The count comes first so the reader knows how many cookie blocks to read; e.g. two
		// cookies are written as 2 followed by two field blocks.
		dest.writeInt(cookies.size());
		for (MyCookie cookie : cookies) {
			// Written raw so that the MyCookie(Parcel) constructor can read it back
			cookie.writeToParcel(dest, flags);
		}
		// The version must stay after the cookies, because the reader takes it last.
		dest.writeString(serverVersion);
	}

	public static final Creator<OpenSessionSucceededEvent> CREATOR = new Creator<OpenSessionSucceededEvent>() {
		@Override
		public OpenSessionSucceededEvent createFromParcel(Parcel in) {
			return new OpenSessionSucceededEvent(in);
		}

		@Override
		public OpenSessionSucceededEvent[] newArray(int size) {
			return new OpenSessionSucceededEvent[size];
		}
	};

	private OpenSessionSucceededEvent(Parcel in) {
		EventType = SpeechEventType.valueOf(in.readString());

		// One MyCookie is read per counted entry, and each one consumes exactly the fields that
		// MyCookie.writeToParcel wrote.
		int cookieNum = in.readInt();
		cookies = new ArrayList<MyCookie>();
		for (int i = 0; i < cookieNum; i++)
			cookies.add(new MyCookie(in));

		serverVersion = in.readString();
	}
}
