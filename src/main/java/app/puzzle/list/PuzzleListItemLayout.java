/*
 * Shows one store item as a list cell. The view is inflated off the main thread, and a bind made
 * before inflation finishes is parked in PendingItemData and replayed once setupUI has looked up
 * the child views. Binding sets the badge, the price or pause tag, the delete button and the
 * history or pack-progress panels, then asks Glide for the primary thumbnail. When that image is
 * ready, a chain of callbacks (ThumbnailLoadedHandler, AltThumbnailLoader, FlipTagCallback) loads
 * two alternate sub-item images and tags the flipper so that startFlipping may run. recycle undoes
 * this state so the cell can be bound to another item.
 */
package app.puzzle.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.github.lzyzsd.circleprogress.ArcProgress;

import java.util.List;

import app.analytics.SoundManager;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import app.data.PuzzleProgress;
import app.data.StoreItem;
import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import androidx.palette.graphics.Palette;
import app.util.AppUtility;
import app.util.IntCounterStore;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

public class PuzzleListItemLayout extends FrameLayout {
	
	/**
	 * Package-visible, like the two alternate images below, so the load callbacks in this package
	 * can fill and tag them; child 0 is the one shown after every reset.
	 */
	ViewFlipper thumbnailFlipper;
    private ImageView thumbnailImage;
    ImageView altThumbnail1;
    ImageView altThumbnail2;

    private LinearLayout subItemsCountHolder;
    private TextView subItemsCountText;

    private LinearLayout badgeHolder;
    private ImageView badgeImage;
    private TextView badgeText;
    
    private LinearLayout priceHolder;
    private TextView priceTagText;
    private ImageView priceUnitImage;
    
    private LinearLayout progressHolder;
    private ArcProgress progressIndicator;

    private LinearLayout deleteHolder;

	private LinearLayout historyHolder;

	private LinearLayout historyDetailsHolder;
	private TextView totalCoinsText;
	private TextView totalStarsText;

	private LinearLayout packProgressHolder;
	private LinearLayout oldDailyPuzzlesHolder;
	private TextView packProgressCountText;

	/**
	 * Package-visible because the thumbnail callbacks use it for Glide loads and IntCounterStore.
	 */
	Context context;
	
	/**
	 * Set only at the end of the async inflate callback; until then bind parks its arguments
	 * instead of touching child views, which are still null.
	 */
	private boolean uiInflated = false;
	/**
	 * Tint color of the primary thumbnail: read from IntCounterStore on each bind, filled by
	 * applyPalette only while it is still 0, and written back by ThumbnailLoadedHandler; 0 means
	 * no color is known.
	 */
	int dominantColor = 0;
	
	private int thumbnailWidth = 0;
	private int thumbnailHeight = 0;
	/**
	 * Gates both the alternate-image chain in ThumbnailLoadedHandler and startFlipping; recycle
	 * sets it to false.
	 */
	boolean flippable = false;
	
	private PendingItemData pendingData;
	
	/**
	 * 0 when idle or after a failed primary load, 1 while the primary load is in flight, 2 once
	 * the image is shown or for the old-daily-puzzles cell, which loads no thumbnail.
	 */
	private int primaryImageLoadingState = 0;
	
	/**
	 * thumbnailWidth and thumbnailHeight size every Glide decode and the history details panel;
	 * flippable decides whether alternate images are loaded at all.
	 */
	public PuzzleListItemLayout(Context context, int thumbnailWidth, int thumbnailHeight, boolean flippable) {
        super(context);
        
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        this.context = context;
        this.pendingData = null;
        this.thumbnailWidth = thumbnailWidth;
    	this.thumbnailHeight = thumbnailHeight;
    	this.flippable = flippable;
    }

	/**
	 * Callbacks to the owner of the cell; each call goes through a null-checked notify helper, so
	 * a null listener is allowed.
	 */
	public interface ItemActionListener {
		void onLoadStateChanged(boolean primaryLoadFailed, boolean animate, int dominantColor);
		void onDeleteRequested(StoreItem item);
		void onThumbnailUrl(String thumbnailUrl);
	}
	
	/**
	 * Arguments of the latest bind made before inflation finished; a later bind replaces the whole
	 * object, so only that one is replayed.
	 */
	public class PendingItemData {
		StoreItem item;
		boolean extractColor;
		boolean forceLoad;
		boolean retryOnFail;
		ItemActionListener listener;

