package com.ixnotec.speechanywhere.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixnotec.speechanywhere.internal.events.local.MyCookie;

import java.util.ArrayList;

/*************************************************************
 * The class is wrapper around web browser Dialog Window
 */
public class WCIS_Dialog implements WCIS, DialogInterface.OnCancelListener {
    /**
     * Wraps the browser content in an AlertDialog attached to the parent's window. Cancel and
     * dismiss both tell the session to hide its view.
     */
    final VuiControllerImplementation theVuiControllerImplementation;

    private static final double width_pct = 0.9;                // variables holding the width and height of the web browser
    private static final double height_pct = 0.65;

    WCISContentView contentView;                                // The actual web browser content
    AlertDialog dialog;                                            // the web browser dialog

    /*******************************************************************************
     * Creates the content of the dialog window
     * and sets the window parameters.
     * @param parent - view whose window token the dialog is attached to
     * @param theVuiControllerImplementation - our current VUI Controller
     * @param yMax - bottom margin of the screen
     */
    public WCIS_Dialog(View parent, VuiControllerImplementation theVuiControllerImplementation, int yMax) {
        Logger.t("GUI", "WCIS constructor enter, yMax = " + yMax, getClass().getSimpleName(), "constructor", 30);

        this.theVuiControllerImplementation = theVuiControllerImplementation;        // save parameters

        Context ctx = parent.getContext();        // get the context of the parent

        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();            // get the layout parameters

        // Example: yMax 1600 and widthPixels 1080 give content of 972x1040 inside a 1080x1600
        // window.
        int contentViewHeight = (int) (height_pct * yMax);                            // Set the real dialog content size based on width_pct and height_pct
        int contentViewWidth = (int) (width_pct * metrics.widthPixels);
        int windowHeight = yMax;
        int windowWidth = metrics.widthPixels;

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);        // create the web browser dialog

        builder.setCancelable(true);                                    // setting its features
        builder.setOnCancelListener(this);


        contentView = new WCISContentView(ctx);                        // create the content of the web browser. The content in our content is only the web view
        contentView.init(ctx, contentViewWidth, contentViewHeight);        // Init the content view

        RelativeLayout rl_inner = new RelativeLayout(ctx);                // Wrapper of the content view. This rl doesnt have backgound color so the color of system dialog will be used.
        // These params are replaced by lp when rl_inner is added to rl_outer, so rl_inner ends up
        // at the full content size.
        rl_inner.setLayoutParams(new WindowManager.LayoutParams(contentViewWidth - 10, contentViewHeight - 10));
        rl_inner.addView(contentView);

        RelativeLayout rl_outer = new RelativeLayout(ctx);                         // adding outer layout. This layout will be considered as margin of the dialog.
        rl_outer.setLayoutParams(new WindowManager.LayoutParams(contentViewWidth, contentViewHeight));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(contentViewWidth, contentViewHeight);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        rl_outer.addView(rl_inner, lp);

        LinearLayout front = new LinearLayout(ctx);                    // adding the content to the the linear_layout
        front.setOrientation(LinearLayout.VERTICAL);
        front.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
        front.addView(rl_outer);

        builder.setView(front);                            // Add the content view to the dialog

        builder.setInverseBackgroundForced(true);        // backgrounds for the dialog (for example, color of the margin of the title)

        dialog = builder.create();                        // create the dialog

        // Update dialog general properties
        Window window = dialog.getWindow();                    // getting the dialog window
        WindowManager.LayoutParams lp1 = window.getAttributes();    // getting its attributes
        // The parent must already be attached to a window, or its window token is null.
        lp1.token = parent.getWindowToken();                        // set the parent of the dialog with correct windows token. This is equivalent to seting parent of the dialog like it were regual window
        lp1.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;    // attach the dialog to the parent's window
        lp1.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;    // lay the window out within the entire screen
        lp1.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;    // let touches outside the dialog go to the windows behind it
        lp1.width = windowWidth;    // setting new windows size
        lp1.height = windowHeight;
        window.setAttributes(lp1);                // update the attributes
    }

    public void loadUrl(String url) {
        contentView.loadUrl(url);
    }

    public String getUrl() {
        return contentView.getUrl();
    }

    /**
     * The spinner is refreshed before the dialog becomes visible.
     */
    public void show() {
        contentView.refresh();
        dialog.show();
    }

    public void setCookies(ArrayList<MyCookie> cookies, Context ctx) {
        contentView.setCookies(cookies, ctx);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Dismissing does not trigger onCancel, so hideView is called here as well as there.
     */
    public void dismiss() {
        SessionImplementation.getSessionImplementationInstance().hideView();
        dialog.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        SessionImplementation.getSessionImplementationInstance().hideView();
    }

    public boolean containsView(View v) {
        return contentView.containsView(v);
    }

}
