/*
 * Builds a dimmed overlay with a web view centered in it and a progress spinner centered above
 * that. All instances share one web view held in a static field, and each new layout first
 * detaches it from its previous parent. init must be called before the other public methods,
 * because createGUI sets theWebView and theProgressBar. A chrome client tied to this instance's
 * spinner shows the spinner while a page loads. loadUrl chooses between loading and reloading,
 * setCookies writes to the process-wide cookie store, and containsView searches the view tree.
 */
package com.ixnotec.speechanywhere.internal;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixnotec.speechanywhere.internal.events.local.MyCookie;

import java.util.ArrayList;

public class WCISContentView extends RelativeLayout {

	private WebView theWebView;
	/**
	 * Shared by every instance and assigned only in getWebView. It is never reset here, so the
	 * first web view created is reused for the rest of the process.
	 */
	private static WebView staticWebView;
	private ProgressBar theProgressBar;
	
	public WCISContentView(Context context) {
		super(context);
	}

	public WCISContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WCISContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Saved state is matched by view id, so only views that already exist in this layout when the
	 * call is made receive the copied state.
	 */
	public void copyState(WCISContentView other) {
		SparseArray<Parcelable> guiState = new SparseArray<Parcelable>();
		other.saveHierarchyState(guiState);
		restoreHierarchyState(guiState);
	}
	
