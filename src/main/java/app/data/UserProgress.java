/*
 * Keeps a player's coin and star balances, play and ad counters and completed-puzzle records,
 * persists them as an encrypted JSON file under the user data directory, and mirrors them to a
 * remote account. Construction loads the file, seeds the first install date from puzzle history
 * when it is unset, trims the recent ad counters and logs start and usage analytics events. Each
 * currency-changing method changes fields, queues a sequenced transaction while the account is
 * ready, saves, then syncs. A sync whose response carries the balances overwrites them locally,
 * clears the queue and saves again. Ad counters live in SettingManager rather than the file and
 * feed the nominal-value and CTR figures sent with analytics and sync payloads.
 */
package app.data;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ads.ConsentManager2;
import app.network.RemoteHttpMethods;
import app.util.AppUtility;
import app.util.SettingManager;

import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

/*
 * The user's progress (coins, stars, counters, completed puzzles and packs).
 * It is saved to a file encoded with the save key, loaded at construction time,
 * synced with the server and used to log analytics events.
 */
public class UserProgress {

	/**
	 * Serves both as the file name stem and as the key passed to AppUtility.encrypt and decrypt,
	 * so a file saved under one key can only be read back with the same key.
	 */
	private String saveKey;
	private Context context;
	/**
	 * Only isAccountReady() and getAccount().getToken() are used; every server call and every
	 * queued transaction is gated on isAccountReady().
	 */
	private PuzzleListDatabase session;
	/**
	 * Built once in the constructor as the user data directory, a slash, the save key and ".data".
	 */
	private String saveFilePath;

	private boolean adFree = false;
	/**
	 * Starting balance for a user with no save file, kept by load() when the key is absent;
	 * reset() sets coins to 0, not back to this value.
	 */
	private int coinCount = 3000;
	private int starCount = 0;
	private long lastAchievementTime = 0;
	private int gamesPlayed = 0;
	private int puzzlesMade = 0;
	private int puzzlesPurchased = 0;
	private int puzzlesDownloaded = 0;
	private int puzzlesFavorited = 0;
	private int coinsPurchased = 0;
	private int starsPurchased = 0;
	// game data
	private int pieceCount = 0;
	private long secondsPlayed = 0;
	private long lastPlayDate = 0;
	// newly granted rewards and transactions are queued here, sent to the server and then cleared
	private long transactionSequence = 0;
	/**
	 * A fresh random id per instance unless load() finds a saved one; reset() replaces it, and it
	 * is sent to the server as trSourceId.
	 */
	private String transactionSource = UUID.randomUUID().toString();
	/**
	 * Holds single-key objects such as {"coinCount":50,"seqId":7}; it is saved with the file and
	 * emptied only after a sync response with balances or by reset().
	 */
	private JSONArray transactions = new JSONArray();
	private CompletedPuzzleStore puzzleStore = new CompletedPuzzleStore();
	/**
	 * Holds pack id strings, matched case-insensitively by hasCompletedPack().
	 */
	private JSONArray completedPackIds = new JSONArray();

	/**
	 * Not persisted: false for every new instance until one of the ad recording methods or
	 * markAdImpression() sets it.
	 */
	private boolean adImpressed = false;


	/**
	 * The call order matters: load() must fill puzzleStore before initFirstInstallDate() reads it,
	 * and resetRecentCounters() runs before the start event so the bundle's recent value reflects
	 * the trimmed counters.
	 */
	public UserProgress( Context context, String saveKey, PuzzleListDatabase session ) {
		this.saveKey = saveKey;
		this.context = context;
		this.saveFilePath = AppUtility.getPuzzleUserDataDir( context ) + "/" + saveKey + ".data";
		this.session = session;
		load();
		// initialize the first install date if it is 0
		initFirstInstallDate();
		resetRecentCounters();
		logEvent( "USR_PROG_START" );
		logUsageMilestone();
	}

	/* ======================= private methods ============================ */

	private JSONObject toJson() throws JSONException {
		// Key names must stay in step with load(); a renamed key here reads back as the field's
		// default on the next launch. The completed puzzles are nested from the store's own JSON.
		JSONObject object = new JSONObject();
		object.put("isAdFreePurchased", adFree );
		object.put("availableCoinCount", coinCount );
		object.put("availableStarCount", starCount );
		object.put("lastAchievementDateTime", lastAchievementTime );
		object.put("totalGamesPlayed", gamesPlayed );
		object.put("totalPuzzlesMade", puzzlesMade );
		object.put("totalPuzzlesPurchased", puzzlesPurchased );
		object.put("totalPuzzlesDownloaded", puzzlesDownloaded );
		object.put("totalPuzzlesFavListed", puzzlesFavorited );
		object.put("totalCoinsPurchased", coinsPurchased );
		object.put("totalStarsPurchased", starsPurchased );
		object.put("totalPieceCount", pieceCount );
		object.put("totalSecondsPlayed", secondsPlayed );
		object.put("lastGamePlayDate", lastPlayDate );
		object.put("transactionSequenceId", transactionSequence );
		object.put("transactionSourceId", transactionSource );
		object.put("progressTransactions", transactions );
		object.put("completedPackUUIDs", completedPackIds );
		object.put("completedPuzzles", puzzleStore.toJson() );
		return object;
	}

	private long daysSinceInstall() {

		// Stays -1 when no install date is stored or reading it fails, so callers comparing with
		// "> 1" or "> 5" treat that as too new.
		long difference = -1;

		try {
			long firstInstallTime = SettingManager.getInstance( this.context ).getLong("firstInstallDate", 0 );
			if ( firstInstallTime > 0 ) {
				// get today's date.
				Date today = new Date();
				// get the number of days that has passed since
				difference = TimeUnit.DAYS.convert( today.getTime() - firstInstallTime, TimeUnit.MILLISECONDS );
			}
		} catch ( Exception error ) {
			AppUtility.logException( error );
		}
		return difference;
	}

