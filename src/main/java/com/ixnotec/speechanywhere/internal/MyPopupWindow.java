/*
 * A PopupWindow subclass that only passes its context on to PopupWindow.
 */
package com.ixnotec.speechanywhere.internal;

import android.content.Context;
import android.widget.PopupWindow;

public class MyPopupWindow extends PopupWindow {

	public MyPopupWindow(Context ctx) {
		super(ctx);
	}
}
