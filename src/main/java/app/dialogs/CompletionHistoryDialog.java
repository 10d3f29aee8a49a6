/*
 * Shows a centred dialog listing puzzle completion history with start and end times and a close
 * button. The constructor sizes the window and binds views. populate then fills the date labels
 * and attaches a new adapter and vertical layout manager to the list. Width-mode changes reported
 * by the base dialog swap the adapter's row layout, and either way of closing clears Glide's
 * memory cache.
 */
package app.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.challenges.CompletionHistoryAdapter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import com.bumptech.glide.Glide;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class CompletionHistoryDialog extends SlideDownDialog implements SlideDownDialog.WidthChangeListener 
{
	private LabelView titleLabel = null;
	private LabelView startDateLabel = null;
	private LabelView endDateLabel = null;
	
	private CompositeButton closeButton = null;
	
	private RecyclerView historyList;
	private CompletionHistoryAdapter adapter;
	
	private LinearLayoutManager layoutManager;
	
	public CompletionHistoryDialog(Context context) 
	{
		super(context, R.layout.dialog_puzzle_completion_history, 250, true, true, false, true);
    	super.setSizeListener(this);
    	setupViews();
	}	
	   
	/**
	 * DateFormat.format takes the long as epoch milliseconds; the pattern gives day, short month
	 * and 24-hour time in the device locale, with no year.
	 */
	private String formatDate(long time)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
		return sdf.format(time);
	}
	
	private void onCloseClicked()
	{
		dismiss();
	}
	
    private void setupViews()
    {
    	// The dimension is converted to pixels and truncated to int.
    	int listWidth = (int)getContext().getResources().getDimension(R.dimen.puzzle_history_dialog_list_width_dp);    	
    	WindowManager.LayoutParams params = getWindow().getAttributes();    	
    	params.gravity = Gravity.CENTER;
    	params.width = listWidth;
    	getWindow().setAttributes(params);
		
		titleLabel = (LabelView)findViewById(R.id.lblDialogTitle);
		startDateLabel = (LabelView)findViewById(R.id.lblStartDate);
		endDateLabel = (LabelView)findViewById(R.id.lblEndDate);
		historyList = (RecyclerView)findViewById(R.id.puzzleHistoryList);
		
	   	closeButton = (CompositeButton)findViewById(R.id.btnClose);
	   	closeButton.setOnClickListener(new View.OnClickListener() 
	   	{
			@Override
			public void onClick(View v) 
			{
				onCloseClicked();
			}
	    });	   	
    	
    }
    
    /**
     * May be called again on an open dialog: the old adapter is released first, and a new adapter
     * and layout manager replace the previous ones.
     */
    public void populate(List history, long startDate, long endDate)
    {
    	dismissWindow();
    	
    	startDateLabel.setText(formatDate(startDate));
    	endDateLabel.setText(formatDate(endDate));
    
    	adapter = new CompletionHistoryAdapter(history, getContext());
 
	    layoutManager = new LinearLayoutManager(this.getContext(), RecyclerView.VERTICAL, false);
	    historyList.setHasFixedSize(true);
	    historyList.setLayoutManager(layoutManager);
    	historyList.setAdapter(adapter);
    }
    
    @Override
    public void onWidthModeChanged(boolean isNarrow, int screenWidth)
    {
    	// Does nothing before populate, or after dismissWindow has dropped the adapter; the two
    	// branches differ only in the row layout id.
    	if(adapter != null && historyList != null)
    	{
	    	// the list is detached and reattached so the new item layout is applied
	    	if(isNarrow)
	    	{
	    		historyList.setLayoutManager(null);
	    		historyList.setAdapter(null);
	    		adapter.setLayoutResId(R.layout.puzzle_completion_history_item_narrow_layout);
	    	    historyList.setLayoutManager(layoutManager);
	        	historyList.setAdapter(adapter);
	    	}
	    	else
	    	{
	    		historyList.setLayoutManager(null);
	    		historyList.setAdapter(null);
	    		adapter.setLayoutResId(R.layout.puzzle_completion_history_item_layout);
	    	    historyList.setLayoutManager(layoutManager);
	        	historyList.setAdapter(adapter);
	    	}
    	}
    }
    
    @Override
    public void cancel() 
    {
    	// Calls super.dismiss, not super.cancel, so cancelling follows the same close path as
    	// dismiss.
    	super.dismiss();
    	Glide.get(getContext()).clearMemory();
    }
    
	@Override
    public void dismiss() 
    {
    	super.dismiss();
    	Glide.get(getContext()).clearMemory();
    }
	    
    /**
     * Releases the list data only: the adapter's items are cleared and its reference dropped, but
     * the window is not closed.
     */
    public void dismissWindow()
	{
		if(adapter != null)
		{
			adapter.clearItems();
			adapter = null;
		}	
	}
}