	// weighted ad count per puzzle play over the recent puzzle plays
	private double recentNominalValue() {
		// Returns -1 when no game has been played; otherwise a figure from the recent counters, a
		// saved figure or the lifetime figure, in that preference.
		double value = -1;

		try {
			if (gamesPlayed > 0) {
				// calculate the value based on the recent puzzle plays
				int totalPlays = SettingManager.getInstance( this.context ).getInt("recentPuzzlesPlayed", 0 );
				// More than 5 recent plays are required for a fresh figure; with fewer, the figure
				// from an earlier window is reused.
				if ( totalPlays > 5 ) {
					int totalVideos = SettingManager.getInstance( this.context ).getInt("recentNumberOfVideos", 0 );
					int totalBanners = SettingManager.getInstance( this.context ).getInt("recentNumberOfBanners", 0 );
					int totalInterstitials = SettingManager.getInstance( this.context ).getInt("recentNumberOfInterstitials", 0 );

					// Banners weigh 1/25 and interstitials 1/3 of a video, per 100 plays,
					// truncated to two decimals. Example: 1 video, 10 banners, 1 interstitial over
					// 6 plays gives 1.7333 × 100 / 6 = 28.888, times 100 truncated to 2888, then
					// 28.88.
					value = (int) ( ( totalVideos + totalBanners / 25.0 + totalInterstitials / 3.0 ) * 100.0 / totalPlays * 100 ) / 100.0;
					// Stored as text so later calls with 5 or fewer recent plays, such as right
					// after resetRecentCounters(), can reuse it.
					SettingManager.getInstance( this.context ).putValue("recentNominalValue", String.valueOf( value ) );
				} else {
					// maybe there is a saved value. Let's use it if it is > -1
					double savedValue = SettingManager.getInstance( this.context ).getDouble("recentNominalValue", -1 );
					if ( savedValue > -1 ) {
						value = savedValue;
					} else {
						// Falls back to the lifetime figure when no recent figure has ever been
						// saved.
						value = totalNominalValue();
					}
				}
			}
		}catch ( Exception error ) {
			AppUtility.logException( error );
		}

		return value;
	}

	// weighted ad count per puzzle play over all puzzle plays
	private double totalNominalValue() {
		// Same weighting as the recent figure but over lifetime ad counters and gamesPlayed; -1
		// when gamesPlayed is 0, which also prevents a division by zero.
		double value = -1;

		try {
			if (gamesPlayed > 0) {
				// calculate the value based on all puzzle plays
				int totalPlays = gamesPlayed;

				int totalVideos = SettingManager.getInstance( this.context ).getInt("totalNumberOfVideos", 0 );
				int totalBanners = SettingManager.getInstance( this.context ).getInt("totalNumberOfBanners", 0 );
				int totalInterstitials = SettingManager.getInstance( this.context ).getInt("totalNumberOfInterstitials", 0 );

				value = (int) ( ( totalVideos + totalBanners / 25.0 + totalInterstitials / 3.0 ) * 100.0 / totalPlays * 100 ) / 100.0;
			}
		}catch ( Exception error ) {
			AppUtility.logException( error );
		}

		return value;
	}

	/**
	 * Fields keep their initializer defaults when the file is missing, empty or undecryptable; an
	 * exception part way through leaves fields assigned so far with loaded values and the rest
	 * with defaults.
	 */
	private void load() {
		try
		{
			// check if the file exists
			if ( !AppUtility.assetOrFileExists( this.context, this.saveFilePath ) ) return;
			String fileContent = AppUtility.readAssetText( this.context, this.saveFilePath );
			if (  fileContent != null && fileContent.length() > 0 ) {
				String fileJsonText = AppUtility.decrypt( this.saveKey, fileContent );
				// if the content can't be decoded, the saved file is deleted
				if ( fileJsonText == null || fileJsonText.length() <= 0 ) {
					// The unreadable file is removed, so the next save() writes a fresh one from
					// the defaults.
					AppUtility.deleteFileOrFolder( this.saveFilePath );
					return;
				}
				JSONObject object = new JSONObject( fileJsonText );

				// Each opt call falls back to the current field value, so keys absent from an
				// older file keep the defaults instead of failing the load.
				this.adFree = object.optBoolean("isAdFreePurchased", this.adFree );
				this.coinCount = object.optInt("availableCoinCount", this.coinCount );
				this.starCount = object.optInt("availableStarCount", this.starCount );
				this.lastAchievementTime = object.optLong("lastAchievementDateTime", this.lastAchievementTime );
				this.gamesPlayed = object.optInt("totalGamesPlayed", this.gamesPlayed );
				this.puzzlesMade = object.optInt("totalPuzzlesMade", this.puzzlesMade );
				this.puzzlesPurchased = object.optInt("totalPuzzlesPurchased", this.puzzlesPurchased );
				this.puzzlesDownloaded = object.optInt("totalPuzzlesDownloaded", this.puzzlesDownloaded );
				this.puzzlesFavorited = object.optInt("totalPuzzlesFavListed", this.puzzlesFavorited );
				this.coinsPurchased = object.optInt("totalCoinsPurchased", this.coinsPurchased );
				this.starsPurchased = object.optInt("totalStarsPurchased", this.starsPurchased );
				this.pieceCount = object.optInt("totalPieceCount", this.pieceCount );
				this.secondsPlayed = object.optLong("totalSecondsPlayed", this.secondsPlayed );
				this.lastPlayDate = object.optLong("lastGamePlayDate", this.lastPlayDate );
				this.transactionSequence = object.optLong("transactionSequenceId", this.transactionSequence );
				this.transactionSource = object.optString("transactionSourceId", this.transactionSource );
				// optJSONArray returns null for a missing key, which is why both arrays are
				// replaced with empty ones below.
				this.transactions = object.optJSONArray("progressTransactions");
				this.completedPackIds = object.optJSONArray("completedPackUUIDs");
				// The store is handed the whole saved object, not only the "completedPuzzles"
				// entry.
				this.puzzleStore = new CompletedPuzzleStore( object );
				if ( this.transactions == null ) this.transactions = new JSONArray();
				if ( this.completedPackIds == null ) this.completedPackIds = new JSONArray();
			}
		}catch ( Exception error ) {
			// error while loading the user progress
			AppUtility.logError( "UserPuzzleProgress", error.getMessage(), error );
		}
	}

