/*
 * Shows the speech keyboard as a popup window. Its single content view is created in the
 * constructor, supplies the popup's size and background, and holds all of its state. Each show and
 * update override first calls the PopupWindow implementation and then asks the content view to
 * refresh its animation state, so the animation follows each new placement. The remaining methods
 * forward directly to the content view.
 */
package com.ixnotec.speechanywhere.internal;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

public class SpeechKeyboard extends PopupWindow
{
	/**
	 * The content view, set in the constructor before any other method of this class can run.
	 */
	SpeechKeyboardContentView master;
	
    /**
     * Width and height are read from the content view once, here, and stay in place until an
     * update call passes new dimensions. Clipping keeps the window within the screen bounds, and
     * touchable lets it receive touches.
     */
    public SpeechKeyboard(Context ctx, SoftKeyListener softKeyListener)
	{
        super(ctx);
        
        Logger.t("GUI", "SpeechKeyboard constructor enter", this.getClass().getSimpleName(), "constructor", 30);
        
        master = new SpeechKeyboardContentView(ctx, softKeyListener);
        
        this.setContentView(master);
        
        setWidth(master.getContentWidth());
        setHeight(master.getContentHeight());

        setBackgroundDrawable(master.getBackgroundDrawable());
        
        setClippingEnabled(true);
        setTouchable(true);

        Logger.t("GUI", "SpeechKeyboard constructor exit", this.getClass().getSimpleName(), "constructor", 46);
	}

    public void setProcessing(boolean status)
    {
    	master.setProcessing(status);
    	}
    
	public void setLevelAndQuality(int level, AudioQuality quality)
		{
		master.setLevelAndQuality(level, quality);
		}

	/**
	 * If showing fails, the exception and each of its stack frames are logged as warnings and
	 * nothing is rethrown. The animation refresh is then skipped, because it follows the show call
	 * inside the try.
	 */
	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff)
	{
		Logger.t("GUI", "showAsDropDown(View, int, int) enter, view=" + anchor, this.getClass().getSimpleName(), "showAsDropDown", 92);
		
		try
			{
	        super.showAsDropDown(anchor, xoff, yoff);
			master.refreshAnimationState();
			}
		catch (Exception e)
		{
		Logger.w("GUI", "showAsDropDown(View, int, int) exception: " + e.toString(), this.getClass().getSimpleName(), "showAsDropDown(View, int, int)", 95); for (StackTraceElement ste : e.getStackTrace()) Logger.w("GUI", ste.toString(), this.getClass().getSimpleName(), "showAsDropDown(View, int, int)", 95);
		}
			
		Logger.t("GUI", "showAsDropDown(View, int, int) exit", this.getClass().getSimpleName(), "showAsDropDown", 95);
	}

	/**
	 * The update overrides catch nothing, unlike showAsDropDown, so an exception from the
	 * PopupWindow call propagates and the refresh is skipped.
	 */
	@Override
    public void update(View anchor, int xoff, int yoff, int width, int height)
	{
    	Logger.t("GUI", "update(View, int, int, int, int) enter", this.getClass().getSimpleName(), "update", 100);

    	super.update(anchor, xoff, yoff, width, height);
		master.refreshAnimationState();
		
		Logger.t("GUI", "update(View, int, int, int, int) exit", this.getClass().getSimpleName(), "update", 103);
	}

	@Override
	public void update()
	{
		Logger.t("GUI", "update() enter", this.getClass().getSimpleName(), "update", 108);

	    super.update();		
		master.refreshAnimationState();
		
		Logger.t("GUI", "update() exit", this.getClass().getSimpleName(), "update", 111);
	}

	@Override
	public void update(int x, int y, int width, int height)
	{
		Logger.t("GUI", "update(int,  int,  int, int)", this.getClass().getSimpleName(), "update", 116);

		super.update(x, y, width, height);		
		master.refreshAnimationState();

		Logger.t("GUI", "update(int,  int,  int, 119)", this.getClass().getSimpleName(), "update", 116);
	}

	@Override
	public void update(int x, int y, int width, int height, boolean force)
	{
		Logger.t("GUI", "update(int, int, int, int, boolean) enter", this.getClass().getSimpleName(), "update", 132);
		
		super.update(x, y, width, height, force);		
		master.refreshAnimationState();

		Logger.t("GUI", "update(int, int, int, int, boolean) exit", this.getClass().getSimpleName(), "update", 135);
	}

	@Override
	public void update(View anchor, int width, int height)
	{
		Logger.t("GUI", "update(View, int, int) enter", this.getClass().getSimpleName(), "update", 140);
		
		super.update(anchor, width, height);
		master.refreshAnimationState();		

		Logger.t("GUI", "update(View, int, int) exit", this.getClass().getSimpleName(), "update", 143);
	}

	public void setRecording(boolean isRecording)
	{
    	master.setRecording(isRecording);
	}

	public void setKeyboardOpen(boolean isOpen)
	{
    	master.setKeyboardOpen(isOpen);
	}

	public boolean isKeyboardOpen()
	{
    	return(master.isKeyboardOpen());
	}

	public void setWCISOn(boolean isOn)
	{
		master.setWCISOn(isOn);
	}

	/**
	 * willClose and willShow only notify the content view; they do not dismiss or show the window
	 * themselves.
	 */
	public void willClose()
	{
    	master.willClose();
	}

	public void willShow()
	{
    	master.willShow();
	}

}
