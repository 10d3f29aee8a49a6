/*
 * Applies the final state of a download once the image task has completed. It counts as success
 * only when every expected sub-item succeeded; otherwise it shows the failed count with a retry
 * button. Either way the dialog becomes cancelable again.
 */
package app.dialogs;

import android.view.View;

import app.download.ImageDownloadTask;
import tek.games.net.jigsawpuzzle.R;

class DownloadFinishRunnable implements Runnable
{	
	final ImageDownloadTask.DownloadResult result;
	final DownloadProgressListener outer;
	
	DownloadFinishRunnable(DownloadProgressListener outer, ImageDownloadTask.DownloadResult result)
	{
		this.outer = outer;
		this.result = result;
	}
    @Override
    public void run() 
    {
    	// One failure among ten items leaves 9 successes against an expectedCount of 10, which
    	// takes the error branch.
    	if(result.succeeded.size() == outer.expectedCount)
    	{
    		if(outer.dialog.callback != null)
    			outer.dialog.callback.onDownloaded(outer.dialog.puzzle);
    		outer.dialog.titleLabel.setText(R.string.download_completed);
    		outer.dialog.retryButton.setVisibility(View.GONE);
    		outer.dialog.crossFade(outer.dialog.cancelButton, outer.dialog.endedButton, true);
    		outer.dialog.setCancelable(true);
    	}
    	else
    	{
    		String text = outer.dialog.getContext().getResources().getString(R.string.downloading_x_failed);
    		// The string resource's XX placeholder becomes the number of failed items.
    		text = text.replace("XX", String.valueOf(result.failed.size()));
    		
    		outer.dialog.errorLabel.setText(text);
    		outer.dialog.titleLabel.setText(R.string.download_error);
    		outer.dialog.retryButton.setVisibility(View.VISIBLE);
        	outer.dialog.trackEvent(0,"puzzle_package_download_failed");
    		outer.dialog.crossFade(outer.dialog.downloadProgressPanel, outer.dialog.downloadErrorPanel, true);
    		outer.dialog.setCancelable(true);
    	}
    }
}