	/**
	 * Runs only from the constructor. Once more than 25 recent plays have built up, all four
	 * recent counters restart at 0, e.g. 26 plays reset at the next launch while 25 are kept.
	 */
	private void resetRecentCounters() {

		try {
			int recentlyPlayedPuzzles = SettingManager.getInstance( this.context ).getInt("recentPuzzlesPlayed", 0 );
			if ( recentlyPlayedPuzzles > 25 ) {
				// recent counters cover at most the last 25 puzzle plays
				SettingManager.getInstance( this.context ).putValue("recentPuzzlesPlayed", "0" );
				SettingManager.getInstance( this.context ).putValue("recentNumberOfVideos", "0" );
				SettingManager.getInstance( this.context ).putValue("recentNumberOfBanners", "0" );
				SettingManager.getInstance( this.context ).putValue("recentNumberOfInterstitials", "0" );
			}
		}catch ( Exception error ) {
			AppUtility.logException( error );
		}
	}

	/**
	 * Only acts while no first install date is stored. With puzzle history it rebuilds
	 * gamesPlayed, pieceCount, secondsPlayed and lastPlayDate from the history and dates the
	 * install at the oldest completion; otherwise it uses the current time. The rebuilt fields are
	 * not saved here.
	 */
	private void initFirstInstallDate() {

		try {
			// when the first install date is not set yet, rebuild the totals from the completed puzzles
			long firstInstallTime = SettingManager.getInstance( this.context ).getLong("firstInstallDate", 0 );
			if ( firstInstallTime == 0 ) {
				if ( this.puzzleStore != null ) {
					if ( this.getCompletedPuzzleCount() > 0 ) {
						List list = this.getPuzzleList();
						// If the store returns no list, no install date is written, so the rebuild
						// is attempted again on the next construction.
						if ( list != null ) {
							this.pieceCount = 0;
							this.secondsPlayed = 0;
							long oldestTime = Long.MAX_VALUE;
							long mostRecentTime = Long.MIN_VALUE;
							this.gamesPlayed = list.size();
							Iterator iterator = list.iterator();
							while (iterator.hasNext()) {
								CompletedPuzzle p = (CompletedPuzzle) iterator.next();
								this.pieceCount += p.getPieceCount();
								this.secondsPlayed += p.getDuration();
								long time = p.getCompletedDateTime();
								oldestTime = Math.min( oldestTime, time );
								mostRecentTime = Math.max( mostRecentTime, time );
							}
							// The sentinels remain only when the list is empty, in which case no
							// date is written.
							if ( oldestTime != Long.MAX_VALUE ) SettingManager.getInstance( this.context ).putValue("firstInstallDate", String.valueOf( oldestTime ) );
							if ( mostRecentTime != Long.MIN_VALUE ) this.lastPlayDate = mostRecentTime;
						}
					} else {
						// set first install date for new users as well
						SettingManager.getInstance( this.context ).putValue("firstInstallDate", String.valueOf( (new Date()).getTime() ) );
					}
				} else {
					// set first install date for new users as well
					SettingManager.getInstance( this.context ).putValue("firstInstallDate", String.valueOf( (new Date()).getTime() ) );
				}
			}
		}catch ( Exception error ) {
			AppUtility.logException( error );
		}
	}

	/**
	 * The bundle is rebuilt for every event, so it reflects counters at the moment of logging;
	 * failures are logged and never reach the caller.
	 */
	private void logEvent( String eventName ) {
		try {
			Bundle bundle = this.buildAnalyticsBundle();
			AppUtility.logAnalyticsEvent( this.context, eventName, bundle );
		} catch ( Exception error ) {
			AppUtility.logException( error );
		}
	}

	// app usage analytics
	private void logUsageMilestone() {

		// Milestones fire only on an exact match, e.g. a usage counter of 15 logs
		// "USR_PROG_USAGE_15" while 16 logs nothing.
		int[] valueArray = new int[] { 1, 5, 10, 15, 20, 30, 50, 100, 200, 500 };
		int usageCount = SettingManager.getInstance( this.context ).getInt("appUsageCounter", 0 );
		this.logMilestone( usageCount, valueArray, "USR_PROG_USAGE_" );
		// Every milestone check is followed by the paid value check.
		this.logPaidValueMilestone();
	}

	// game play analytics
	private void logGameMilestone() {

		int[] valueArray = new int[] { 1, 5, 10, 15, 20, 30, 50, 100, 200, 500 };
		int numberOfGames = this.gamesPlayed;
		// Called after gamesPlayed is incremented, so the first counted play logs
		// "USR_PROG_GAME_1".
		this.logMilestone( numberOfGames, valueArray, "USR_PROG_GAME_" );
		this.logPaidValueMilestone();
	}

	/**
	 * Stops at the first matching threshold; a counter that skips past a threshold value never
	 * logs it.
	 */
	private void logMilestone( int counterValue, int[] valueArray, String milestonePrefix ) {
		try {
			for ( int value : valueArray ) {
				if ( counterValue == value ) {
					// log the milestone event
					this.logEvent( milestonePrefix + String.valueOf( counterValue ) );
					return;
				}
			}
		}catch ( Exception error ) {
			AppUtility.logException( error );
		}
	}

	/**
	 * Logs at most one event per call. The first call with a positive paid value only stores a
	 * baseline. After that, each rise of 100000 or more logs once: last 100000 and current 250000
	 * give a difference of 150000, so last steps to 200000; last 100000 and current 450000 jump
	 * straight to 450000.
	 */
	private void logPaidValueMilestone() {

		try {
			// log an event each time the paid value grows by 100000 micros
			long currentPaidValue = SettingManager.getInstance( this.context ).getLong("currentPaidEventValue", 0 );
			long lastUsedValue = SettingManager.getInstance( this.context ).getLong("lastUsedValueMicros", 0 );
			// With both values 0 the else branch sees a difference of 0 and does nothing.
			if ( currentPaidValue > 0 && lastUsedValue == 0 ) {
				// first incremental paid value notice
				SettingManager.getInstance( this.context ).putValue("lastUsedValueMicros", String.valueOf( currentPaidValue ) );
			} else {
				long difference = currentPaidValue - lastUsedValue;
				if ( difference >= 100000 ) {
					// step the last value by 100000 if close, otherwise jump to the current value
					if ( difference < 200000 ) {
						lastUsedValue += 100000;
					} else {
						lastUsedValue = currentPaidValue;
					}
					SettingManager.getInstance( this.context ).putValue("lastUsedValueMicros", String.valueOf( lastUsedValue ) );
					Bundle bundle = this.buildAnalyticsBundle();
					AppUtility.logAnalyticsEvent( this.context, "USR_PROG_VALUE_10", bundle );
				}
			}
		}catch ( Exception error ) {
			AppUtility.logException( error );
		}
	}