	/**
	 * Call this before loadUrl, getUrl, refresh or onShow, since they use the fields it sets.
	 */
	public void init(Context context, int width, int height) {
		createGUI(context, width, height);
	}

	
	private void createGUI(Context context, int width, int height) {
		// create the parent panel
		
		Logger.t( "WCIS", "WCISContentView.createGUI(width=" + width + ", height=" + height + ")", 
				getClass().getSimpleName(), "WCISContentView constructor", 0);
		
		// Later children draw on top: first the dimming image, then the web view box, then the
		// spinner box.
		RelativeLayout rl = new RelativeLayout(context);
		

		//Make WebView a static, meaning there can be only one.
		getWebView(context);
		

		RelativeLayout innerRl = new RelativeLayout(context);
		// These 100x100 params are replaced when rl.addView(innerRl, lp) applies the centered
		// width x height params.
		innerRl.setLayoutParams(new RelativeLayout.LayoutParams(100, 100));

		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);        
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);


		// Handle case where the WebView gets re-used. Need to remove it from its' parent before 
		// adding it to the new parent.
		if (theWebView.getParent() != null) {
			((ViewGroup) theWebView.getParent()).removeView(theWebView);
		}
		innerRl.addView(theWebView);
		
		// Opaque black, made translucent by the alpha of 200 out of 255 set below, so the content
		// behind shows through dimmed.
		ColorDrawable cd = new ColorDrawable(0xff000000);
		
		ImageView iv = new ImageView(context);
		iv.setImageDrawable(cd);
		iv.setAlpha(200);
		iv.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		rl.addView(iv);

		rl.addView(innerRl, lp);
		
		
		//Add progress bar
		theProgressBar = new ProgressBar(context);

		theProgressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleLargeInverse);
		theProgressBar.setVisibility(View.INVISIBLE);

		// The spinner starts visible only when the web view has no page yet. A reused web view
		// that already has a page starts with the spinner hidden.
		if (theWebView.getUrl() == null) {
			theProgressBar.setVisibility(View.VISIBLE);
		}

		//set webChromeclient to determine when progress bar needs to be visible
		theWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				ProgressBar pb = theProgressBar;
				pb.setVisibility(View.INVISIBLE);

				// For example, progress 40 shows the spinner and raises it above its siblings,
				// while progress 100 leaves it hidden.
				if (progress != 100) {
					pb.setVisibility(View.VISIBLE);
					pb.bringToFront();
				}
			}

		});
		RelativeLayout innerRl2 = new RelativeLayout(context);
		// The spinner box is a tenth of the smaller side. For width 900 and height 1170 it is
		// 90x90, and lp2 below sets the same size when the box is added.
		innerRl2.setLayoutParams(new LayoutParams(Math.min(height,  width) / 10, Math.min(height,  width) / 10));

		LayoutParams lp2 = new LayoutParams(
				Math.min(height, width) / 10, Math.min(height, width) / 10);
		lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
		innerRl2.addView(theProgressBar);
		rl.addView(innerRl2, lp2);
		addView(rl);
	}
	
	/**
	 * The first call creates the web view and stores it. Later calls reuse it whatever context
	 * they get, so their context never reaches the web view.
	 */
	private void getWebView(Context context) {		
		if (null != staticWebView) {
			theWebView = staticWebView;
		}
		else {
			theWebView = createWebView(context);
			staticWebView = theWebView;
		}
	}
	
	private WebView createWebView(Context context) {
		WebView wv = new WebView(context);     

		wv.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		wv.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// certificate errors are not accepted
				super.onReceivedSslError(view, handler, error);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.i("GUI", "WCIS URL = [" + url + "]", this.getClass().getSimpleName(), "shouldOverrideUrlLoading", 0);
				// Returning false lets the web view load the link itself; the link is only logged.
				return false;
			}
		});
		wv.setFocusable(true);

		// A fixed id lets hierarchy save and restore, as used by copyState, find the web view's
		// state.
		wv.setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_wcis_web_view);
		wv.setSaveEnabled(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.requestFocusFromTouch();
		return wv;
	}

	/**
	 * A null or empty url is ignored. If url equals the current address, for example both are "a",
	 * the page is reloaded; otherwise url is loaded.
	 */
	public void loadUrl(String url) {
		Logger.i("GUI", "WCIS URL = [" + url + "], theWebView.url = [" + theWebView.getUrl() + "]", this.getClass().getSimpleName(), "shouldOverrideUrlLoading", 0);
		
		if (url != null && !url.isEmpty()) {
			if (!url.equals(theWebView.getUrl())) {
				Logger.i("GUI", "WCIS loading URL = [" + url + "]");
				theWebView.loadUrl(url);
			}
			else {
				Logger.i("GUI", "WCIS reloading URL = [" + theWebView.getUrl() + "]");
				theWebView.reload();
			}
		}
	}
	
	public void refresh() {
		// Only acts while the spinner is visible, hiding it and then showing it again.
		if (theProgressBar.getVisibility() ==  View.VISIBLE) {
			theProgressBar.setVisibility(View.INVISIBLE);
			theProgressBar.setVisibility(View.VISIBLE);
		}
	}
	
	public String getUrl() {
		return theWebView.getUrl();
	}

	/**
	 * Each cookie is written as "name=value; domain=d" for its domain and synced right away. An
	 * empty list changes nothing.
	 */
	public void setCookies(ArrayList<MyCookie> cookies, Context ctx) {
		
		for (MyCookie cookie : cookies) {
			CookieSyncManager.createInstance(ctx); 
			CookieManager cookieManager = CookieManager.getInstance(); 
			String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain(); 
			cookieManager.setCookie(cookie.getDomain(), cookieString); 
			CookieSyncManager.getInstance().sync();
			Logger.i("GUI", "Set cookie for WCIS: name=[" + cookie.getName() + "], domain=[" + cookie.getDomain() + "]");
			
		}
	}

	public void onShow() {
		// Focus is requested only when the web view does not already have it.
		if (!theWebView.hasFocus()) {
			theWebView.requestFocus();
			theWebView.requestFocusFromTouch();
		}
	}

	public boolean containsView(View v) {
		return containsViewRec(this, v);
	}

	/**
	 * Depth-first search by identity that descends into every child ViewGroup. It returns true if
	 * v is a direct child at any level.
	 */
	private boolean containsViewRec(ViewGroup root, View v) {
		boolean foundInSubtree = false;
		for (int i=0; i<root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (root.getChildAt(i) == v)
				return true;
			else if (ViewGroup.class.isInstance(child))
				foundInSubtree |= containsViewRec((ViewGroup)child, v);
		}

		return foundInSubtree;
	}
}
