/*
 * Downloads every sub-item image of a store puzzle while showing a progress bar, a preview of each
 * finished image and a title, then switches to a completed or an error state. show3 builds the
 * dialog and inflates its layout; once that is done it binds views and hands the dialog to the
 * ready listener, which calls beginDownload. beginDownload resets the state and schedules
 * startDownload after a delay. startDownload runs an ImageDownloadTask whose
 * DownloadProgressListener calls updateProgress and, on completion, posts a DownloadFinishRunnable
 * that reads the package-private fields here.
 */
package app.dialogs;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.wang.avi.AVLoadingIndicatorView;

import app.data.StoreItem;
import app.download.ImageDownloadTask;
import app.util.AppUtility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

public class DownloadDialog extends SlideDownDialog 
{	
	/**
	 * onDownloaded receives the puzzle only after every sub-item succeeded; onDismissed is called
	 * by both cancel and dismiss.
	 */
	public interface DownloadCallback
	{
		void onDownloaded(StoreItem item);
		void onDismissed();
	}
	
	LinearLayout downloadProgressPanel;
	LinearLayout downloadErrorPanel;
	
	LabelView titleLabel;
	LabelView errorLabel;
	
	private AVLoadingIndicatorView loadingIndicator;
	private ProgressBar progressBar;
	private LabelView progressText;
	
	CompositeButton retryButton;
	CompositeButton cancelButton;
	CompositeButton endedButton;
	
	DownloadCallback callback;
	
	private ImageView previewImage;

	StoreItem puzzle;
	private ImageDownloadTask downloadTask;
	final Handler handler = new Handler();	
	/**
	 * Kept so cancelDownload can remove a start that is scheduled but has not run yet.
	 */
	private Runnable pendingStart;
	
	private DownloadDialog(Context context, DownloadCallback callback)
	{
		super(context, 250, true, true, false, true);
		
		this.callback = callback;
	}
	
	/**
	 * Stops both a scheduled start and a running task. cancel(false) lets a running download go on
	 * with its current work instead of interrupting it, unlike the cancel(true) in startDownload.
	 * The dialog then closes through cancel, which notifies onDismissed.
	 */
	private void cancelDownload()
	{
		if(pendingStart != null)
			handler.removeCallbacks(pendingStart);
		if(downloadTask != null && !downloadTask.isCancelled() )
			downloadTask.cancel(false); // cancel working thread

		cancel();
	}
	
	/**
	 * Hides both end-state buttons, restores the title and fades the error panel back to the
	 * progress panel. It then restarts with showPanel false, so no direct visibility changes cut
	 * the cross-fade short.
	 */
	private void retryDownload()
	{
		endedButton.setVisibility(View.GONE);
		retryButton.setVisibility(View.GONE);
		
		titleLabel.setText(R.string.downloading_dot_dot_dot);

		crossFade(downloadErrorPanel, downloadProgressPanel, true);
		
		beginDownload(puzzle, false); 
	}
	
	/**
	 * Views are bound inside the inflate callback, and only when a ready listener is given; the
	 * listener gets the dialog after setupViews, so it can call beginDownload.
	 */
	static public void show3(Context context, DownloadCallback callback, final  DialogReadyListener readyListener)
	{
		final DownloadDialog dialog = new DownloadDialog(context, callback);
		
		dialog.inflateContent(R.layout.dialog_puzzle_download, new ValueCallback() 
		{
			@Override
			public void onValue(Object value) 
			{
				if(readyListener != null)
				{
					dialog.setupViews();
					readyListener.onDialogReady(dialog);
				}
			}  
		});
	}
	
	private void setupViews()
	{
    	WindowManager.LayoutParams params = getWindow().getAttributes();    	
    	params.gravity = Gravity.CENTER;
    	params.width = (int)getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);   
    	getWindow().setAttributes(params);	
		
	   	loadingIndicator = (AVLoadingIndicatorView)findViewById(R.id.puzzlePreviewLoading);
		
		downloadProgressPanel = (LinearLayout)findViewById(R.id.pnlDownloadProgressPanel);
		downloadErrorPanel = (LinearLayout)findViewById(R.id.pnlDownloadErrorPanel);
		
		titleLabel = (LabelView)findViewById(R.id.lblDownloadTitle);
		errorLabel = (LabelView)findViewById(R.id.lblDownloadError);
		previewImage = (ImageView)findViewById(R.id.imgPuzzlePreview);
		progressBar = (ProgressBar)findViewById(R.id.pbDownloadProgressBar);
		progressText = (LabelView)findViewById(R.id.lblDownloadProgressText);
		endedButton = (CompositeButton)findViewById(R.id.btnDownloadEnded);
		cancelButton = (CompositeButton)findViewById(R.id.btnCancelDownload);
		retryButton = (CompositeButton)findViewById(R.id.btnRetryDownload);
		
	   	cancelButton.setOnClickListener(new View.OnClickListener() 
	   	{
			@Override
			public void onClick(View v) 
			{
				cancelDownload();
			}
	    });
	   	