	// user engagement analytics
	private void logVideoMilestone() {

		int[] valueArray = new int[] { 1, 5, 10, 15, 20, 30, 50, 100, 200, 500 };
		int numberOfVideos = SettingManager.getInstance( this.context ).getInt("totalNumberOfVideos", 0 );
		this.logMilestone( numberOfVideos, valueArray, "USR_PROG_VIDEO_" );
		this.logPaidValueMilestone();
	}

	private void logCurrencyEvent( String eventName, String currencyType, int count ) {
		Bundle bundle = new Bundle();
		// Spends arrive as negative counts from some callers, but the logged value is always the
		// magnitude.
		int absoluteCount = Math.abs( count );
		bundle.putInt( "value", absoluteCount );
		bundle.putString( "virtual_currency_name", currencyType );
		AppUtility.logAnalyticsEvent( this.context, eventName, bundle );
	}

	private void logAchievementEvent( String eventName, String achievementTitle, long count ) {
		Bundle bundle = new Bundle();
		bundle.putLong( "value", count );
		bundle.putString( "source", achievementTitle );
		AppUtility.logAnalyticsEvent( this.context, eventName, bundle );
	}

	/**
	 * While the account is not ready nothing is queued and the sequence does not advance, so those
	 * changes reach the server only through the absolute balances sent by a later sync.
	 */
	private void queueTransaction( String key, Object valueObject ) {
		try {
			if ( this.session.isAccountReady() ) {
				JSONObject value = new JSONObject();
				value.put( key, valueObject );
				this.transactionSequence++;
				value.put( "seqId", this.transactionSequence );
				this.transactions.put( value );
			}
		}catch ( Exception error ) {
			AppUtility.logException( error );
		}
	}

	/* ======================= public methods ============================ */

	// the proportion of the number of banner and native ad clicks and impression counts.
	public double combinedCtr() {

		double value = 0;
		// Returns 0 until there are more than 2 games, more than 3 app uses, more than 1 day since
		// install and more than 100 combined impressions.
		if ( this.gamesPlayed > 2 ) {
			int totalUsage = SettingManager.getInstance( this.context ).getInt("appUsageCounter", 0 );
			long totalDays = this.daysSinceInstall();
			// wait for some usage and days since install
			if ( totalUsage > 3 && totalDays > 1 ) {
				int bannerImpressions = SettingManager.getInstance( this.context ).getInt("totalBannerImpressions", 0 );
				int bannerClicks = SettingManager.getInstance( this.context ).getInt("totalBannerOpens", 0 );
				int nativeImpressions = SettingManager.getInstance( this.context ).getInt("totalNativeImpressions", 0 );
				int nativeClicks = SettingManager.getInstance( this.context ).getInt("totalNativeOpens", 0 );
				int totalImpressions = bannerImpressions + nativeImpressions;
				int totalClicks = bannerClicks + nativeClicks;
				// make sure over 100 ads have been impressed
				if ( totalImpressions > 100 ) {
					// Click percentage truncated to two decimals: 7 clicks over 300 impressions
					// gives 2.3333, times 100 truncated to 233, then 2.33.
					value = (int) ( totalClicks * 100.0 / totalImpressions * 100 ) / 100.0;
				}
			}
		}

		return value;
	}

	public int getCoinCount() {
		return this.coinCount;
	}

	public int getStarCount() {
		return this.starCount;
	}

	/**
	 * Stricter gates than the combined rate: more than 5 games, more than 10 uses, more than 5
	 * days and more than 150 banner impressions, otherwise 0; the figure is truncated the same
	 * way.
	 */
	public double bannerCtr() {

		double value = 0;
		if ( this.gamesPlayed > 5 ) {
			int totalUsage = SettingManager.getInstance( this.context ).getInt("appUsageCounter", 0 );
			long totalDays = this.daysSinceInstall();
			// wait for some usage and days since install
			if ( totalUsage > 10 && totalDays > 5 ) {
				int impressions = SettingManager.getInstance( this.context ).getInt("totalBannerImpressions", 0 );
				int clicks = SettingManager.getInstance( this.context ).getInt("totalBannerOpens", 0 );
				// make sure over 150 ads have been impressed
				if ( impressions > 150 ) {
					value = (int) ( clicks * 100.0 / impressions * 100 ) / 100.0;
				}
			}
		}

		return value;
	}

	public List getPuzzlesSince( long time ) {
		List puzzles = new ArrayList();
		// Yields an empty list, not null, when there is no store.
		if ( this.puzzleStore != null ) puzzles = this.puzzleStore.getPuzzlesSince( time );
		return puzzles;
	}

