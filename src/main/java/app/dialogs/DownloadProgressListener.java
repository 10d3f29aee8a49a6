/*
 * Passes ImageDownloadTask callbacks on to DownloadDialog. Each progress report updates the bar
 * against the expected count, and completion posts a DownloadFinishRunnable through the dialog's
 * handler 750 ms later.
 */
package app.dialogs;

import app.download.ImageDownloadTask;

class DownloadProgressListener implements ImageDownloadTask.DownloadResultListener
{		
	final int expectedCount;
	final DownloadDialog dialog;
	
	DownloadProgressListener(DownloadDialog dialog, int expectedCount)
	{
		this.dialog = dialog;
		this.expectedCount = expectedCount;
	}
	
	@Override
	public void onComplete(final ImageDownloadTask.DownloadResult results)
	{
		dialog.handler.postDelayed(new DownloadFinishRunnable(this, results), 750);
	}
	
	@Override
	public void onProgress(ImageDownloadTask.DownloadProgressListener progress) 
	{
		String url = progress.getRequest().getUrl();

	    // prefer the saved file over the remote url for the preview
	    String location = progress.getRequest().isSaved() ? progress.getRequest().getSavedPath() : url;
	    
	    // The completed count is the bar position, so updateProgress ignores a report whose count
	    // exceeds expectedCount.
	    dialog.updateProgress(location, progress.getCompletedCount(), expectedCount);
	}
}
