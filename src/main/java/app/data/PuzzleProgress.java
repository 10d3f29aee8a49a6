/*
 * Aggregates every recorded completion of one puzzle: running totals of coins, stars and duration
 * alongside the CompletedPuzzle entries behind them. A record starts from one completion, from raw
 * values or from saved JSON, and grows through addRecord or addHistoryItem, both of which ignore
 * entries for another puzzle uuid. It round-trips through toJson using the keys the JSON
 * constructor reads. The day-window queries compare completion timestamps with the current clock.
 */
package app.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtility;

public class PuzzleProgress
{
	/**
	 * Every comparison against this uuid ignores case.
	 */
	private String puzzleUuid = "";
	private int totalCoins = 0;
	private int totalStars = 0;
	private long totalDuration = 0;
	/**
	 * Holds CompletedPuzzle objects; getHistory returns this list itself.
	 */
	private List historyItems = new ArrayList();
	private long timestamp = 0; // not currently used

	public PuzzleProgress(CompletedPuzzle data)
	{
		// init with first data obj
		this.puzzleUuid = data.getPuzzleUuid();
		this.totalCoins = data.getCoins();
		this.totalStars = data.getStars();
		this.totalDuration = data.getDuration();
		this.historyItems.add(data);
	}

	/**
	 * The puzzle uuid must match first, so an entry for another puzzle never counts as present;
	 * completion times are compared exactly in milliseconds.
	 */
	private boolean containsEntry(CompletedPuzzle historyItem)
	{
		// entries match on completed date and metadata (arrangement) combination

		if(this.puzzleUuid.equalsIgnoreCase(historyItem.getPuzzleUuid()))
		{
			for(CompletedPuzzle item : (List<CompletedPuzzle>) this.getHistory())
			{
				if(item.getCompletedDateTime() == historyItem.getCompletedDateTime() && item.getMetadata().equalsIgnoreCase(historyItem.getMetadata()))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Stamps the single history entry with the current time.
	 */
	public PuzzleProgress(String puzzleId, int coins, int stars, String metadata, int totalPieces, boolean hasRotatedPieces, long duration)
	{
		this.puzzleUuid = puzzleId;
		this.totalCoins = coins;
		this.totalStars = stars;
		this.totalDuration = duration;
		this.historyItems.add(new CompletedPuzzle(puzzleId, coins, stars, metadata, totalPieces, hasRotatedPieces, duration, (new Date()).getTime()));
	}

	/**
	 * Totals come from the stored keys rather than being recomputed from historyItems; entries
	 * that are not JSON objects are skipped, and an exception keeps the fields read so far.
	 */
	public PuzzleProgress(JSONObject data)
	{
		if(data != null)
		{
			try
			{
				this.puzzleUuid = data.optString("puzzleUuid", this.puzzleUuid);
				this.totalCoins = data.optInt("totalCoins", this.totalCoins);
				this.totalStars = data.optInt("totalStars", this.totalStars);
				this.totalDuration = data.optLong("totalDuration", this.totalDuration);

				if(data.has("historyItems"))
				{
					JSONArray list = data.optJSONArray("historyItems");

					if(list != null && list.length() > 0)
					{
						for(int i = 0; i < list.length(); i++)
						{
							if(list.get(i) instanceof JSONObject)
							{
								CompletedPuzzle item = new CompletedPuzzle(list.getJSONObject(i));

								this.historyItems.add(item);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				AppUtility.logException(e);
			}
		}
	}

	/**
	 * No duplicate check is made, as each new entry is stamped with the current time; a different
	 * puzzleId is ignored.
	 */
	public void addRecord(String puzzleId, int coins, int stars, String metadata, int totalPieces, boolean hasRotatedPieces, long duration)
	{
		if(this.puzzleUuid.equalsIgnoreCase(puzzleId))
		{
			this.totalCoins += coins;
			this.totalStars += stars;
			this.totalDuration += duration;
			this.historyItems.add(new CompletedPuzzle(puzzleId, coins, stars, metadata, totalPieces, hasRotatedPieces, duration, (new Date()).getTime()));
		}
	}

	/**
	 * Adding a completion already present with the same time and metadata leaves totals and
	 * history unchanged.
	 */
	public void addHistoryItem(CompletedPuzzle item)
	{
		// only add items for this puzzle that are not already recorded
		if(this.puzzleUuid.equalsIgnoreCase(item.getPuzzleUuid()) && !this.containsEntry(item))
		{
			this.totalCoins += item.getCoins();
			this.totalStars += item.getStars();
			this.totalDuration += item.getDuration();
			this.historyItems.add(item);
		}
	}

	public List getHistory()
	{
		return this.historyItems;
	}

	public JSONObject toJson()
	{
		JSONObject data = new JSONObject();

		try
		{
			data.put("puzzleUuid", this.puzzleUuid);
			data.put("totalCoins", this.totalCoins);
			data.put("totalStars", this.totalStars);
			data.put("totalDuration", this.totalDuration);

			// convert history items data objects into list
			JSONArray dataList = new JSONArray();

			for(CompletedPuzzle item : (List<CompletedPuzzle>) this.getHistory())
			{
				JSONObject entry = item.toJson();

				if(entry != null)
				{
					dataList.put(entry);
				}
			}

			data.put("historyItems", dataList);
		}
		catch(Exception e)
		{
			AppUtility.logException(e);
		}

		return data;
	}

	public int getTotalCoins()
	{
		return this.totalCoins;
	}

	public int getTotalStars()
	{
		return this.totalStars;
	}

	public String getPuzzleUuid()
	{
		return this.puzzleUuid;
	}

	/**
	 * True when any completion is strictly before the cutoff; for numDays 7 the span is 7 *
	 * 86,400,000 = 604,800,000 ms before now.
	 */
	public boolean hasHistoryOlderThanDays(int numDays)
	{
		if(this.getHistory() != null)
		{
			long today = (new Date()).getTime();
			long timeSpan = numDays * 24 * 60 * 60 * 1000L;
			long targetTime = today - timeSpan;

			for(CompletedPuzzle item : (List<CompletedPuzzle>) this.getHistory())
			{
				if(item.getCompletedDateTime() < targetTime)
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Uses the same cutoff but looks for a completion strictly after it, so an empty history gives
	 * false here and in hasHistoryOlderThanDays.
	 */
	public boolean hasHistoryWithinDays(int numDays)
	{
		if(this.getHistory() != null)
		{
			long today = (new Date()).getTime();
			long timeSpan = numDays * 24 * 60 * 60 * 1000L;
			long targetTime = today - timeSpan;

			for(CompletedPuzzle item : (List<CompletedPuzzle>) this.getHistory())
			{
				if(item.getCompletedDateTime() > targetTime)
				{
					return true;
				}
			}
		}

		return false;
	}
}
