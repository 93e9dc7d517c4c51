package com.ixnotec.speechanywhere;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.ixnotec.speechanywhere.internal.VuiControllerImplementation_Android;

/**
 * <h2>Main &lt;nuance&gt; View</h2>
 * <p>
 * <u>Introduction</u>
 * <p>
 * This component use a View Tree data structure (Container/Views) in order to store
 * complete GUI information within the structure itself (normally data would be separate). This allows the user to
 * construct or alter the View Tree structure of the application without having to explicitly operate on the
 * data elements themselves (ex. REVs).
 *
 * <p>
 * <u>Warning</u>
 * <p>
 * Do not attempt to place one &lt;nuance&gt; View within another, as this configuration is not supported.
 *
 */
public final class VuiController extends FrameLayout {

	/**
	 ** NUSA General Medicine Topic
	 */
	public static final String NUSA_TOPIC_GENERAL_MEDICINE = "GeneralMedicine";
	/**
	 ** NUSA Mental Health Topic
	 */
	public static final String NUSA_TOPIC_MENTAL_HEALTH = "MentalHealth";
	/**
	 ** NUSA Surgery Topic
	 */
	public static final String NUSA_TOPIC_SURGERY = "Surgery";
	/**
	 ** NUSA  Internal Medicine Topic
	 */
	public static final String NUSA_TOPIC_INTERNAL_MEDICINE = "InternalMedicine";
	/**
	 ** NUSA  Neurology Topic
	 */	
	public static final String NUSA_TOPIC_NEUROLOGY = "Neurology";
	/**
	 ** NUSA  Cardiology Topic
	 */	
	public static final String NUSA_TOPIC_CARDIOLOGY = "Cardiology";
	/**
	 ** NUSA  Clinical Administration Topic
	 */	
	public static final String NUSA_TOPIC_CLINICAL_ADMINISTRATION = "ClinicalAdministration";
	
	/**
	 * This stays null when the view is built in the layout editor. Every framework override below
	 * checks it before delegating.
	 */
	VuiControllerImplementation_Android implementation;

    /**
     * Set the language used by the doctor (optional)
     * This function is optional, if it is not called the system will start using the default model.
     * @param language language code in the lang-Country format (e.g. "en-US", "en-GB", etc...)
     */
	public void setLanguage(String language){
		implementation.setLanguage(language);
	}
	
    /**
     * Return the former language specified by {@link #setLanguage(String)} or an empty string if no language has been explicitely set.
	 * @return String language code
	 */
	public String getLanguage(){
		return implementation.getLanguage();
	}
	
    /**
     * Set the topic (optional)
     * This function is optional, if it is not called the system will start using the default model.
     * (e.g. GeneralMedicine)
     * @param topic (e.g. {@link #NUSA_TOPIC_CLINICAL_ADMINISTRATION}) 
     */
	public void setTopic(String topic){		
		implementation.setTopic(topic);

	}

    /**
     * Returns the former topic set by {@link #setTopic(String)} or an empty string of no topic has been explicitely set.
     * @return String topic
     */
	public String getTopic(){		
		return implementation.getTopic();

	}
	
	/**
	 * Set the &lt;nuance&gt; concept name of a view.
	 * By default, the &lt;nuance&gt; concept name is the id of the view. 
	 * Calling this function allows you to specify a different concept name.
	 * @param view
	 * @param concept_name
	 */
	public void setConceptName(View view, String concept_name){
		implementation.setConceptName(view, concept_name);

	}
	/**
	 * Enables or disables speech recognition on a view.
	 * @param view
	 * @param enable
	 */
	public void enableView(View view, boolean enable){
		implementation.enableView(view, enable);
	}
	/**
	 * Add a filter to restrict autoshown grammar options. Example: addFilter("department","Gastroenterology");
	 * @param key
	 * @param value
	 */
	public void addFilter(String key, String value){
		implementation.addFilter(key, value);
	}
	
    /**
     * Sends the {@link com.ixnotec.speechanywhere.CommandSet} objects provided in the {@link com.ixnotec.speechanywhere.CommandSet} array to the recognition engine.
     * This method must be called after creation of the {@link com.ixnotec.speechanywhere.CommandSet} objects so the commands turn into a grammar for use by the recognizer.
     * Assigns command set(s) to VuiController
     * High Level Steps
     * <ul>
     *<li>1. Create {@link com.ixnotec.speechanywhere.CommandSet} object(s)</li>
     * <li>2. Use these API to enable/disable command (enableCommand)</li>    
     * <li>3. Use this API to assign {@link com.ixnotec.speechanywhere.CommandSet} object(s) to VuiController</li>
     * <li>4. Receive the {@link com.ixnotec.speechanywhere.VuiControllerEventListener#onCommandRecognized(String, String, String, java.util.HashMap)} callback.</li>
     *</ul>
     * @param commandSets  An array of CommandSet objects of the commands that you want to send to the recognizer
     */
	public void assignCommandSets(CommandSet[] commandSets){		
		implementation.assignCommandSets(commandSets);
	}
	
