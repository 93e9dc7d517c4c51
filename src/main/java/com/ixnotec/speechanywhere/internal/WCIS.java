/*
 * Interface for an object that loads a URL, accepts cookies with a Context, can be shown or
 * dismissed, and tests view containment.
 */
package com.ixnotec.speechanywhere.internal;

import android.content.Context;
import android.view.View;

import com.ixnotec.speechanywhere.internal.events.local.MyCookie;

import java.util.ArrayList;

public interface WCIS {
    void loadUrl(String url);

    void setCookies(ArrayList<MyCookie> cookies, Context context);

    boolean isShowing();

    void dismiss();

    boolean containsView(View view);
}