	/**
	 * Any exception leaves the bundle holding the entries added before it rather than failing the
	 * caller. Computing the recent nominal value can also store it in settings as a side effect.
	 */
	public Bundle buildAnalyticsBundle() {

		Bundle bundle = new Bundle();
		try {
			boolean isLoggedIn = this.session.isAccountReady();
			Context context = this.context;
			int usageCount =  SettingManager.getInstance( context ).getInt("appUsageCounter", 0 );
			int numberOfVideos = SettingManager.getInstance( context ).getInt("totalNumberOfVideos", 0 );
			int numberOfBanners = SettingManager.getInstance( context ).getInt("totalNumberOfBanners", 0 );
			int numberOfBannerImpressions = SettingManager.getInstance( context ).getInt("totalBannerImpressions", 0 );
			int numberOfNativeImpressions = SettingManager.getInstance( context ).getInt("totalNativeImpressions", 0 );
			int numberOfBannerOpens = SettingManager.getInstance( context ).getInt("totalBannerOpens", 0 );
			int numberOfNativeOpens = SettingManager.getInstance( context ).getInt("totalNativeOpens", 0 );
			SettingManager.getInstance( context ).getInt("totalNumberOfInterstitials", 0 );
			int userConsent =  ConsentManager2.getOrCreate( context ).getPersonalizedAdsState( context );
			long currentPaidValue = SettingManager.getInstance( context ).getLong("currentPaidEventValue", 0 );

			bundle.putInt("appUsage", usageCount );
			bundle.putBoolean("loggedIn", isLoggedIn);
			bundle.putBoolean("adFree", this.adFree);
			bundle.putInt("consent", userConsent );
			bundle.putInt("coins", this.coinCount );
			bundle.putInt("stars", this.starCount );
			bundle.putInt("gameCount", this.gamesPlayed );
			bundle.putInt("purchasedPacks", this.puzzlesPurchased );
			bundle.putInt("downloadPacks", this.puzzlesDownloaded );
			bundle.putInt("purchasedCoins", this.coinsPurchased );
			bundle.putLong("daysSinceFirst", this.daysSinceInstall() );
			bundle.putDouble("valueTN", this.totalNominalValue() );
			bundle.putDouble("valueRN", this.recentNominalValue() );
			bundle.putInt("videos", numberOfVideos );
			bundle.putInt("banners", numberOfBanners );
			bundle.putInt("bannerImps", numberOfBannerImpressions );
			bundle.putInt("nativeImps", numberOfNativeImpressions );
			bundle.putInt("bannerOpn", numberOfBannerOpens );
			bundle.putInt("nativeOpn", numberOfNativeOpens );
			bundle.putDouble("bannerCTR", this.bannerCtr() );
			bundle.putDouble("nativeCTR", this.nativeCtr() );
			// current paid value
			bundle.putLong("crValue", currentPaidValue );
		}catch ( Exception error ) {
			AppUtility.logException( error );
		}

		return bundle;
	}

	public long getLastAchievementTime() {
		return this.lastAchievementTime;
	}

	/**
	 * Same gates and truncation as bannerCtr(), applied to native impressions and opens.
	 */
	public double nativeCtr() {

		double value = 0;
		if ( this.gamesPlayed > 5 ) {
			int totalUsage = SettingManager.getInstance( this.context ).getInt("appUsageCounter", 0 );
			long totalDays = this.daysSinceInstall();
			// wait for some usage and days since install
			if ( totalUsage > 10 && totalDays > 5 ) {
				int impressions = SettingManager.getInstance( this.context ).getInt("totalNativeImpressions", 0 );
				int clicks = SettingManager.getInstance( this.context ).getInt("totalNativeOpens", 0 );
				// make sure over 150 ads have been impressed
				if ( impressions > 150 ) {
					value = (int) ( clicks * 100.0 / impressions * 100 ) / 100.0;
				}
			}
		}

		return value;
	}

	public int getCompletedPuzzleCount() {
		if ( this.puzzleStore != null ) return this.puzzleStore.getHistoryCount();
		return 0;
	}

	/**
	 * Returns null when there is no store; otherwise whatever the store holds for that id.
	 */
	public PuzzleProgress getPuzzleRecord( String uuidValue ) {
		if ( this.puzzleStore != null ) {
			return this.puzzleStore.getHistory( uuidValue );
		}
		return null;
	}

	/**
	 * Returns null, not an empty list, when there is no store; callers must check for null.
	 */
	public List filterCompletedPuzzles( List puzzles) {

		if ( this.puzzleStore != null ) {
			return this.puzzleStore.findPuzzlesByUuid( puzzles );
		}
		return null;
	}

	/**
	 * Comma-separated line whose first three fields (ad-free flag, coins, stars) are unlabelled;
	 * the rest carry short tags. Like the analytics bundle, it may store a fresh recent nominal
	 * value as a side effect.
	 */
	public String toSummaryString() {

		int numberOfVideos = SettingManager.getInstance( this.context ).getInt("totalNumberOfVideos", 0 );
		int numberOfBanners = SettingManager.getInstance( this.context ).getInt("totalNumberOfBanners", 0 );
		int numberOfBannerImpressions = SettingManager.getInstance( this.context ).getInt("totalBannerImpressions", 0 );
		int numberOfNativeImpressions = SettingManager.getInstance( this.context ).getInt("totalNativeImpressions", 0 );
		int numberOfBannerOpens = SettingManager.getInstance( this.context ).getInt("totalBannerOpens", 0 );
		int numberOfNativeOpens = SettingManager.getInstance( this.context ).getInt("totalNativeOpens", 0 );
		int numberOfInterstitials = SettingManager.getInstance( this.context ).getInt("totalNumberOfInterstitials", 0 );
		int userConsent =  ConsentManager2.getOrCreate( this.context ).getPersonalizedAdsState( this.context );
		long currentPaidValue = SettingManager.getInstance( this.context ).getLong("currentPaidEventValue", 0 );

		String value = "";
		value += this.adFree;
		value += ", " + this.coinCount;
		value += ", " + this.starCount;
		value += ", " + "gp" + this.gamesPlayed;
		value += ", " + "op" + this.puzzlesMade;
		value += ", " + "pp" + this.puzzlesPurchased;
		value += ", " + "dp" + this.puzzlesDownloaded;
		value += ", " + "fp" + this.puzzlesFavorited;
		value += ", " + "cp" + this.coinsPurchased;

		value += ", " + "tp" + this.pieceCount;
		value += ", " + "tt" + this.secondsPlayed;
		value += ", " + "at" + this.lastAchievementTime;
		value += ", " + "d" + this.daysSinceInstall();

		value += ", " + "tv" + this.totalNominalValue();
		value += ", " + "rv" + this.recentNominalValue();
		value += ", " + "co" + userConsent;
		value += ", " + "vi" + numberOfVideos;
		value += ", " + "bi" + numberOfBanners;
		value += ", " + "bim" + numberOfBannerImpressions;
		value += ", " + "bo" + numberOfBannerOpens;
		value += ", " + "nim" + numberOfNativeImpressions;
		value += ", " + "no" + numberOfNativeOpens;
		value += ", " + "bctr" + this.bannerCtr();
		value += ", " + "nctr" + this.nativeCtr();
		value += ", " + "ii" + numberOfInterstitials;
		value += ", " + "cv" + currentPaidValue;

		return value;
	}

	public boolean isAdImpressed() {
		return this.adImpressed;
	}

	/**
	 * The count-only record methods save locally but neither queue a transaction nor sync; the
	 * counters reach the server only in the extras of the next sync.
	 */
	public void recordDownload() {
		this.puzzlesDownloaded++;
		this.save();
	}