	public void assignCommandPlaceholders(CommandPlaceholder[] commandPlaceholders){
		implementation.assignCommandPlaceholders(commandPlaceholders);
	}

	/**
	 * Synchronization is normally performed automatically as the GUI changes. There are 2 situations in which you'd want to force the synchronization yourself instead of relying on automatic syncing:
	 * Immediately after creating a new Domain Model (allows doctor to use the microphone quicker)
	 * During dynamic changes to the GUI (allows changing the words that can be used by the doctor)
	 */
	public void synchronize(){
		implementation.synchronize();
	}

	/** 
	 * Standard constructor.
	 * @param context
	 */
	public VuiController(Context context){
		this(context, null);
	}

	public VuiController(Context context, AttributeSet attrs){
		this(context, attrs, android.R.attr.scrollViewStyle);
	}
	
	public VuiController(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		// In the layout editor no implementation is created, so the view acts as a plain
		// FrameLayout.
		if ( isInEditMode() )
			return;

		implementation = new VuiControllerImplementation_Android(this);
	}

	@Override
	public void setTag(Object tag){
		super.setTag(tag);
		if ( implementation != null )
			implementation.fetchCustomAttrs();
	}

	@SuppressLint("WrongCall")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// FrameLayout measures first, then the implementation gets the same specs.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if ( implementation != null )
			implementation.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		if ( implementation != null )
			implementation.onSizeChanged(w, h, oldw, oldh);
	}
	@Override
	protected Parcelable onSaveInstanceState(){
		// The implementation wraps the superclass state. onRestoreInstanceState expects a Bundle
		// that holds it under "superState".
		if ( implementation != null )
			return implementation.onSaveInstanceState(super.onSaveInstanceState());
		else
			return super.onSaveInstanceState();
	}
	@Override
	protected void onRestoreInstanceState(Parcelable state){
		// Only a Bundle with a "superState" entry is treated as wrapped state. Its inner state
		// goes to super first, then the implementation reads the whole bundle. Any other state
		// goes straight to super.
		if ( state instanceof Bundle && ((Bundle)state).getParcelable("superState") != null ){
			super.onRestoreInstanceState(((Bundle)state).getParcelable("superState"));
			if ( implementation != null )
				implementation.onRestoreInstanceState(state);
		} else
			super.onRestoreInstanceState(state);
	}
	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		if ( implementation != null )
			implementation.onDetachedFromWindow();
	}
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		if ( implementation != null )
			implementation.onWindowFocusChanged(hasWindowFocus);
	}
	
	@SuppressLint("WrongCall")
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if ( implementation != null )
			implementation.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event){		
		// This always reports the event as consumed, whatever super returns. The rest of the
		// gesture is therefore still sent to this view and never falls through to views behind it.
		super.dispatchTouchEvent(event);
		return true;
	}
	
	/**
	 * Returning true takes the rest of the gesture away from the child. That happens only when all
	 * four checks pass and the implementation handled the event; otherwise children get it
	 * normally.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		// Intercept touches on a selected view only while a text field has focus
		if ( super.findFocus() instanceof EditText )
			if ( implementation != null )
				if ( implementation.getSelectedView(ev) != null )
					if ( implementation.onTouchEvent(ev) )
						return true;
		return false;
	}
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event){
		// When the implementation returns true, the key is consumed before the input method sees
		// it. Otherwise normal pre-IME dispatch runs.
		if ( implementation != null ){
			if ( !implementation.dispatchKeyEventPreIme(event) )
				return super.dispatchKeyEventPreIme(event);
			else
				return true;
		} else
			return super.dispatchKeyEventPreIme(event);
	}
	/**
	 * This replaces ViewGroup's child measuring. When implementation is null, the child is not
	 * measured here at all.
	 */
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec){
		if ( implementation != null )
			implementation.measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
	}	
	/**
	 * FrameLayout.onMeasure measures children through this method, so with an implementation
	 * present every child is measured by it.
	 */
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed){
		if ( implementation != null )
			implementation.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
	}	
}