		public PendingItemData(StoreItem item, boolean extractColor, boolean forceLoad, boolean retryOnFail, ItemActionListener listener) {
			this.item = item;
			this.extractColor = extractColor;
			this.forceLoad = forceLoad;
			this.retryOnFail = retryOnFail;
			this.listener = listener;
		}

		/**
		 * Drops the item and listener references when the cell is recycled.
		 */
		public void clear() {
			this.item = null;
			this.extractColor = false;
			this.forceLoad = false;
			this.retryOnFail = false;
			this.listener = null;
		}
	}

	private void notifyThumbnailUrl(String path, ItemActionListener listener) {
		if (listener != null) {
			listener.onThumbnailUrl(path);
		}
	}

	private void notifyDeleteRequested(StoreItem item, ItemActionListener listener) {
		if (listener != null) {
			listener.onDeleteRequested(item);
		}
	}

	private void notifyLoadStateChanged(boolean failed, boolean animate, int dominantColor, ItemActionListener listener) {
		if (listener != null) {
			listener.onLoadStateChanged(failed, animate, dominantColor);
		}
	}

	/**
	 * Plays the named sound effect, passing delayStart through as its delay; it is skipped when
	 * there is no context.
	 */
	private void trackClick(long delayStart, String action) {
		if (context != null) {
			SoundManager.getInstance(context).playEffect(action, delayStart);
		}
	}
	
