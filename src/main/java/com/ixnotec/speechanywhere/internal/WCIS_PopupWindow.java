package com.ixnotec.speechanywhere.internal;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.PopupWindow;

import com.ixnotec.speechanywhere.internal.events.local.MyCookie;

import java.util.ArrayList;

/*************************************************************
 * The class is wrapper around web browser PopupWindow
 */
public class WCIS_PopupWindow extends PopupWindow implements WCIS, PopupWindow.OnDismissListener {
    /**
     * Wraps the browser content in a PopupWindow sized to the full screen width and yMax, with the
     * content at 90% of each.
     */
    final VuiControllerImplementation theVuiControllerImplementation;

    private static final double width_pct = 0.9;                // variables holding the width and height of the web browser
    private static final double height_pct = 0.9;

    WCISContentView contentView;                                // The actual web browser content

    /*******************************************************************************
     * Creates the content of the popup window
     * and sets the window parameters.
     * @param ctx - context
     * @param theVuiControllerImplementation - our current VUI Controller
     * @param yMax - bottom margin of the screen
     */
    public WCIS_PopupWindow(Context ctx, VuiControllerImplementation theVuiControllerImplementation, int yMax) {
        super(ctx);

        Logger.t("GUI", "WCIS constructor enter, yMax = " + yMax, getClass().getSimpleName(), "constructor", 30);

        this.theVuiControllerImplementation = theVuiControllerImplementation;        // save parameters

        setAnimationStyle(android.R.style.Animation_Toast);

        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();    // get the layout parameters

        // Example: yMax 1600 and widthPixels 1080 give content of 972x1440.
        int contentViewHeight = (int) (height_pct * yMax);                    // Set the real dialog content size based on width_pct and height_pct
        int contentViewWidth = (int) (width_pct * metrics.widthPixels);
        int windowHeight = yMax;
        int windowWidth = metrics.widthPixels;

        // contentView is still null here, so the override below only sets the height without
        // rebuilding.
        setHeight(windowHeight);
        setWidth(windowWidth);

        contentView = new WCISContentView(ctx);                        // create the content of the web browser
        contentView.init(ctx, contentViewWidth, contentViewHeight);        // Init the content view
        setContentView(contentView);

        // An empty BitmapDrawable gives the popup a background that draws nothing.
        setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Once content exists, a new content view is built at the new height and replaces the old one.
     * Width follows the current display width, and the parameter is the window height.
     */
    @Override
    public void setHeight(int yMax) {
        if (contentView != null) {
            Context ctx = contentView.getContext();        // get the context of the parent
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();            // get the layout parameters

            int contentViewHeight = (int) (height_pct * yMax);                            // Set the real dialog content size based on width_pct and height_pct
            int contentViewWidth = (int) (width_pct * metrics.widthPixels);

            WCISContentView new_contentView = new WCISContentView(ctx);                        // create the content of the web browser. The content in our content is only the web view
            // State is copied before init, because init moves the shared WebView out of the old
            // view.
            new_contentView.copyState(contentView);
            new_contentView.init(ctx, contentViewWidth, contentViewHeight);        // Init the content view

            contentView = new_contentView;
            setContentView(contentView);
        }

        super.setHeight(yMax);
    }


    public void loadUrl(String url) {
        contentView.loadUrl(url);
    }

    public String getUrl() {
        return contentView.getUrl();
    }

    public void onDismiss() {
        contentView.loadUrl(null);
    }

    /*
     * Calls the refresh function and then the popup show function.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // The spinner is refreshed before the popup is shown.
        contentView.refresh();
        super.showAtLocation(parent, gravity, x, y);
    }

    public void setCookies(ArrayList<MyCookie> cookies, Context ctx) {
        contentView.setCookies(cookies, ctx);
    }

    public boolean containsView(View v) {
        return contentView.containsView(v);
    }

}