	public void recordFavorite() {
		this.puzzlesFavorited++;
		this.save();
	}

	public void recordOwnPuzzle() {
		this.puzzlesMade++;
		this.save();
	}

	public void recordPurchase() {
		this.puzzlesPurchased++;
		this.save();
	}

	public boolean isAdFree() {
		return this.adFree;
	}

	/**
	 * Compares case-insensitively. A null argument with a non-empty list throws inside the try and
	 * yields false.
	 */
	public boolean hasCompletedPack( String uuidValue ) {

		boolean exists = false;
		try {
			if ( this.completedPackIds != null ) {
				for (int index = 0; index < completedPackIds.length(); index++) {
					String id = completedPackIds.getString( index );
					if (uuidValue.equalsIgnoreCase(id)) {
						exists = true;
						break;
					}
				}
			}
		}catch ( Exception error ) {
			AppUtility.logException( error );
		}

		return exists;
	}

	/**
	 * Duplicates are not filtered and nothing is saved here; the id reaches disk only on the next
	 * save().
	 */
	public void addCompletedPack( String uuidValue ) {
		if ( this.completedPackIds != null ) {
			this.completedPackIds.put( uuidValue );
		}
	}

	/**
	 * Only asks the server to delete the account data and reports the outcome; local fields and
	 * the save file are left as they are. The callback receives TRUE only for a response whose
	 * "success" is true, and FALSE on every other path, including no ready account.
	 */
	public void removeAllUserData( ValueCallback callback ) {

		try {
			if ( this.session.isAccountReady() ) {
				RemoteHttpMethods.removeAllUserData( this.session.getAccount().getToken(), new RemoteHttpMethods.JsonObjectCallback() {

					@Override
					public void onSuccess( JSONObject response ) {
						if ( response != null && response.has("success") ) {
							if ( response.optBoolean("success", false) ) {
								if ( callback != null ) callback.onValue( Boolean.TRUE );
							} else {
								if ( callback != null ) callback.onValue( Boolean.FALSE );
							}
						} else {
							if ( callback != null ) callback.onValue( Boolean.FALSE );
						}
					}

					@Override
					public void onError( Exception exception ) {
						if ( callback != null ) callback.onValue( Boolean.FALSE );
					}
				});
			} else {
				if ( callback != null ) callback.onValue( Boolean.FALSE );
			}
		} catch ( Exception error ) {
			if ( callback != null ) callback.onValue( Boolean.FALSE );
			AppUtility.logError( "UserPuzzleProgress", error.getMessage(), error );
		}
	}

	/**
	 * Encrypts the full JSON with the save key and overwrites the file; returns false if building,
	 * encrypting or writing throws.
	 */
	public boolean save() {

		boolean success = false;
		try {
			JSONObject object = this.toJson();
			if ( object != null ) {
				String jsonText = object.toString();
				jsonText = AppUtility.encrypt( this.saveKey, jsonText );
				AppUtility.writeTextFile( this.saveFilePath, jsonText );
				success = true;
			}

		}catch ( Exception error ) {
			AppUtility.logError( "UserPuzzleProgress", error.getMessage(), error );
		}

		return success;
	}

	public boolean grantAchievementCoins( int grantedCoins, String achievementTitle, long achievementTimeValue ) {

		boolean success = false;
		// The achievement time must be strictly newer than the last one, so repeating a grant with
		// the same time returns false and adds nothing.
		if ( grantedCoins > 0 && achievementTimeValue > this.lastAchievementTime ) {
			success = true;
			this.lastAchievementTime = achievementTimeValue;
			this.coinCount += grantedCoins;
			// Two transactions are queued, one for the coins and one for the new achievement time,
			// each with its own sequence id.
			this.queueTransaction("coinCount", grantedCoins );
			this.queueTransaction("lastAchievement", achievementTimeValue );
			this.save();
			this.syncToServer( null );
			// bonus coin count
			this.logCurrencyEvent("earn_virtual_currency", "coin", grantedCoins );
			this.logAchievementEvent("unlock_achievement", achievementTitle, achievementTimeValue );
		}

		return success;
	}

	/**
	 * Clears balances, the transaction queue, completed packs and the puzzle history and saves.
	 * Play counters such as gamesPlayed and pieceCount are kept. No sync is made here, so nothing
	 * is sent to the server.
	 */
	public void reset() {
		this.adFree = false;
		this.coinCount = 0;
		this.starCount = 0;
		this.lastAchievementTime = 0;
		// reset the transactions
		this.transactionSequence = 0;
		// A new source id marks the restarted transaction sequence, which begins again at 1.
		this.transactionSource = UUID.randomUUID().toString();
		this.transactions = new JSONArray();
		this.completedPackIds = new JSONArray();
		this.puzzleStore.clear();
		this.save();
	}

	public void recordPuzzlePlayed( int coinBonus, int starBonus, int pieceCount, long duration ) {
		// A play with no coin bonus or zero duration is ignored entirely, counters included.
		if ( coinBonus > 0 && duration > 0 ) {
			// add the bonuses
			this.coinCount += coinBonus;
			// Stars are added as given but queued and logged only when positive.
			this.starCount += starBonus;

			this.gamesPlayed++;
			this.pieceCount += pieceCount;
			this.secondsPlayed += duration;
			this.lastPlayDate = ( new Date() ).getTime();
			// increase the recent puzzle plays counter
			int puzzleCount = SettingManager.getInstance( this.context ).getInt("recentPuzzlesPlayed", 0 );
			// Feeds the recent window that resetRecentCounters() trims and recentNominalValue()
			// divides by.
			SettingManager.getInstance( this.context ).putValue("recentPuzzlesPlayed", String.valueOf( puzzleCount + 1 ) );
			if ( coinBonus > 0 ) this.queueTransaction("coinCount", coinBonus );
			if ( starBonus > 0 ) this.queueTransaction("starCount", starBonus );
			// Saving before the sync keeps the queued transactions on disk if the request fails.
			this.save();
			this.syncToServer( null );
			if ( starBonus > 0 ) this.logCurrencyEvent("earn_virtual_currency", "star", starBonus );
			if ( coinBonus > 0 ) this.logCurrencyEvent("earn_virtual_currency", "coin", coinBonus );
			// game play milestones
			this.logGameMilestone();
		}
	}

