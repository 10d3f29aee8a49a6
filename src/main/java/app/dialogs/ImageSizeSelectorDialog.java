/*
 * Shows a slider near the top of the screen that sets a preview image size scale from 35 to 65. It
 * reports each change to a listener and saves the value when a drag ends; the saved value, 50 by
 * default, sets the slider's start position. Unless the slider changes first, the dialog closes
 * itself autoDismissDelay ms after showing, and any close reports -1 to the listener.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.SeekBar;

import app.util.AppUtility;
import app.util.SettingManager;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelSide;

public class ImageSizeSelectorDialog extends SlideDownDialog implements SeekBar.OnSeekBarChangeListener 
{	
	private SeekBar seekBar;
	
    public interface SizeChangeListener 
    {
		void onSizeChanged(int sizeScale);
	}
    
    public static int getSavedSizeScale(Context context)
    {
        SettingManager sm = SettingManager.getInstance(context);
    	return sm.getInt("PreviewImageSizeScale", 50);
    }
    
    private LabelSide anchor = LabelSide.RIGHT;
    
    private int sizeScale;
    
	private SizeChangeListener listener;
	
    private final Handler handler = new Handler();
    
    private long autoDismissDelay = 0;
    
    private boolean userInteracted = false;
    
    public ImageSizeSelectorDialog(Context context, long autoDismissDelay, boolean anchorRight, SizeChangeListener listener) 
    {
    	super(context, R.layout.dialog_preview_image_size_selector, 250, false, false, false, false);
    	// anchorRight true maps to LabelSide.LEFT, which setupWindow turns into a positive x
    	// offset.
    	this.anchor = anchorRight ? LabelSide.LEFT : LabelSide.RIGHT;
    	this.autoDismissDelay = autoDismissDelay;
        this.sizeScale = getSavedSizeScale(context);
    	this.listener = listener;
    	setupWindow();
    }
    
    public ImageSizeSelectorDialog(Context context, long autoDismissDelay, LabelSide anchor, SizeChangeListener listener) 
    {
    	super(context, R.layout.dialog_preview_image_size_selector, 250, false, false, false, false);
    	this.autoDismissDelay = autoDismissDelay;
    	this.anchor = anchor;
        this.sizeScale = getSavedSizeScale(context);
    	this.listener = listener;
    	setupWindow();
    }
    
    @Override
    public void cancel() 
    {
    	super.dismiss();
    	dismissWindow();
    }
    
	@Override
    public void dismiss() 
    {
    	super.dismiss();
    	dismissWindow();
    }
    
	/**
	 * Setting userInteracted stops a pending auto-dismiss from calling dismiss again, and removing
	 * callbacks drops it; both cancel and dismiss end here.
	 */
	private void dismissWindow()
	{
    	try
    	{
    		userInteracted = true;
    		if(handler != null)
        		handler.removeCallbacksAndMessages(null);
    		// -1 tells the listener that the selector was closed
    		if(listener != null)
    			listener.onSizeChanged(-1);    		
    	}
    	catch(Exception ex)
    	{
    		AppUtility.logException(ex);
    	}
		
	}
    
    private void setupWindow()
    {
    	int[] displaySize = AppUtility.getLayoutSizes(getContext());   	
    	// The width is 70% of the first layout size, capped at 1500: 1080 gives 756. The x offset
    	// is half the third layout size, positive for LEFT and negative for RIGHT; BOTTOM keeps
    	// the default x.
    	int width = Math.min((displaySize[0] * 70) / 100, 1500);
		WindowManager.LayoutParams params = getWindow().getAttributes();    	
    	params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    	params.width = width;
    	if(anchor != LabelSide.BOTTOM)
    		params.x = (anchor == LabelSide.LEFT ? 1 : -1) * (displaySize[2] / 2);
    	
    	getWindow().setAttributes(params);
    	
    	// scale 65..35 maps to slider progress 0..100
        int progress = (65 - sizeScale) * 100 / 30;
    	
		seekBar = (SeekBar)findViewById(R.id.sizeSelectorSlider);
		seekBar.setProgress(progress);
		// The listener is attached after setProgress, so setting the start position reports no
		// change.
		seekBar.setOnSeekBarChangeListener(this);    	
    }
    
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		if(listener != null)
		{
			userInteracted = true;
	    	// Progress is clamped to 0..100, so 100 gives 35, 0 gives 65, and 33 gives 65 -
	    	// 990/100 = 56 with integer division. fromUser is ignored, so changes not made by the
	    	// user also count.
	    	progress = progress < 0 ? 0 : progress; 
			sizeScale = 65 - (((progress > 100 ? 100 : progress) * 30 / 100));
	    	listener.onSizeChanged(sizeScale);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
        SettingManager sm = SettingManager.getInstance(getContext());
        // Saved as a decimal string under the key that getSavedSizeScale reads with getInt.
        sm.putValue("PreviewImageSizeScale", String.valueOf(sizeScale)); 
	}
	
	@Override
	public void onShow(DialogInterface dialog)
	{
		super.onShow(dialog);
		// Reset on each show so the new auto-dismiss timer applies; a delay of 0 runs it on the
		// handler's next turn.
		userInteracted = false;
		
		// closes the selector automatically unless the user touches it
	    if(handler != null)
	    	handler.postDelayed(new Runnable() 
	   	    {
	   	    	@Override
	   	    	public void run() 
	   	    	{
	   	    		try
	   	    		{
	   	    			if(!userInteracted)
	   	    				dismiss();
	   	    		}
	   	    		catch(Exception ex)
	   	    		{
	   	    			AppUtility.logException(ex);
	   	    		}

	   	    	}
        	}, autoDismissDelay);		
	}
}
