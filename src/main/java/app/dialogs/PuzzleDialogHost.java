/*
 * Picks one of two puzzle configuration dialogs, creates it asynchronously and returns a host that
 * forwards calls to it. openDialog uses PuzzleConfigDialog2 when shouldUseNewDialog is true and
 * PuzzleConfigDialog otherwise. The ready callback stores the dialog in the matching field and
 * then passes the host to the OpenCallback. Each host holds at most one dialog; the forwarding
 * methods check primaryDialog first and do nothing, or report not showing, until a dialog is
 * stored.
 */
package app.dialogs;

import android.content.Context;
import android.content.Intent;

import app.data.StoreItem;
import app.util.AppUtility;
import app.util.SettingManager;

public class PuzzleDialogHost 
{
	public interface ActionListener
	{
		void onIntent(Intent intent);
		void onDismiss();
	}
	
	public interface OpenCallback 
	{
	    void onOpened(PuzzleDialogHost host);
	}

	private PuzzleConfigDialog primaryDialog = null;
	private PuzzleConfigDialog2 fallbackDialog = null;
	
	/**
	 * Same as openDialog with the dialog cancellable.
	 */
	public static void show(Context context, ActionListener listener, final  OpenCallback callback)
	{
		openDialog(context, listener, true, callback);
	}
	
	public static void openDialog(Context context, ActionListener listener, boolean isCancellable, final OpenCallback callback)
	{
	    final PuzzleDialogHost host = new PuzzleDialogHost();
	    
	    if(host.shouldUseNewDialog(context))
	    {
	    	PuzzleConfigDialog2.create(context, listener, isCancellable, new PuzzleConfigDialog2.ConfigReadyListener() 
	    	{    	       
	    		@Override
	    		public void onReady(PuzzleConfigDialog2 dialog) 
	    		{
	    			host.fallbackDialog = dialog;
		    	    if (callback != null) 
		    	    {
		    	      callback.onOpened(host);
		    	    }	    	    	
	    		}
	    	});
	    	
        }
	    else
	    {
	        PuzzleConfigDialog.showDialog(context, listener, isCancellable, new PuzzleConfigDialog.OnConfigReadyListener() 
	        {	    	       
	    		@Override
	    		public void onReady(PuzzleConfigDialog dialog) 
	    		{
	    			host.primaryDialog = dialog;
		    	    if (callback != null) 
		    	    {
		    	      callback.onOpened(host);
		    	    }	    	    	
	    		}
	    	});	    	
	    }
	}

	private boolean shouldUseNewDialog(Context context) 
	{
		// The allowPuzzleConfigND setting decides, defaulting to whether this is a debug device;
		// before SettingManager is initialised, the debug-device flag decides alone.
		boolean debugDevice = AppUtility.isDebugDevice();
		boolean isSettingManagerReady = SettingManager.isInitialized();
		if(isSettingManagerReady)
			return SettingManager.getInstance(context).getBoolean("allowPuzzleConfigND", debugDevice);
		else
			return debugDevice;
	}
	
	public void setDialogCancelable(boolean isCancelable)
	{
		// Forwards the flag to dismissWithAnimation on whichever dialog is held.
		if(primaryDialog != null)
			primaryDialog.dismissWithAnimation(isCancelable);
		else if(fallbackDialog != null)
			fallbackDialog.dismissWithAnimation(isCancelable);
	}
	
	public boolean isDialogShowing()
	{
		if(primaryDialog != null)
			return primaryDialog.isShowing();
		else if(fallbackDialog != null)
			return fallbackDialog.isShowing();
		return false;
	}
	
	public void setPuzzle(StoreItem storeItem)
	{
		if(primaryDialog != null)
			primaryDialog.setPuzzleItem(storeItem);
		else if(fallbackDialog != null)
			fallbackDialog.setPuzzleItem(storeItem);
	}
	
	public void displayDialog()
	{
		if(primaryDialog != null)
			primaryDialog.show();
		else if(fallbackDialog != null)
			fallbackDialog.show();
	}
}