	   	endedButton.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				cancelDownload();
			}
			});
	   	
	   	retryButton.setOnClickListener(new View.OnClickListener() 
	   	{
			@Override
			public void onClick(View v) 
			{
				retryDownload();
			}
	    });		
	   	
	    super.setPanelMinHeight(DialogSize.LARGE);	    
	}
	
	/**
	 * Calls where progress exceeds total are ignored. Secondary progress runs one step ahead until
	 * the end: 3 of 10 shows 3 with secondary 4, and 10 of 10 shows 10 with 10. An empty location,
	 * as sent by beginDownload, updates only the bar and text. Otherwise the loading indicator is
	 * hidden, the image is previewed and one event is tracked per item.
	 */
	final void updateProgress(String imageLocation, int progress, int total)
	{
		if(progress <= total)
		{
			int secondaryProgress = progress == total ? progress : progress + 1;
			
			progressBar.setMax(total);
			progressBar.setProgress(progress);
			progressBar.setSecondaryProgress(secondaryProgress);
			
			String text = getContext().getResources().getString(R.string.downloading_x_of_y);
		    text = text.replace("XX", String.valueOf(progress));
		    text = text.replace("YY", String.valueOf(total));
		    progressText.setText(text);
		    
		    if(imageLocation.length() > 0)
		    {
		    	if(loadingIndicator.getVisibility() == View.VISIBLE)
		    		loadingIndicator.hide();
		    	loadPreview(imageLocation);
		    	trackEvent(0,"puzzle_item_downloaded");
		    }
		}
	}
	
	private void loadPreview(String path)
	{
		Glide.with(getContext()).load(path).priority(Priority.HIGH).diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop().into(previewImage);
	}
	
	/**
	 * An earlier task that is not yet cancelled is cancelled with interruption. The new listener
	 * is given the sub-item count as the number of successes needed.
	 */
	private void startDownload()
	{
		int total = puzzle.getSubItems().size();		
		
		if(downloadTask != null && !downloadTask.isCancelled() )
			downloadTask.cancel(true); // cancel working thread
		
		downloadTask = new ImageDownloadTask(Glide.with(getContext()), 20, 500, true, new DownloadProgressListener(this, total));
		
		StoreItem item = null;
		
		String imageDirParent = AppUtility.getPuzzleImagesDir(getContext());
		
		// items that already have a local image are passed by their local path
		ImageDownloadTask.DownloadRequest[] requests = new ImageDownloadTask.DownloadRequest[total];
		for (int i = 0; i < total; i++)
		{
			item = (StoreItem) puzzle.getSubItems().get(i);
			// Images still to download are saved in the puzzle images dir as the uuid plus .jpg.
			if(!item.hasImage(getContext()))
				requests[i] = new ImageDownloadTask.DownloadRequest(getContext(), item.getImageUrl(), imageDirParent, item.getUuid() + ".jpg");
			else
				requests[i] = new ImageDownloadTask.DownloadRequest(getContext(), item.getLocalImage(getContext(), false), "", "");
		}
				
		downloadTask.execute(requests);
	}

	/**
	 * Returns unchanged unless disappear is visible and appear is not, so a repeat call on views
	 * already swapped does nothing. Without smooth the swap is immediate. With it, disappear fades
	 * out over 400 ms, and appear fades in over 400 ms once that ends.
	 */
	final void crossFade(final View disappear, final View appear, final boolean smooth)
	{	
		if(disappear.getVisibility() != View.VISIBLE || appear.getVisibility() == View.VISIBLE)
			return;
	
		if(!smooth)
		{			
			disappear.setVisibility(View.GONE);
			appear.setVisibility(View.VISIBLE);
						
			return;
		}

		Animation fadeOut = new AlphaAnimation(1,0);
		fadeOut.setDuration(400);
		disappear.startAnimation(fadeOut);

		fadeOut.setAnimationListener(new Animation.AnimationListener() 
		{

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				disappear.setVisibility(View.GONE);
				
				if(appear.getVisibility() != View.VISIBLE)
				{
					if(smooth)
					{
				        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
				        fadeIn.setDuration(400);
				        
				        appear.startAnimation(fadeIn);
				        appear.setVisibility(View.VISIBLE);
			        }
					else
					{
				        appear.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) 
			{
				
			}

			@Override
			public void onAnimationStart(Animation animation) 
			{
				
			}
		});		
	}
	
	public interface DialogReadyListener { void onDialogReady(DownloadDialog dialog); }
	
	/**
	 * Makes the dialog non-cancelable for the download; DownloadFinishRunnable turns this back on.
	 * showPanel true resets the panels, buttons and title for a first start. The bar is reset to 0
	 * of the sub-item count, and startDownload is posted 750 ms later.
	 */
	public void beginDownload(StoreItem puzzle, boolean showPanel)
	{
		this.setCancelable(false);
		
		loadingIndicator.smoothToShow();
		
		if(showPanel)
		{
			downloadProgressPanel.setVisibility(View.VISIBLE);
			downloadErrorPanel.setVisibility(View.GONE);

			cancelButton.setVisibility(View.VISIBLE);
			retryButton.setVisibility(View.GONE);
			endedButton.setVisibility(View.GONE);
			
			titleLabel.setText(R.string.downloading_dot_dot_dot);
		}
		
	    this.puzzle = puzzle;
	    updateProgress("", 0, puzzle.getSubItems().size());
	    
	    pendingStart = new Runnable() 
    	{
    	    @Override
    	    public void run() 
    	    {
    			startDownload();
    	    }
    	};
	    handler.postDelayed(pendingStart, 750);
	}
	
	/**
	 * Same steps as dismiss: it closes through super.dismiss, clears the preview's Glide request,
	 * notifies onDismissed and clears Glide's memory cache.
	 */
	public void cancel() 
    {
    	super.dismiss();
    	if(previewImage != null)
    		Glide.with(getContext().getApplicationContext()).clear(previewImage);
    	if(callback != null)
    		callback.onDismissed();
    	
    	Glide.get(getContext()).clearMemory();
    }
    
	@Override
    public void dismiss() 
    {
    	super.dismiss();
    	if(previewImage != null)
    		Glide.with(getContext().getApplicationContext()).clear(previewImage);
    	if(callback != null)
    		callback.onDismissed();
    	Glide.get(getContext()).clearMemory();
    }
}
