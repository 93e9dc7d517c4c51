/*
 * Draws a ten-segment level meter as one table row. Each column stacks four images of the same
 * size, gray, green, yellow and red, in one RelativeLayout, and setLevelAndQuality shows a level
 * by changing which images are visible rather than swapping drawables. Segment sizes come from the
 * gray drawable's intrinsic size, scaled by the ratio given to the constructor. Once the row is
 * built, every image is given an id from the SDK resources.
 */
package com.ixnotec.speechanywhere.internal;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

public class VolumeMeter extends TableLayout
{
	/**
	 * Index i is column i counted from the left; the four arrays are filled together, with one
	 * entry of each per column.
	 */
	ImageView[] grayVolumesegments;
	ImageView[] greenVolumesegments;
	ImageView[] yellowVolumesegments;
	ImageView[] redVolumesegments;

	public VolumeMeter(Context context, double ratio, int totalHeight)
	{
		super(context);

		// Columns keep the width of their content instead of being stretched to fill the table.
		setStretchAllColumns(false);
		setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		TableRow tr = new TableRow(context);
		tr.setVerticalGravity(Gravity.CENTER);
		tr.setHorizontalGravity(Gravity.CENTER);
		// Ten entries each, matching the loop bounds 0 to 9 used in the constructor,
		// setLevelAndQuality and assignIDs.
		grayVolumesegments = new ImageView[10];
		greenVolumesegments = new ImageView[10];
		yellowVolumesegments = new ImageView[10];
		redVolumesegments = new ImageView[10];

		for(int i=0; i <= 9; i++)
		{
			// One RelativeLayout per column holds its four images. Children added later are drawn
			// above earlier ones, so adding them in the order gray, green, yellow, red puts the
			// colored segments over the gray one.
			RelativeLayout rl = new RelativeLayout(context);

			// Create the 4 possible ImageViews containing the volume meter segments
			BitmapDrawable graySegment = (BitmapDrawable)context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_volumesegment);
			// The drawables are looked up again for every column, and each cast requires the
			// resource to be a bitmap drawable; any other drawable type throws a
			// ClassCastException.
			BitmapDrawable greenSegment = (BitmapDrawable)context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_volumesegment_green);
			BitmapDrawable yellowSegment = (BitmapDrawable)context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_volumesegment_yellow);
			BitmapDrawable redSegment = (BitmapDrawable)context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_volumesegment_red);
			// Width and height scale the gray segment's intrinsic size and are reused for all four
			// colors, with the cast cutting off fractions. For example, a 12 by 30 pixel segment
			// with ratio 1.5 gives 18 by 45, and a 13 pixel width with ratio 1.25 gives 16.
			int viewWidth = (int)(graySegment.getIntrinsicWidth() * ratio);
			int viewHeight = (int)(graySegment.getIntrinsicHeight() * ratio);
			grayVolumesegments[i] = new ImageView(context);
			grayVolumesegments[i].setImageDrawable(graySegment);
			// Every color gets the same one-pixel side padding, so the stacked images line up
			// exactly.
			grayVolumesegments[i].setPadding(1, 0, 1, 0);
			// Each image is wrapped using the scaled segment size and the meter's total height, in
			// the same way for all four colors.
			View vgray = SpeechKeyboardContentView.wrapInDoubleRelativeLayout(context, grayVolumesegments[i], viewWidth, viewHeight, viewWidth, totalHeight);
			rl.addView(vgray);
			greenVolumesegments[i] = new ImageView(context);
			greenVolumesegments[i].setImageDrawable(greenSegment);
			greenVolumesegments[i].setPadding(1, 0, 1, 0);
			View vgreen = SpeechKeyboardContentView.wrapInDoubleRelativeLayout(context, greenVolumesegments[i], viewWidth, viewHeight, viewWidth, totalHeight);
			rl.addView(vgreen);
			yellowVolumesegments[i] = new ImageView(context);
			yellowVolumesegments[i].setImageDrawable(yellowSegment);
			yellowVolumesegments[i].setPadding(1, 0, 1, 0);
			View vyellow = SpeechKeyboardContentView.wrapInDoubleRelativeLayout(context, yellowVolumesegments[i], viewWidth, viewHeight, viewWidth, totalHeight);
			rl.addView(vyellow);
			redVolumesegments[i] = new ImageView(context);
			redVolumesegments[i].setImageDrawable(redSegment);
			redVolumesegments[i].setPadding(1, 0, 1, 0);
			View vred = SpeechKeyboardContentView.wrapInDoubleRelativeLayout(context, redVolumesegments[i], viewWidth, viewHeight, viewWidth, totalHeight);
			rl.addView(vred);
			// Inserting at index i while i counts up is the same as appending, so the columns run
			// left to right in segment order.
			tr.addView(rl, i);
		}
		// Runs after the loop because it reads every array entry; the row is added to the table
		// last.
		assignIDs(context);
		addView(tr);
	}
	
	/**
	 * First resets every column to gray only, then shows colored images in columns 0 to level-1.
	 * The color depends on the quality: OK gives green, tooSoft gives yellow, and tooLoud and
	 * tooNoisy give red. Off, BelowVA and any other quality leave the meter all gray.
	 */
	public void setLevelAndQuality(int level, AudioQuality quality)
	{
		//Show only the gray segments
		for(int i=0; i <= 9; i++)
		{
			// The gray image stays visible even in lit columns, where the colored image drawn
			// above it covers it.
			this.grayVolumesegments[i].setVisibility(View.VISIBLE);
			this.greenVolumesegments[i].setVisibility(View.INVISIBLE);
			this.yellowVolumesegments[i].setVisibility(View.INVISIBLE);
			this.redVolumesegments[i].setVisibility(View.INVISIBLE);
		}
		
		//Turn on the right color, and the sufficient segments
		if (quality == AudioQuality.Off || quality == AudioQuality.BelowVA)
		{
			//do nothing
		}
		else
		{
			// Level must be at most 10, since a higher level indexes past the arrays; zero or a
			// negative level lights nothing. For example, level 3 with tooSoft shows yellow in
			// columns 0, 1 and 2 and gray in columns 3 to 9.
			if (quality == AudioQuality.OK)
				for(int i=0; i <= (level-1); i++)
					this.greenVolumesegments[i].setVisibility(View.VISIBLE);

			if (quality == AudioQuality.tooSoft)
				for(int i=0; i <= (level-1); i++)
					this.yellowVolumesegments[i].setVisibility(View.VISIBLE);

			if (quality == AudioQuality.tooLoud || quality == AudioQuality.tooNoisy)
				for(int i=0; i <= (level-1); i++)
					this.redVolumesegments[i].setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Gives each of the 40 images its own resource id, one per column and color, so any single
	 * segment can be found by its id in the view tree.
	 */
	private void assignIDs(Context context)
	{
		this.grayVolumesegments[0].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_0_grey);
		this.grayVolumesegments[1].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_1_grey);
		this.grayVolumesegments[2].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_2_grey);
		this.grayVolumesegments[3].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_3_grey);
		this.grayVolumesegments[4].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_4_grey);
		this.grayVolumesegments[5].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_5_grey);
		this.grayVolumesegments[6].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_6_grey);
		this.grayVolumesegments[7].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_7_grey);
		this.grayVolumesegments[8].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_8_grey);
		this.grayVolumesegments[9].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_9_grey);
		this.greenVolumesegments[0].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_0_green);
		this.greenVolumesegments[1].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_1_green);
		this.greenVolumesegments[2].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_2_green);
		this.greenVolumesegments[3].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_3_green);
		this.greenVolumesegments[4].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_4_green);
		this.greenVolumesegments[5].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_5_green);
		this.greenVolumesegments[6].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_6_green);
		this.greenVolumesegments[7].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_7_green);
		this.greenVolumesegments[8].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_8_green);
		this.greenVolumesegments[9].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_9_green);
		this.yellowVolumesegments[0].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_0_yellow);
		this.yellowVolumesegments[1].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_1_yellow);
		this.yellowVolumesegments[2].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_2_yellow);
		this.yellowVolumesegments[3].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_3_yellow);
		this.yellowVolumesegments[4].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_4_yellow);
		this.yellowVolumesegments[5].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_5_yellow);
		this.yellowVolumesegments[6].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_6_yellow);
		this.yellowVolumesegments[7].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_7_yellow);
		this.yellowVolumesegments[8].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_8_yellow);
		this.yellowVolumesegments[9].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_9_yellow);
		this.redVolumesegments[0].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_0_red);
		this.redVolumesegments[1].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_1_red);
		this.redVolumesegments[2].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_2_red);
		this.redVolumesegments[3].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_3_red);
		this.redVolumesegments[4].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_4_red);
		this.redVolumesegments[5].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_5_red);
		this.redVolumesegments[6].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_6_red);
		this.redVolumesegments[7].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_7_red);
		this.redVolumesegments[8].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_8_red);
		this.redVolumesegments[9].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_9_red);
	}
}