	/**
	 * Chooses which history panel to show and fills the coin and star totals. Items with sub-items
	 * count as packs and use getAvailableItems, while the rest use a single getEntitlement.
	 * Returns true when a history or pack-progress panel was bound; if an exception is thrown, it
	 * is logged and the value reached so far is returned.
	 */
	private boolean bindHistoryStats(final StoreItem item)
	{
		boolean bound = false;
		boolean hasEntitlement = false;
		PuzzleProgress _entitlement =  null;
		List<PuzzleProgress> entitlements = null;
		
		try{
		
			if(item.getSubItems() != null && item.getSubItems().size() > 0)
			{
				entitlements = item.getAvailableItems(false);
				hasEntitlement = (entitlements != null && entitlements.size() > 0);
			}else{
				_entitlement = item.getEntitlement(false);
				hasEntitlement = (_entitlement != null);
			}
			
			// No progress at all: every history panel stays hidden and false is returned.
			if(hasEntitlement == false)
			{
				packProgressHolder.setVisibility(View.GONE);
				historyDetailsHolder.setVisibility(View.GONE);
				historyHolder.setVisibility(View.GONE);
			}
			else if(item.getSubItems() != null && item.getSubItems().size() > 0)
			{
				// A pack that is only partly played shows the n/m progress badge, and tapping it
				// reveals the totals; a fully played pack falls to the else branch and shows the
				// history badge instead.
				if(entitlements.size() < item.getSubItems().size())
				{
					
					packProgressHolder.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(packProgressHolder != null
								&& historyDetailsHolder != null)
							{
								trackClick(50L, "button_click");
								
								// INVISIBLE rather than GONE keeps the badge's space, so the
								// cell's layout does not shift while the details are showing.
								packProgressHolder.setVisibility(View.INVISIBLE);
								
								//Load the animation
								Animation anim = AnimationUtils.loadAnimation(context, R.anim.game_video_bonus_anim);
				                
				                historyDetailsHolder.setVisibility(View.VISIBLE);
				                historyDetailsHolder.startAnimation(anim);
							}
						}
					});
					
					historyDetailsHolder.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(packProgressHolder != null
								&& historyDetailsHolder != null)
							{
								trackClick(50L, "button_click");
								// Fades the details out over 500 ms; the visibility changes wait
								// for onAnimationEnd, so the panel stays in place until the fade
								// finishes.
								Animation anim = new AlphaAnimation(1.0f, 0);
								anim.setDuration(500);
								
								historyDetailsHolder.startAnimation(anim);
								
								anim.setAnimationListener(new Animation.AnimationListener(){

						            public void onAnimationEnd(Animation a) {
						            	packProgressHolder.setVisibility(View.VISIBLE);
						            	
						            	historyHolder.setVisibility(View.GONE);
										historyDetailsHolder.setVisibility(View.GONE);
						            }
						            
						            public void onAnimationRepeat(Animation a) {}
						            public void onAnimationStart(Animation a) {}

						       });
							}
						}
					});
					
					// Example: 3 entitlements in a 5-item pack read 3/5.
					packProgressCountText.setText(String.valueOf(entitlements.size()).concat("/").concat(String.valueOf(item.getSubItems().size())));
					
					packProgressHolder.setVisibility(View.VISIBLE);
					historyDetailsHolder.setVisibility(View.GONE);
					historyHolder.setVisibility(View.GONE);
				}
				else
				{
					historyHolder.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(historyHolder != null
								&& historyDetailsHolder != null)
							{
								trackClick(50L, "button_click");
								
								historyHolder.setVisibility(View.INVISIBLE);
								
								//Load the animation
								Animation anim = AnimationUtils.loadAnimation(context, R.anim.game_video_bonus_anim);
				                
				                historyDetailsHolder.setVisibility(View.VISIBLE);
				                historyDetailsHolder.startAnimation(anim);
							}
						}
					});
					
					historyDetailsHolder.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(historyHolder != null
								&& historyDetailsHolder != null)
							{
								trackClick(50L, "button_click");
								Animation anim = new AlphaAnimation(1.0f, 0);
								anim.setDuration(500);
								
								historyDetailsHolder.startAnimation(anim);
								
								anim.setAnimationListener(new Animation.AnimationListener(){

						            public void onAnimationEnd(Animation a) {
						            	historyHolder.setVisibility(View.VISIBLE);
						            	
						            	packProgressHolder.setVisibility(View.GONE);
										historyDetailsHolder.setVisibility(View.GONE);
						            }
						            
						            public void onAnimationRepeat(Animation a) {}
						            public void onAnimationStart(Animation a) {}

						       });
							}
						}
					});
					
					packProgressHolder.setVisibility(View.GONE);
					historyHolder.setVisibility(View.VISIBLE);
					historyDetailsHolder.setVisibility(View.GONE);
				}
				bound = true;

				int totalCoins = 0;
				int totalStars = 0;
				
				// Totals are summed over every played sub-item; for example, coins of 10 and 25
				// show 35.
				for (PuzzleProgress entitlement : entitlements)
				{
					totalCoins += entitlement.getTotalCoins();
					totalStars += entitlement.getTotalStars();
				}
				
				totalCoinsText.setText(String.valueOf(totalCoins));
				totalStarsText.setText(String.valueOf(totalStars));
			}
			else
			{
				// A single puzzle with an entitlement shows the history badge directly, with that
				// entitlement's own totals.
				packProgressHolder.setVisibility(View.GONE);
				historyDetailsHolder.setVisibility(View.GONE);
				historyHolder.setVisibility(View.VISIBLE);
				
				bound = true;
				
				totalCoinsText.setText(String.valueOf(_entitlement.getTotalCoins()));
				totalStarsText.setText(String.valueOf(_entitlement.getTotalStars()));
				
				historyHolder.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(historyHolder != null
							&& historyDetailsHolder != null)
						{
							trackClick(50L, "button_click");
							
							historyHolder.setVisibility(View.INVISIBLE);
							
							//Load the animation
							Animation anim = AnimationUtils.loadAnimation(context, R.anim.game_video_bonus_anim);
			                
			                historyDetailsHolder.setVisibility(View.VISIBLE);
			                historyDetailsHolder.startAnimation(anim);
						}
					}
				});
				
				historyDetailsHolder.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(historyHolder != null
							&& historyDetailsHolder != null)
						{
							trackClick(50L, "button_click");
							Animation anim = new AlphaAnimation(1.0f, 0);
							anim.setDuration(500);
							
							historyDetailsHolder.startAnimation(anim);
							
							anim.setAnimationListener(new Animation.AnimationListener(){

					            public void onAnimationEnd(Animation a) {
					            	historyHolder.setVisibility(View.VISIBLE);
					            	historyDetailsHolder.setVisibility(View.GONE);
					            }
					            
					            public void onAnimationRepeat(Animation a) {}
					            public void onAnimationStart(Animation a) {}

					       });
						}
					}
				});
			}
			
		}catch (Exception ex) {
			AppUtility.logException(ex);
		}
		
		return bound;
	}
	
	/**
	 * Looks up every child view from the freshly inflated layout and hides all optional panels; it
	 * must run before any bindItem, which uses these fields without null checks.
	 */
	private void setupUI(View view) {
        try
        {
        	//POPULATE COMPONENTS
        	
			thumbnailFlipper = (ViewFlipper) view.findViewById(R.id.pnlImgListItemThumbnailFlipper);
        	thumbnailImage = (ImageView) view.findViewById(R.id.imgListItemThumbnail);
        	altThumbnail1 = (ImageView) view.findViewById(R.id.imgListItemThumbnailAlt1);
        	altThumbnail2 = (ImageView) view.findViewById(R.id.imgListItemThumbnailAlt2);
			
        	subItemsCountHolder = (LinearLayout) view.findViewById(R.id.pnlListItemSubItemsCountHolder);
        	subItemsCountText = (TextView) view.findViewById(R.id.txtListItemSubItemsCount);
        	
        	badgeHolder = (LinearLayout) view.findViewById(R.id.pnlListItemBadgeHolder);
        	badgeImage = (ImageView) view.findViewById(R.id.imgListItemBadge);
        	badgeText = (TextView) view.findViewById(R.id.txtListItemBadge);
        	
        	priceHolder = (LinearLayout) view.findViewById(R.id.pnlListItemPriceHolder);
        	priceTagText = (TextView) view.findViewById(R.id.txtListItemPriceTag);
        	priceUnitImage = (ImageView) view.findViewById(R.id.imgListItemPriceUnit);
        	
        	progressHolder = (LinearLayout) view.findViewById(R.id.pnlGameProgressHolder);
        	progressIndicator = (ArcProgress) view.findViewById(R.id.txtGameProgressIndicator);
        	
        	deleteHolder = (LinearLayout) view.findViewById(R.id.pnlListItemDeleteHolder);

        	historyHolder = (LinearLayout) view.findViewById(R.id.pnlListItemHistoryHolder);
        	historyDetailsHolder = (LinearLayout) view.findViewById(R.id.pnlListItemHistoryDetailsHolder);
        	totalCoinsText = (TextView) view.findViewById(R.id.txtListItemHistoryTotalCoins);
        	totalStarsText = (TextView) view.findViewById(R.id.txtListItemHistoryTotalStars);

        	packProgressHolder = (LinearLayout) view.findViewById(R.id.pnlPuzzlePackProgressHolder);
        	oldDailyPuzzlesHolder = (LinearLayout) view.findViewById(R.id.pnlViewOldDailyPuzzles);
        	packProgressCountText = (TextView) view.findViewById(R.id.txtPuzzlePackProgressCount);
        	
        	//Stretch the history details panel to the full thumbnail size unless it is at least 15% smaller
        	ViewGroup.LayoutParams historyDetailsParams = historyDetailsHolder.getLayoutParams();
        	
        	// Example with thumbnailWidth 200: a panel 180 wide falls short by 20, under the limit
        	// of 30, so it is stretched to the full thumbnail size; at 150 wide the shortfall of
        	// 50 fails the width test, and the height test alone decides.
        	if(thumbnailWidth - historyDetailsParams.width < (15 * thumbnailWidth) / 100
			|| thumbnailHeight - historyDetailsParams.height < (15 * thumbnailHeight) / 100)
			{
        		historyDetailsParams.width = thumbnailWidth;
        		historyDetailsParams.height = thumbnailHeight;
	        	historyDetailsHolder.setLayoutParams(historyDetailsParams);
			}
        	
        	priceHolder.setVisibility(View.GONE);
        	subItemsCountHolder.setVisibility(View.GONE);
        	badgeHolder.setVisibility(View.GONE);
        	progressHolder.setVisibility(View.GONE);
        	deleteHolder.setVisibility(View.GONE);
        	packProgressHolder.setVisibility(View.GONE);
			oldDailyPuzzlesHolder.setVisibility(View.GONE);
			
			historyHolder.setVisibility(View.GONE);
			historyDetailsHolder.setVisibility(View.GONE);
			
        }catch (Exception ex) {
			AppUtility.logException(ex);
		}
	}
	
	/**
	 * Fills the inflated views for one item. Every panel is reset first because the cell may still
	 * show a previous item. Later rules may hide what earlier ones showed: badge, price, delete,
	 * then the disabled-item rules and history. The thumbnail load starts last.
	 */
	private void bindItem(final StoreItem item, boolean extractColor, final boolean forceLoad, final boolean retryOnFail, final ItemActionListener listener) 
	{
		try
		{
			// Cleared here; loadThumbnail then sets it to 1, or showOldDailyPuzzles sets it to 2.
			this.primaryImageLoadingState = 0;
			
			deleteHolder.setVisibility(View.GONE);
			historyHolder.setVisibility(View.GONE);
			historyDetailsHolder.setVisibility(View.GONE);
			
			progressHolder.setVisibility(View.INVISIBLE);
			progressIndicator.setProgress(0);
			
			packProgressHolder.setVisibility(View.GONE);
			oldDailyPuzzlesHolder.setVisibility(View.GONE);

			// The old-daily-puzzles entry is a fixed link cell: it shows only its own panel and
			// returns before any thumbnail load or click handler is set.
			if(item.getCallToAction().equalsIgnoreCase("oldDailyPuzzles"))
			{
				this.showOldDailyPuzzles();
				return;
			}
			
			// A reused cell may still be flipping or showing an alternate image; stopping it and
			// showing child 0 makes the new item's primary image the one that appears.
			if(thumbnailFlipper != null
				&& (thumbnailFlipper.isFlipping() || thumbnailFlipper.getDisplayedChild() != 0))
			{
				//Stop flipping
				thumbnailFlipper.stopFlipping();
				thumbnailFlipper.setDisplayedChild(0);
			}
			
			if(item.getSubItems() != null
				&& item.getSubItems().size() > 0)
			{
				subItemsCountHolder.setVisibility(View.VISIBLE);
				subItemsCountText.setText(String.valueOf(item.getSubItems().size()));
			}
			else
			{
				subItemsCountHolder.setVisibility(View.GONE);
			}
			
			//Set the label of the item
			item.revealMystery();
			
			// The badge is shown only when getBadge returns a non-empty string.
			boolean showLabel = true;
			if (item.getBadge().length() > 0) {
				showLabel = true;
			}
			else {
				showLabel = false;
			}
			
			if(showLabel)
			{
				badgeHolder.setVisibility(View.VISIBLE);
				// The generic offer icon is set first, so a badge that matches none of the known
				// string ids below keeps it.
				badgeImage.setBackgroundResource(R.drawable.ic_local_offer_white_48dp);
				
				// The badge text is looked up as a string resource name: a positive id means a
				// localized string exists and selects a matching icon, otherwise the raw badge
				// text is shown.
				int id = AppUtility.getStringResourceId(context, item.getBadge());
				
				if (id > 0) {
					
					badgeText.setText(id);
					
					if (id == R.string.bonus_badge) {
						badgeImage.setBackgroundResource(R.drawable.ic_card_giftcard_white_48dp);
					}
					else if (id == R.string.trending_str || id == R.string.hot){
						badgeImage.setBackgroundResource(R.drawable.ic_whatshot_white_48dp);
					}
					else if (id == R.string.NEW){
						badgeImage.setBackgroundResource(R.drawable.ic_local_offer_new_white_48dp);
					}
					else if (id == R.string.highlight_str){
						badgeImage.setBackgroundResource(R.drawable.ic_bookmark_border_white_48dp);
					}
					else if (id == R.string.free){
						badgeImage.setBackgroundResource(R.drawable.ic_local_offer_free_white_48dp);
					}
				}
				else
				{
					badgeText.setText(item.getBadge());
				}
			}
			else
			{
				badgeHolder.setVisibility(View.GONE);
			}
			
			boolean canAnimateLabel = false;
			
			//CTA
			if(item.isGamePaused())
			{
				// A paused game shows a pause tag in the price slot and hides the badge;
				// canAnimateLabel stays false, so paused items never animate their label.
				priceHolder.setVisibility(View.VISIBLE);
				priceTagText.setVisibility(View.VISIBLE);
				priceTagText.setText(R.string.paused);
				priceUnitImage.setImageResource(R.drawable.ic_pause_white_48dp);
				
				badgeHolder.setVisibility(View.GONE);

				// The progress arc, left INVISIBLE by the reset above, appears only when progress
				// is above 0.
				if(item.getGameProgress() > 0)
				{
					progressHolder.setVisibility(View.VISIBLE);
					progressIndicator.setProgress(item.getGameProgress());
				}
			}
			else
			{
				//Show the price
				if(item.isPriceShown()) {
					
					// The price slot takes the first case that applies: purchased, then a coin
					// price above 0, then a subscription upgrade with a video icon, otherwise
					// free.
					priceHolder.setVisibility(View.VISIBLE);
					priceTagText.setVisibility(View.VISIBLE);
					
					if (item.isPurchased(false)) {
						
						priceTagText.setText(R.string.purchased);
						priceUnitImage.setImageResource(R.drawable.ic_check_white_48dp);
						
						badgeHolder.setVisibility(View.GONE);
					}
					else if (item.getPrice() > 0) {
						
						priceTagText.setText(String.valueOf(item.getPrice()));
						priceUnitImage.setImageResource(R.drawable.ic_two_coin_stacks_alt_48dp);
					}
					else if(item.upgradeSubscription()) {
						// Upgrade offers show only an icon; when a skippable video is possible,
						// the whole slot is hidden unless shouldShowInterstitialIcon allows the
						// alternate icon.
						priceTagText.setText("");
						priceTagText.setVisibility(View.GONE);
						

						if (item.canPlaySkippableVideo()) {
							
							if (AppUtility.shouldShowInterstitialIcon()) {
								priceUnitImage.setImageResource(R.drawable.ic_ad_play_white_alt_48dp);
							}
							else {
								priceHolder.setVisibility(View.GONE);
							}
						}
						else {
							priceUnitImage.setImageResource(R.drawable.ic_ad_play_white_48dp);
						}
					}
					else {
						priceTagText.setText(R.string.free);
						priceUnitImage.setImageResource(R.drawable.ic_one_coin_stacks_alt_48dp);
					}
				}
				else {
					priceHolder.setVisibility(View.GONE);
				}
				
				// Only items that are not paused may animate their label.
				canAnimateLabel = true;
			}
			
			if(item.isDeletable()) {
				deleteHolder.setVisibility(View.VISIBLE);
			}
			
			// For disabled items without a subscription upgrade, the price is hidden, and the
			// badge too unless the item is promoted. With an upgrade, the price stays only while
			// isUpsellDue is true. The sub-item count and the delete button are always hidden for
			// disabled items, overriding the steps above.
			if(item.isEnabled() == false)
			{
				if(item.upgradeSubscription() == false)
				{
					if (item.isShowPromotion() == false) {
						badgeHolder.setVisibility(View.GONE);
					} 
					
					priceHolder.setVisibility(View.GONE);
				}
				else if(item.isUpsellDue() == false)
				{
					priceHolder.setVisibility(View.GONE);
				}
				
				subItemsCountHolder.setVisibility(View.GONE);
				deleteHolder.setVisibility(View.GONE);
			}
			
			//Show history if necessary; animate the label only for promoted items without history
			boolean animateLabel = canAnimateLabel & !bindHistoryStats(item) & item.isShowPromotion();

			//Load thumbnail
			this.dominantColor = IntCounterStore.getInstance(context).getCount(item.getUuid());
			
			// animateLabel above joins its terms with the non-short-circuit &, so bindHistoryStats
			// runs for every item, paused or not; && would skip it whenever canAnimateLabel is
			// false. The dominantColor just read is the one ThumbnailLoadedHandler stored for this
			// uuid, or 0 if none, and a non-zero value makes applyPalette skip extraction.
			String imagePath = item.getThumbnail(context, forceLoad, false);

			// Primary load: the image is framed when revealMystery returns true, and on success
			// the alternate-image chain starts through ThumbnailLoadedHandler.
			this.loadThumbnail(this.thumbnailImage, imagePath, true, retryOnFail, item.revealMystery(), animateLabel, extractColor, listener, new ThumbnailLoadedHandler(this, item, extractColor, listener));
        	
        	//SETUP ACTIONS
        	deleteHolder.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The delete handler is replaced on every bind that reaches this point and
					// captures that bind's item, so a reused cell reports the item it now shows.
					notifyDeleteRequested(item, listener);
				}
			});
        	
		}
		catch (Exception ex) {
			
			// Logs the cell size and, when the item is known, its image URL before the exception
			// itself.
			AppUtility.logDebug("HorizontalViewHolder", "thumbnailWidth: " + thumbnailWidth + " thumbnailHeight: " + thumbnailHeight);
			
			if(item != null) {
				
				AppUtility.logDebug("HorizontalViewHolder", "getImageUrl: " + item.getImageUrl());
			}
			
			AppUtility.logException(ex);
		}
		
	}
	
	/**
	 * Replays the parked bind, if any; inflateLayout's callback calls it right after setupUI.
	 */
	private void bindPendingItem()
	{
		if(this.pendingData != null)
		{
			bindItem(this.pendingData.item,
					 this.pendingData.extractColor,
					 this.pendingData.forceLoad,
					 this.pendingData.retryOnFail,
					 this.pendingData.listener);
		}
	}

	/**
	 * Switches the cell to the old-daily-puzzles link: it hides every other panel and marks the
	 * primary image as done, since no thumbnail is loaded.
	 */
	private void showOldDailyPuzzles()
	{
		try
		{
			this.primaryImageLoadingState = 2;
			
			badgeHolder.setVisibility(View.GONE);
			priceHolder.setVisibility(View.GONE);

			historyDetailsHolder.setVisibility(View.GONE);
			historyHolder.setVisibility(View.GONE);
			packProgressHolder.setVisibility(View.GONE);

			deleteHolder.setVisibility(View.GONE);
			
			subItemsCountHolder.setVisibility(View.GONE);
			
			progressHolder.setVisibility(View.GONE);

			oldDailyPuzzlesHolder.setVisibility(View.VISIBLE);
		}
		catch (Exception ex) {
			
			AppUtility.logException(ex);
		}
	}

	/**
	 * Returns false for a null context or for an Activity that is destroyed or finishing, and true
	 * for any other context; loadThumbnail checks it first because Glide.with rejects a destroyed
	 * Activity.
	 */
	private boolean isContextAlive(Context context) {
    	boolean result = true;
    	
    	if(context != null) {
    		
    		if(context instanceof Activity) {
    			
	    		Activity _activity = (Activity)context;
	    		
	    		if(_activity.isDestroyed() || _activity.isFinishing())
	    			result = false; 
    		}
    		
    	} else {
    		result = false;
    	}
    	
    	return result;
    }
	
	//~Load Tasks//////////////////
	final void loadThumbnail(final ImageView view, String path, boolean isPrimary, final boolean retryOnFail, boolean frameThumbnail, boolean animateLabel, final boolean extractColor, final ItemActionListener listener, final ValueCallback handler)
	{
		// Loads path into view through Glide at the cell size and, on success, calls
		// handler.onValue so the next step of the chain can start. Only a primary load updates
		// primaryImageLoadingState and dominantColor and notifies the listener. Nothing happens
		// when the context is no longer usable.
		if(isContextAlive(context) == false) {
			return;
		}
			
		Priority priority = Priority.LOW;
		
		if(isPrimary) {
			
			//Check if resource is located on the web or on the device
			if (path.toLowerCase().indexOf("http://") > -1 || path.toLowerCase().indexOf("https://") > -1) {
				
				//The URI is accessed through the internet. default priority
				priority = Priority.NORMAL;
			}
			else {
				
				//The URI is accessed offline. set priority high
				priority = Priority.HIGH;
			}
			
			// The state is marked as loading, and the listener is told the path, before the
			// request starts.
			this.primaryImageLoadingState = 1;
			notifyThumbnailUrl(path, listener);
		}
		
		final boolean _frameThumbnail = frameThumbnail;
		// Glide loads the path returned by AppUtility for this cell size, not path itself.
		final String bestPath = AppUtility.getBestThumbnailPath(context, path, thumbnailWidth, thumbnailHeight);
		final boolean _animateLabel = animateLabel;
		final boolean _isPrimary = isPrimary;
		
		Glide
			.with(context)
			.asBitmap()
			.load(bestPath)
			.priority(priority)
			.override(thumbnailWidth, thumbnailHeight)
			.listener(new RequestListener<Bitmap>() {

				// A failed primary load resets the state to 0 and reports the failure. With
				// retryOnFail the exception is logged as an error, otherwise only its message at
				// info level. Returning true stops Glide from passing the failure on to the
				// target.
				@Override
				public boolean onLoadFailed(GlideException ex, Object imageUri, Target<Bitmap> target,
						boolean isFirstResource) {
					
					if(_isPrimary) {
						
						primaryImageLoadingState = 0;
						notifyLoadStateChanged(true, _animateLabel, dominantColor, listener);
						
						if(retryOnFail && ex != null) {
							
							AppUtility.logError("PuzzleListItemAsyncLayout", "thumbnail download retry failed", ex);
						}
						else {
							if(ex != null
								&& ex.getMessage() != null) {
								AppUtility.logInfo("PuzzleListItemAsyncLayout", ex.getMessage());
							}
						}	
					}
					
					return true;
				}

				// On success, a primary load first updates the palette color and reports success.
				// A framed thumbnail is set on the view by hand, and true is returned so Glide
				// does not replace it. An unframed one returns false, so Glide sets the bitmap
				// itself with the fade-in transition. Either way the handler runs.
				@Override
				public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
						DataSource dataSource, boolean isFirstResource) {
					
					if(_isPrimary) {
						primaryImageLoadingState = 2;
						applyPalette(resource);
						notifyLoadStateChanged(false, _animateLabel, dominantColor, listener);
					}
					
					if(_frameThumbnail) {
						
						view.setImageBitmap(ImageEffects.createFramedThumbnail(context, resource));
						if(handler != null) {
							handler.onValue(true);
						}
						
					} else {
						
						if(handler != null) {
							handler.onValue(true);
						}
						
						return false;
					}
					
					return true;
				}
				
				// Extracts a color only when extraction is requested and no color is cached; a
				// palette with no dominant swatch yields the fallback, black at alpha 120.
				public void applyPalette(Bitmap bitmap)
				{
					if(bitmap != null
						&& extractColor
						&& dominantColor == 0)
					{
						Palette palette = Palette.from(bitmap).generate();
						
						if(palette != null)
						{
							dominantColor  = palette.getDominantColor(Color.argb(120, 0, 0, 0));
						}
					}
				}
			})
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.transition(GenericTransitionOptions.with(R.anim.simple_fade_in))
			.into(view);
	}
	//~End-Load Tasks//////////////

	public void bind(final StoreItem item, boolean extractColor, final boolean forceLoad, final boolean retryOnFail, final ItemActionListener listener) 
	{
		// Binds now if the views exist; otherwise it parks the arguments, replacing any earlier
		// parked bind, for inflateLayout's callback to replay.
		if(uiInflated)
		{
			this.bindItem(item, extractColor, forceLoad, retryOnFail, listener);
		}
		else
		{
			this.pendingData = new PendingItemData(item, extractColor, forceLoad, retryOnFail, listener);
		}
	}

	/**
	 * Returns the 0, 1 or 2 state described at the field.
	 */
	public int getPrimaryImageLoadingState() {
		return this.primaryImageLoadingState;
	}

	/**
	 * Starts auto-flipping only when FlipTagCallback has tagged the flipper CAN_FLIP, the cell is
	 * flippable and it is not already flipping. interval and targetChild are only logged, since
	 * the interval itself was set by FlipTagCallback. Returns true only when flipping was started
	 * here.
	 */
	public boolean startFlipping(int interval, int targetChild) {
		// Do we have more than one frame?
        try{
        	
        	if(thumbnailFlipper != null
        		&& thumbnailFlipper.getTag() != null
        		&& this.flippable
        		&& thumbnailFlipper.getTag().toString().equalsIgnoreCase("CAN_FLIP")
        		&& thumbnailFlipper.isFlipping() == false
        		&& context != null)
        	{
		    	// Specify the animation
				thumbnailFlipper.setInAnimation(context, R.anim.fade_in);
				thumbnailFlipper.setOutAnimation(context, R.anim.fade_out);
				
				//Set Auto Flip
				thumbnailFlipper.startFlipping();
				
				AppUtility.logInfo("PuzzleListItemAsyncLayout", "startFlipping ".concat(String.valueOf(interval)).concat("-").concat(String.valueOf(targetChild)));
				
				return true;
        	}
        	
		} catch (Exception ex) {
			AppUtility.logException(ex);
		}
		
		return false;
	}

	/**
	 * Returns the cell to an unbound state for reuse. It drops the parked bind data and clears the
	 * CAN_FLIP tag, so startFlipping refuses until a new chain sets it. It shows child 0 and
	 * clears the Glide requests on all three images, so a late load cannot paint into the reused
	 * cell.
	 */
	public void recycle() {

		if(this.pendingData != null)
		{
			this.pendingData.clear();
			this.pendingData = null;
		}
		
		this.primaryImageLoadingState = 0;
		this.flippable = false;
		
		//Stop flipping
		if(thumbnailFlipper != null)
		{
			thumbnailFlipper.setTag(null);
			thumbnailFlipper.stopFlipping();
			thumbnailFlipper.setDisplayedChild(0);
		}
		
		if(thumbnailImage != null)
		{
			Glide.with(context).clear(thumbnailImage);
			thumbnailImage.setImageBitmap(null);
		}
		
		
		if(altThumbnail1 != null)
		{
			Glide.with(context).clear(altThumbnail1);
			altThumbnail1.setImageBitmap(null);
		}
		
		if(altThumbnail2 != null)
		{
			Glide.with(context).clear(altThumbnail2);
			altThumbnail2.setImageBitmap(null);
		}
	}
	
	/**
	 * Inflates the item layout once, off the main thread. In the callback, setupUI must run before
	 * bindPendingItem because binding uses the looked-up views, and uiInflated is set only
	 * afterwards. The view is then added to this layout by hand, because AsyncLayoutInflater does
	 * not attach it.
	 */
	public final void inflateLayout()
	{
		try
		{	
			if(!uiInflated)
			{
				new AsyncLayoutInflater(context).inflate(R.layout.puzzle_list_item_async_layout, this, new AsyncLayoutInflater.OnInflateFinishedListener() {
	                @Override
	                public void onInflateFinished(View view, int resid, ViewGroup parent) {
	                	setupUI(view);
	                    
	                	bindPendingItem();
	                    
	                	uiInflated = true;
	                	
	                	parent.addView(view);
	                }
	            });
			}
			
		} 
        catch (Exception ex)
        {
			AppUtility.logException(ex);
		}
	}
}