	public void addCoins( int coinBonus ) {
		if ( coinBonus > 0 ) {
			this.coinCount += coinBonus;
			this.queueTransaction("coinCount", coinBonus);
			this.save();
			this.syncToServer( null );
			this.logCurrencyEvent("earn_virtual_currency", "coin", coinBonus);
		}
	}

	/**
	 * The ad-free flag is overwritten with the argument, so false clears an earlier purchase, but
	 * only when coins are also granted; false is logged as a spend.
	 */
	public void addCoinsAndAdFree( int coinBonus, boolean adFreePurchased ) {
		if ( coinBonus > 0 ) {
			this.coinCount += coinBonus;
			this.adFree = adFreePurchased;
			this.queueTransaction("coinCount", coinBonus);
			this.queueTransaction("adFree", adFreePurchased);
			this.save();
			this.syncToServer( null );
			this.logCurrencyEvent("earn_virtual_currency", "coin", coinBonus);
			if (adFreePurchased) {
				this.logCurrencyEvent("earn_virtual_currency", "adFree", 1);
			} else {
				this.logCurrencyEvent("spend_virtual_currency", "adFree", 1);
			}
		}
	}

	// send all data to server and apply the server's response
	public void syncToServer( ValueCallback callback ) {

		// Sends absolute balances, the queued transactions, the store's pending puzzles and its
		// latest timestamp, plus lifetime stats and ad figures under "extras". Without a ready
		// account the callback gets FALSE and nothing is sent.
		try {
			if ( this.session.isAccountReady() ) {
				int numberOfVideos = SettingManager.getInstance( this.context ).getInt("totalNumberOfVideos", 0 );
				int numberOfBanners = SettingManager.getInstance( this.context ).getInt("totalNumberOfBanners", 0 );
				int numberOfBannerImpressions = SettingManager.getInstance( this.context ).getInt("totalBannerImpressions", 0 );
				int numberOfNativeImpressions = SettingManager.getInstance( this.context ).getInt("totalNativeImpressions", 0 );
				int numberOfBannerOpens = SettingManager.getInstance( this.context ).getInt("totalBannerOpens", 0 );
				int numberOfNativeOpens = SettingManager.getInstance( this.context ).getInt("totalNativeOpens", 0 );
				int numberOfInterstitials = SettingManager.getInstance( this.context ).getInt("totalNumberOfInterstitials", 0 );
				int userConsent =  ConsentManager2.getOrCreate( this.context ).getPersonalizedAdsState( this.context );
				long currentPaidValue = SettingManager.getInstance( this.context ).getLong("currentPaidEventValue", 0 );

				JSONObject object = new JSONObject();
				object.put("adFree", this.adFree );
				object.put("coinCount", this.coinCount );
				object.put("starCount", this.starCount );
				object.put("lastAchievement", this.lastAchievementTime );
				object.put("trSourceId", this.transactionSource );
				object.put("transactions", this.transactions );
				object.put("completedPuzzles", this.puzzleStore.getPendingPuzzles() );
				object.put("lastServerTime", this.puzzleStore.getLatestTimestamp() );
				// user stats
				JSONObject extraObject = new JSONObject();
				extraObject.put("ttlPlyCnt", this.gamesPlayed );
				extraObject.put("ownPuzzles", this.puzzlesMade );
				extraObject.put("purchaseCnt", this.puzzlesPurchased );
				extraObject.put("downloadCnt", this.puzzlesDownloaded );
				extraObject.put("favCnt", this.puzzlesFavorited );
				extraObject.put("ttlCoinPu", this.coinsPurchased );
				extraObject.put("ttlStarPu", this.starsPurchased );
				extraObject.put("playTime", this.secondsPlayed );
				extraObject.put("pieceCount", this.pieceCount );
				extraObject.put("lastPlDate", this.lastPlayDate );
				extraObject.put("age", this.daysSinceInstall() );
				extraObject.put("TNVal", this.totalNominalValue() );
				extraObject.put("RNVal", this.recentNominalValue() );
				extraObject.put("consent", userConsent );
				// advertisement and value payload
				extraObject.put("video", numberOfVideos );
				extraObject.put("banner", numberOfBanners );
				extraObject.put("bannerImps", numberOfBannerImpressions );
				extraObject.put("nativeImps", numberOfNativeImpressions );
				extraObject.put("bannerOpn", numberOfBannerOpens );
				extraObject.put("nativeOpn", numberOfNativeOpens );
				extraObject.put("bannerCTR", this.bannerCtr() );
				extraObject.put("nativeCTR", this.nativeCtr() );
				extraObject.put("inters", numberOfInterstitials );
				extraObject.put("crValue", currentPaidValue );

				object.put("extras", extraObject );
				// The response is handled in the callback, which writes the outer fields directly;
				// callers passing null only fire and forget.
				RemoteHttpMethods.syncUserProgressData( this.session.getAccount().getToken(), object.toString(), new RemoteHttpMethods.JsonObjectCallback() {

					@Override
					public void onSuccess(JSONObject response) {
						try {
							// A response missing any of the three balance keys changes nothing and
							// keeps the queue for the next sync.
							if ( response != null && response.has("adFree") && response.has("coinCount") && response.has("starCount") ) {
								// Server values replace local ones, so local changes made before
								// the request count only through the transactions it received.
								adFree = response.optBoolean("adFree", adFree);
								coinCount = response.optInt("coinCount", coinCount);
								starCount = response.optInt("starCount", starCount);
								lastAchievementTime = response.optLong("lastAchievement", lastAchievementTime);

								// clear the transactions after they have been sent to server
								transactions = new JSONArray();

								// The store merges puzzle data from the same response before the
								// final save.
								puzzleStore.mergeFromJson(response);
								save();

								if (callback != null) callback.onValue(Boolean.TRUE);
							} else {
								if ( callback != null ) callback.onValue( Boolean.FALSE );
							}
						} catch ( Exception error ) {
							if ( callback != null ) callback.onValue( Boolean.FALSE );
							AppUtility.logError( "UserPuzzleProgress", error.getMessage(), error );
						}
					}

					@Override
					public void onError( Exception exception ) {
						if ( callback != null ) callback.onValue( Boolean.FALSE );
					}
				});
			} else {
				if ( callback != null ) callback.onValue( Boolean.FALSE );
			}
		} catch ( Exception error ) {
			if ( callback != null ) callback.onValue( Boolean.FALSE );
			AppUtility.logError( "UserPuzzleProgress", error.getMessage(), error );
		}
	}

