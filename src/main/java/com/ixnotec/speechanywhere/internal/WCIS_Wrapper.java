package com.ixnotec.speechanywhere.internal;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixnotec.speechanywhere.internal.events.local.MyCookie;

import java.util.ArrayList;

/*************************************************************
 * The class is wrapper around web browser for fragment transaction
 */
public class WCIS_Wrapper extends RelativeLayout implements WCIS {
	/**
	 * An in-layout overlay: a dimmed backdrop at the full size with the content centred on it.
	 * Show and dismiss only toggle visibility.
	 */
	private static final double width_pct = 0.9;
	private static final double height_pct = 0.9;
	
	private int entireWidth, entireHeight, contentViewHeight, contentViewWidth;
	private WCISContentView contentView;

	/*******************************************************************************
	 * Creates the content of the WCIS
	 * @param ctx
	 * @param yMax - margin of the screen
	 */
	public WCIS_Wrapper(Context ctx, int yMax, int parentWidth) {
		super(ctx);
		setId(SDKResources.getInstance(ctx).id.com_ixnotec_speechanywhere_wcis_wrapper);
		initContentView(ctx, yMax, parentWidth);
		setContentView(ctx);
	}

	private void initContentView(Context ctx, int yMax, int parentWidth) {
		// Starts hidden; show() makes it visible.
		setVisibility(View.INVISIBLE);
		contentView = new WCISContentView(ctx);                        // create the content of the web browser
		Logger.t("GUI", "WCIS_Wrapper initContentView, yMax = " + yMax, getClass().getSimpleName(), "constructor", 30);

		entireHeight = yMax;
		entireWidth = parentWidth;
		contentViewHeight = (int) (height_pct * yMax);
		contentViewWidth = (int) (width_pct * parentWidth);
		contentView.init(ctx, contentViewWidth, contentViewHeight);
	}

	private void setContentView(Context ctx) {
		ImageView iv = new ImageView(ctx);
		// An alpha byte of 0x80 gives a black backdrop at about 50% opacity.
		iv.setBackgroundColor(0x80000000);
		LayoutParams lp = new LayoutParams(entireWidth, entireHeight);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(iv, lp);

		lp = new LayoutParams(contentViewWidth, contentViewHeight);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(contentView, lp);
	}

	/**
	 * Returns the full overlay size from construction or from the last setHeight call.
	 */
	public int calculatedWidth() { return entireWidth; }
	public int calculatedHeight() { return entireHeight; }

	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}

    /*
     * Hides the content view
     */
	public void dismiss() { 
		setVisibility(View.INVISIBLE);
		invalidate();
	}

    /*
     * Calls the onShow() function and set the view visibility to visible
     */
	public void show() { 
		setVisibility(View.VISIBLE);
		contentView.onShow();
		invalidate();
	}

    /*
     * Sets the cookies
     */
	public void setCookies(ArrayList<MyCookie> cookies, Context ctx) {
		contentView.setCookies(cookies, ctx);
	}

    /*
     * Loads the given URL in the content view
     */
	public void loadUrl(String url) {
		contentView.loadUrl(url);
	}

	public String getUrl() {
		return contentView.getUrl();
	}

	/*
	 * Recalculates the stored sizes of the web browser view for the given height
	 */
	public void setHeight(int wcisHeight) {
		new WCISContentView(contentView.getContext());
		Logger.t("GUI", "WCIS_Wrapper setHeight, wcisHeight = " + wcisHeight, getClass().getSimpleName(), "setHeight", 30);
		DisplayMetrics metrics = contentView.getContext().getResources().getDisplayMetrics();
		entireHeight = wcisHeight;
		entireWidth = metrics.widthPixels;
		contentViewHeight = (int) (height_pct * wcisHeight);
		contentViewWidth = (int) (width_pct * metrics.widthPixels);
	}

	public boolean containsView(View v) {
		return contentView.containsView(v);
	}
}