	/**
	 * The key must be non-empty and pieces and the date positive, otherwise the result is dropped;
	 * nothing is saved here.
	 */
	public void recordPuzzleSolution( String key, int pieces, int duration, String puzzleId, int coins, boolean special, long solutionDate ) {

		// key must be non-empty, pieces and the solution date have to be positive
		if ( this.puzzleStore != null && pieces > 0 && solutionDate > 0 && key != null && key.length() > 0 ) {
			this.puzzleStore.addResult( key, pieces, duration, puzzleId, coins, special, solutionDate );
		}
	}

	// banner opened
	public void recordBannerOpen() {
		// Each ad recorder sets the impression flag, bumps its counters in settings and then runs
		// the paid value check.
		this.adImpressed = true;
		int index = SettingManager.getInstance( this.context ).getInt("totalBannerOpens", 0);
		index += 1;
		SettingManager.getInstance( this.context ).putValue("totalBannerOpens", String.valueOf( index ) );
		this.logPaidValueMilestone();
	}

	// banner impression
	public void recordBannerImpression() {
		// One banner impression updates three counters: the lifetime and recent counts weighed at
		// 1/25 in the nominal values, and the impression total used for click rates.
		this.adImpressed = true;
		int index = SettingManager.getInstance( this.context ).getInt("totalNumberOfBanners", 0);
		index += 1;
		SettingManager.getInstance( this.context ).putValue("totalNumberOfBanners", String.valueOf( index ) );

		int recentNumberOfBanners = SettingManager.getInstance( this.context ).getInt("recentNumberOfBanners", 0);
		recentNumberOfBanners += 1;
		SettingManager.getInstance( this.context ).putValue("recentNumberOfBanners", String.valueOf( recentNumberOfBanners ) );

		// extra Banner impression
		int totalBannerImpressions = SettingManager.getInstance( this.context ).getInt("totalBannerImpressions", 0);
		totalBannerImpressions += 1;
		SettingManager.getInstance( this.context ).putValue("totalBannerImpressions", String.valueOf( totalBannerImpressions ) );
		this.logPaidValueMilestone();
	}

	// interstitial shown
	public void recordInterstitial() {
		this.adImpressed = true;
		int index = SettingManager.getInstance( this.context ).getInt("totalNumberOfInterstitials", 0);
		index += 1;
		SettingManager.getInstance( this.context ).putValue("totalNumberOfInterstitials", String.valueOf( index ) );

		int recentIndex = SettingManager.getInstance( this.context ).getInt("recentNumberOfInterstitials", 0);
		recentIndex += 1;
		SettingManager.getInstance( this.context ).putValue("recentNumberOfInterstitials", String.valueOf( recentIndex ) );
		this.logPaidValueMilestone();
	}

	// native ad opened
	public void recordNativeOpen() {
		this.adImpressed = true;
		int index = SettingManager.getInstance( this.context ).getInt("totalNativeOpens", 0);
		index += 1;
		SettingManager.getInstance( this.context ).putValue("totalNativeOpens", String.valueOf( index ) );
		this.logPaidValueMilestone();
	}

	// native impression
	public void recordNativeImpression() {
		this.adImpressed = true;
		// Native impressions add to the same banner counters used by the nominal values and the
		// "banners" figures, besides their own impression total used by nativeCtr().
		int index = SettingManager.getInstance( this.context ).getInt("totalNumberOfBanners", 0);
		index += 1;
		SettingManager.getInstance( this.context ).putValue("totalNumberOfBanners", String.valueOf( index ) );

		int recentNumberOfBanners = SettingManager.getInstance( this.context ).getInt("recentNumberOfBanners", 0);
		recentNumberOfBanners += 1;
		SettingManager.getInstance( this.context ).putValue("recentNumberOfBanners", String.valueOf( recentNumberOfBanners ) );

		// extra native impressions
		int totalNativeImpressions = SettingManager.getInstance( this.context ).getInt("totalNativeImpressions", 0);
		totalNativeImpressions += 1;
		SettingManager.getInstance( this.context ).putValue("totalNativeImpressions", String.valueOf( totalNativeImpressions ) );
		this.logPaidValueMilestone();
	}

	/**
	 * Sets only the flag; no counter or analytics event is touched.
	 */
	public void markAdImpression() {
		this.adImpressed = true;
	}

	public void recordVideoWatched() {
		this.adImpressed = true;
		int index = SettingManager.getInstance( this.context ).getInt("totalNumberOfVideos", 0);
		index += 1;
		SettingManager.getInstance( this.context ).putValue("totalNumberOfVideos", String.valueOf( index ) );

		// increase recent counters for video watching
		int recentIndex = SettingManager.getInstance( this.context ).getInt("recentNumberOfVideos", 0);
		recentIndex += 1;
		SettingManager.getInstance( this.context ).putValue("recentNumberOfVideos", String.valueOf( recentIndex ) );
		// The video milestone check also runs the paid value check.
		this.logVideoMilestone();
	}

	/**
	 * Adds only to the lifetime purchased total; the spendable balance is not changed here.
	 */
	public void addPurchasedCoins( int coins ) {
		if ( coins > 0 ) {
			this.coinsPurchased += coins;
			this.save();
		}
	}

	public void spendCoins( int coins ) {
		if ( coins > 0 ) {
			// The balance is clamped at 0 but the full spend is queued and logged, e.g. a balance
			// of 30 minus 50 ends at 0 with a transaction of -50.
			this.coinCount -= coins;
			if ( this.coinCount < 0 ) this.coinCount = 0;
			this.queueTransaction("coinCount", coins * -1 );
			this.save();
			this.syncToServer( null );
			this.logCurrencyEvent("spend_virtual_currency", "coin", coins);
		}
	}

	/**
	 * Returns null when there is no store, unlike getPuzzlesSince(), which returns an empty list.
	 */
	public List getPuzzleList() {
		if ( this.puzzleStore != null ) return this.puzzleStore.getAllPuzzles();
		return null;
	}

}
