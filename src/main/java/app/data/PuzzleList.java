/*
 * Keeps the app's in-memory list of puzzle sections. The list is built at construction from a
 * debug asset, an encrypted cache file or a bundled default list, and refreshed later from a
 * remote service. The constructor calls loadPuzzleList, which takes the JSON chosen by loadList
 * and turns each section visible for the usage count into a PuzzleCategory. loadList picks the
 * debug list, else the cache merged with the bundled list by mergeUpdatedList, else
 * loadDefaultList. checkForUpdates sends lastUpdateTime to fetchUpdates, which groups returned
 * items by section and reports back through LoadCallback; new items go into matching sections and
 * saveCurrentList rewrites the cache. The sections list, base URLs, version and lastUpdateTime are
 * state shared by all of these paths.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.RemoteHttpMethods;
import app.util.AppUtility;
import app.util.SettingManager;

public class PuzzleList
{   
	/**
	 * Set in the constructor to PuzzleList.data under the puzzle list data directory; every read
	 * and write of the cached list goes through this path, so it must be set before loadPuzzleList
	 * runs.
	 */
	private String cacheFilePath = "";
	/**
	 * Bundled list read with decryption by both loadDefaultList and mergeUpdatedList; its
	 * "version" decides whether a cached list is rebuilt.
	 */
	private String defaultListPath = "assets/lists/DefaultPuzzleList.json";
	/**
	 * Read without decryption, and only when AppUtility.isDebugDevice is true.
	 */
	private String debugListPath = "assets/lists/DebugPuzzleList.json";
	private Context context;
	/**
	 * version comes from the loaded list and is written back unchanged by buildListJson;
	 * usageCount is the "appUsageCounter" setting captured once in the constructor and decides
	 * which sections loadPuzzleList keeps.
	 */
	private int version = 0, usageCount;
	/**
	 * lastUpdateTime is the marker sent to the server when asking for section items; lastFetchTime
	 * is when the object was built or last checked for updates, in epoch milliseconds.
	 */
	private long lastUpdateTime = 0, lastFetchTime = 0;
	/**
	 * Fallback base URLs, kept until a loaded list or a server response replaces them.
	 */
	private String apiBaseUrl = "https://api.jigsaw-app.example/";
	private String imageBaseUrl = "https://images.jigsaw-app.example/";
	/**
	 * Holds PuzzleCategory objects sorted by their adjusted index; getSections hands out this same
	 * list.
	 */
	private ArrayList sections = new ArrayList();

	/**
	 * Receives the outcome of checkForUpdates: isUpdated is true only when fetchUpdates grouped
	 * items by section, serverTime is -1 after an error, and updateObjectKeys is null except on an
	 * update, where it maps each section uuid that accepted an item to "UPDATED".
	 */
	public interface UpdateCallback
	{
		void onResult(boolean isUpdated, long serverTime, HashMap updateObjectKeys);
	}

	/**
	 * Internal result channel from fetchUpdates to checkForUpdates; onUpdate carries a map from
	 * section id to an ArrayList of StoreItem.
	 */
	private interface LoadCallback
	{
		void onUpdate(HashMap sectionArray, long lastUpdateTime, String apiUrl, String imageUrl, long serverTime);
		void onNoUpdate(String apiUrl, String imageUrl, long serverTime);
		void onError(Exception e);
	}

	/**
	 * Order matters: usageCount must be read before loadPuzzleList because it filters sections,
	 * and cacheFilePath must be built before loadPuzzleList reads or rewrites the cache.
	 */
	public PuzzleList(Context context)
	{
		this.context = context;
		this.lastFetchTime = (new Date()).getTime();
		this.usageCount = SettingManager.getInstance(this.context).getInt("appUsageCounter", 0);
		this.cacheFilePath = AppUtility.getPuzzleListDataDir(this.context) + "/PuzzleList.data";
		loadPuzzleList();
	}

	/**
	 * Completes asynchronously through RemoteHttpMethods; callback may be null, in which case only
	 * the in-memory list and the cache are updated.
	 */
	public void checkForUpdates(final UpdateCallback callback)
	{
		this.lastFetchTime = (new Date()).getTime();
		// Passes the current lastUpdateTime, which fetchUpdates also uses as the starting point
		// when choosing the final update time.
		fetchUpdates(getLastUpdateTime(), new LoadCallback()
		{
			@Override
			public void onNoUpdate(String apiUrl, String imageUrl, long serverTime)
			{
                // update base urls if required and save
                if(apiUrl != null && imageUrl != null && (!PuzzleList.this.apiBaseUrl.equalsIgnoreCase(apiUrl) || !PuzzleList.this.imageBaseUrl.equalsIgnoreCase(imageUrl)))
                {
                    // Each URL is adopted only when longer than 10 characters, so an empty or very
                    // short value leaves the stored one; for example apiUrl "" keeps the old
                    // apiBaseUrl while a valid new imageUrl is still taken. The differ check
                    // ignores case, and since fetchUpdates falls back to the stored URLs, absent
                    // keys never trigger a save.
                    PuzzleList.this.apiBaseUrl = (apiUrl.length() > 10)? apiUrl : PuzzleList.this.apiBaseUrl;
                    PuzzleList.this.imageBaseUrl = (imageUrl.length() > 10)? imageUrl : PuzzleList.this.imageBaseUrl;
                    PuzzleList.this.saveCurrentList();
                }

                if(callback != null)
				{
					callback.onResult(false, serverTime, null);
				}
			}

			@Override
			public void onUpdate(HashMap sectionArray, long lastUpdateTime, String apiUrl, String imageUrl, long serverTime)
			{
				// This is the value fetchUpdates chose from the non-hot or hot timestamps; it is
				// persisted by the saveCurrentList call below.
				PuzzleList.this.lastUpdateTime = lastUpdateTime;
				PuzzleList.this.apiBaseUrl = (apiUrl != null && apiUrl.length() > 10)? apiUrl : PuzzleList.this.apiBaseUrl;
				PuzzleList.this.imageBaseUrl = (imageUrl != null && imageUrl.length() > 10)? imageUrl : PuzzleList.this.imageBaseUrl;

				// add items to correct sections
				HashMap updateObjects = new HashMap();

				// Walks local sections rather than the server map, so a server section id with no
				// local category is ignored; the map lookup uses the category uuid exactly as
				// stored, with no case folding.
				for (int i = 0; i < PuzzleList.this.sections.size(); i++)
				{
					PuzzleCategory category = (PuzzleCategory) PuzzleList.this.sections.get(i);

					if(sectionArray.containsKey(category.getUuid()))
					{
						ArrayList<StoreItem> items = (ArrayList<StoreItem>) sectionArray.get(category.getUuid());

						for(StoreItem item: items)
						{
							// putItem is given index 0; only when it reports the item as added are
							// free sub-items assigned and the section marked, so the returned map
							// lists each changed section once however many items it took.
							if(category.putItem(0, item))
							{
								item.assignFreeSubItems();
								updateObjects.put(category.getUuid(), "UPDATED");
							}
						}
					}
				}

				// update current list for later
				PuzzleList.this.saveCurrentList();

				// The list has already been saved even if no item was accepted, so isUpdated is
				// true whenever the server returned grouped items while the map may then be empty.
				if(callback != null)
				{
					callback.onResult(true, serverTime, updateObjects);
				}
			}

			@Override
			public void onError(Exception e)
			{
				if(callback != null)
				{
					// An error reports serverTime as -1 and a null map; the message is logged only
					// when an exception object was given.
					callback.onResult(false, -1, null);
				}

				if(e != null)
					AppUtility.logInfo("MainPuzzleList", e.getMessage());
			}
		});
	}

	/**
	 * Serialises state with buildListJson, encrypts it with AppUtility.encryptData and overwrites
	 * the cache file, returning true only if those steps finished without an exception. Only
	 * sections held in memory are written, so a section loadPuzzleList dropped for the current
	 * usage count is absent from the rewritten cache.
	 */
	private boolean saveCurrentList()
	{
		boolean saved = false;

		try
		{
			JSONObject json = buildListJson();

			if(json != null)
			{
				String jsonStr = json.toString();
				AppUtility.writeTextFile(this.cacheFilePath, AppUtility.encryptData("LIST_ENCRYPTION_KEY_PLACEHOLDER", jsonStr));
				saved = true;
			}
		}
		catch(Exception e)
		{
			AppUtility.logException(e);
		}

		return saved;
	}

	/**
	 * Orders sections ascending by getIndex, the index each category adjusted for usage in
	 * loadPuzzleList; indexes 3, 1, 2 end up as 1, 2, 3.
	 */
	private void sortSections()
	{
		if(this.sections.size() > 0)
		{
			Collections.sort(this.sections, new Comparator<PuzzleCategory>()
			{
				@Override
				public int compare(PuzzleCategory o1, PuzzleCategory o2)
				{
					return o1.getIndex() - o2.getIndex();
				}
			});
		}
	}

	/**
	 * Reconciles a cached list with the bundled default list. Returns a rebuilt list when the
	 * bundled version is higher, the cached list patched in place when watched sections are
	 * missing or empty, and null otherwise or on any exception, which tells loadList to keep the
	 * cached list as read.
	 */
	private JSONObject mergeUpdatedList(JSONObject oldList)
	{
		JSONObject newList;

		try
		{
			newList = readListFromFile(this.defaultListPath, true);

			if (newList == null)
			{
				return null;
			}

			// A missing "version" key throws here and is caught below, giving null.
			int oldVersion = oldList.getInt("version");
			int newVersion = newList.getInt("version");

			if(newVersion > oldVersion)
			{
				AppUtility.logInfo("MainPuzzleList", "updateCurrentList -> old:" + oldVersion + " new:" + newVersion);

                // The rebuilt list takes version and base URLs from the bundled list and the later
                // lastUpdateTime of the two, e.g. cached 5000 and bundled 3000 give 5000.
                JSONObject updatedList = new JSONObject();
                updatedList.put("version", newList.getInt("version"));
                updatedList.put("httpBaseUrl", newList.getString("httpBaseUrl"));
                updatedList.put("imageBaseUrl", newList.getString("imageBaseUrl"));
                updatedList.put("lastUpdateTime", Math.max(oldList.getLong("lastUpdateTime"), newList.getLong("lastUpdateTime")));

				JSONArray oldSections = oldList.getJSONArray("sections");
				JSONArray newSections = newList.getJSONArray("sections");
				JSONArray updatedSections = new JSONArray();

				// add any default sections persisted from cache into new list
				for(int i = 0; i < oldSections.length(); i++)
				{
                    // Only default sections survive from the cache, in cached order, keeping their
                    // items; their display attributes are refreshed from the bundled section with
                    // the same uuid, matched ignoring case, and one with no bundled counterpart
                    // keeps its old attributes.
                    JSONObject oldSection = (JSONObject) oldSections.get(i);
                    String uuid = oldSection.getString("uuid");

					if(isDefaultSection(uuid)) // check if old section is one of the default sections
					{
                        // update section with latest title etc but keep old items array
                        for(int j = 0; j < newSections.length(); j++)
                        {
                            JSONObject newSection = (JSONObject) newSections.get(j);
                            String newUuid = newSection.getString("uuid");

                            if(newUuid.equalsIgnoreCase(uuid)) // new section matches
                            {
                                // clone attributes from new section
                                String title = newSection.getString("title");
                                int index = newSection.getInt("index");
                                String titleImg = newSection.getString("titleImage");
                                boolean visibility = newSection.getBoolean("titleVisibility");
                                int weight = newSection.getInt("itemsWidthWeight");
                                int limit = newSection.getInt("displayLimit");

                                oldSection.put("title", title);
                                oldSection.put("index", index);
                                oldSection.put("titleImage", titleImg);
                                oldSection.put("titleVisibility", visibility);
                                oldSection.put("itemsWidthWeight", weight);
                                oldSection.put("displayLimit", limit);
                                break;
                            }
                        }

						updatedSections.put(oldSection);
					}
				}

				// add any new non default sections found in new list
				for(int i = 0; i < newSections.length(); i++)
				{
					// Non-default sections come only from the bundled list, so any non-default
					// section held in the cache is dropped by the rebuild.
					JSONObject newSection = (JSONObject) newSections.get(i);
					String uuid = newSection.getString("uuid");

					if(!isDefaultSection(uuid)) // check if new section is non default
					{
						updatedSections.put(newSection);
					}
				}

                updatedList.put("sections", updatedSections);
                return updatedList;
			}
			else
			{
                // check if Recently Added and Trending and Puzzle of the Day sections available in cached list after x app launches
                int appUsage = SettingManager.getInstance(context).getInt("appUsageCounter", 0);
                boolean didReportMissingSectionIssue = false;
                JSONArray oldSections = oldList.getJSONArray("sections");
				JSONArray newSections = newList.getJSONArray("sections");

                if(oldSections != null && newSections != null)
                {
                    didReportMissingSectionIssue = SettingManager.getInstance(this.context).getBoolean("hasReportedMissingSection", false);

                    // The repair runs only once "appUsageCounter" exceeds 3, and only when the
                    // cache holds fewer sections than the bundled list or reportMissingSection set
                    // the flag; the flag is reset first, so one report leads to one repair
                    // attempt. Example: cache 7 sections, bundled 9, counter 4 repairs; counter 3
                    // does nothing and null is returned.
                    if(appUsage > 3) // after certain period
                    {
                        // check if all new sections available in previously cached list
                        if(oldSections.length() < newSections.length() || didReportMissingSectionIssue)
                        {
                            // reset report value
                            SettingManager.getInstance(this.context).putValue("hasReportedMissingSection", "false");
                            AppUtility.logDebug("MainPuzzleList", "updateCurrentList -> potentially missing sections, current: " + oldSections.length() + " vs " + newSections.length());

                            String puzzleOfTheDaySectionUuid = "38EF3D7D-15EB-469E-AC97-9529BB836538";
                            String trendingSectionUuid = "463A187A-030A-461E-AC81-04654C980685";
                            String recentlyAddedSectionUuid = "6B2FBDD1-F331-44BC-8D49-5A797A86E0E1";

                            // Each isMissing flag starts true and is cleared once the cached
                            // section is found with items or filled from the bundled list; each
                            // didAdd flag records that empty cached items were replaced.
                            boolean isMissingRecentSection = true;
                            boolean isMissingTrendingSection = true;
                            boolean isMissingPuzzleOfTheDaySection = true;
                            boolean didAddRecentSection = false;
                            boolean didAddTrendingSection = false;
                            boolean didAddPuzzleOfTheDaySection = false;

                            // check if recently added and trending and puzzle of the day sections available in previously cached list
                            for(int i = 0; i < oldSections.length(); i++)
                            {
                                // Watched uuids are compared ignoring case; an empty cached
                                // section takes the whole items array of the bundled section, and
                                // one the bundled list cannot fill stays marked missing.
                                JSONObject oldSection = (JSONObject) oldSections.get(i);
                                String uuid = oldSection.getString("uuid");

                                // check if puzzle of the day section available in cached list
                                if(uuid.equalsIgnoreCase(puzzleOfTheDaySectionUuid))
                                {
                                    JSONArray oldItems = oldSection.getJSONArray("items");

                                    if(oldItems == null || oldItems.length() <= 0) // section is empty
                                    {
                                        // pull section from new list and add items to previously cached one
                                        JSONObject newSection = findSectionByUuid(newSections, puzzleOfTheDaySectionUuid);

                                        if(newSection != null)
                                        {
                                            JSONArray newItems = newSection.getJSONArray("items");

                                            if(newItems != null)
                                            {
                                                oldSection.put("items", newItems);
                                                isMissingPuzzleOfTheDaySection = false;
                                                didAddPuzzleOfTheDaySection = true;
                                            }
                                        }
                                    }
                                    else // section has at least 1 item
                                    {
                                        isMissingPuzzleOfTheDaySection = false;
                                    }
                                }

                                // check if trending section available in cached list
                                else if(uuid.equalsIgnoreCase(trendingSectionUuid))
                                {
                                    JSONArray oldItems = oldSection.getJSONArray("items");

                                    if(oldItems == null || oldItems.length() <= 0) // section is empty
                                    {
                                        // pull section from new list add items to previously cached one
                                        JSONObject newSection = findSectionByUuid(newSections, trendingSectionUuid);

                                        if(newSection != null)
                                        {
                                            JSONArray newItems = newSection.getJSONArray("items");

                                            if(newItems != null)
                                            {
                                                oldSection.put("items", newItems);
                                                isMissingTrendingSection = false;
                                                didAddTrendingSection = true;
                                            }
                                        }
                                    }
                                    else // section has at least 1 item
                                    {
                                        isMissingTrendingSection = false;
                                    }
                                }

                                // check if recently added section available in previously cached list
                                else if(uuid.equalsIgnoreCase(recentlyAddedSectionUuid))
                                {
                                    JSONArray oldItems = oldSection.getJSONArray("items");

                                    if(oldItems == null || oldItems.length() <= 0) // section is empty
                                    {
                                        // pull section from new list and copy into previous cached one
                                        JSONObject newSection = findSectionByUuid(newSections, recentlyAddedSectionUuid);

                                        if(newSection != null)
                                        {
                                            JSONArray newItems = newSection.getJSONArray("items");

                                            if(newItems != null)
                                            {
                                                oldSection.put("items", newItems);
                                                isMissingRecentSection = false;
                                                didAddRecentSection = true;
                                            }
                                        }
                                    }
                                    else // section has at least 1 item
                                    {
                                        isMissingRecentSection = false;
                                    }
                                }

                                // early termination from loop as we have all 3 false
                                if(!isMissingPuzzleOfTheDaySection && !isMissingTrendingSection && !isMissingRecentSection)
                                {
                                    // Stops scanning once all three watched sections are confirmed
                                    // to have items.
                                    break;
                                }
                            }

                            // check if required to add any sections
                            if(isMissingPuzzleOfTheDaySection || isMissingTrendingSection || isMissingRecentSection || didAddPuzzleOfTheDaySection || didAddTrendingSection || didAddRecentSection)
                            {
                                // add in Puzzle of the Day section to cached list if missing from cached list
                                if(isMissingPuzzleOfTheDaySection)
                                {
                                    // A watched section still missing is appended to the end of
                                    // the cached sections if the bundled list has it; display
                                    // order is set later by sortSections from each section's
                                    // index.
                                    JSONObject missingSection = findSectionByUuid(newSections, puzzleOfTheDaySectionUuid);

                                    if(missingSection != null)
                                    {
                                        oldSections.put(missingSection);
                                        AppUtility.logDebug("MainPuzzleList", "updateCurrentList -> missing Recently Added added");
                                    }
                                }

                                // add in Trending section to cached list if missing from cached list
                                if(isMissingTrendingSection)
                                {
                                    JSONObject missingSection = findSectionByUuid(newSections, trendingSectionUuid);

                                    if(missingSection != null)
                                    {
                                        oldSections.put(missingSection);
                                        AppUtility.logDebug("MainPuzzleList", "updateCurrentList -> missing Trending added");
                                    }
                                }

                                // add in Recently Added section to cached list if missing from cached list
                                if(isMissingRecentSection)
                                {
                                    JSONObject missingSection = findSectionByUuid(newSections, recentlyAddedSectionUuid);

                                    if(missingSection != null)
                                    {
                                        oldSections.put(missingSection);
                                        AppUtility.logDebug("MainPuzzleList", "updateCurrentList -> missing Recently Added added");
                                    }
                                }

                                // The patched cached list is returned whenever something was
                                // missing or filled, even if a missing section could not be
                                // supplied; if all three had items, control falls through to
                                // return null.
                                return oldList;
                            }
                        }
                    }
                }
			}
		}
		catch (Exception e)
		{
			AppUtility.logException(e);
		}

		return null;
	}

	/**
	 * Converts each PuzzleCategory with toJson(true, false), skipping null results and keeping the
	 * in-memory order.
	 */
	private JSONArray buildSectionsArray()
	{
		JSONArray sections = new JSONArray();

		for(int i = 0; i < this.sections.size(); i++)
		{
			PuzzleCategory category = (PuzzleCategory) this.sections.get(i);
			JSONObject section = category.toJson(true, false);

			if(section != null)
			{
				sections.put(section);
			}
		}

		return sections;
	}

	/**
	 * The keys written here are the ones loadPuzzleList and mergeUpdatedList read, so a saved
	 * cache can be reloaded and merged with the bundled list.
	 */
	private JSONObject buildListJson() throws JSONException
	{
		JSONObject data = new JSONObject();

		data.put("version", this.version);
		data.put("lastUpdateTime", this.lastUpdateTime);
		data.put("httpBaseUrl", this.apiBaseUrl);
		data.put("imageBaseUrl", this.imageBaseUrl);
		data.put("sections", buildSectionsArray());

		return data;
	}

	/**
	 * Reads text through AppUtility, optionally decrypts it, and returns it only if it parses and
	 * holds more than five sections; anything else, including an exception, gives null. A list
	 * with exactly 5 sections is rejected and logged as invalid.
	 */
	private JSONObject readListFromFile(String filePath, boolean isEncrypted)
	{
		JSONObject list = null;

		try
		{
			if(AppUtility.assetOrFileExists(this.context, filePath))
			{
				String text = AppUtility.readAssetText(this.context, filePath);

				if(text != null && text.length() > 0)
				{
					if(isEncrypted)
						text = AppUtility.decryptWithKey("LIST_ENCRYPTION_KEY_PLACEHOLDER", text);

					if(text != null && text.length() > 0)
					{
						JSONObject jsonObject = new JSONObject(text);

						// do some validation to check if we actually have list data in file or not
						if(jsonObject.getJSONArray("sections") != null && jsonObject.getJSONArray("sections").length() > 5)
						{
							AppUtility.logInfo("MainPuzzleList", "we have a valid list");
							list = jsonObject;
						}
						else
						{
							AppUtility.logError("MainPuzzleList", "we have an invalid list!!", new Exception("MainPuzzleList -> getJSONObjectFromFile"));
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			AppUtility.logException(e);
		}

		return list;
	}

	/**
	 * Picks the list source in priority order: on a debug device the debug asset; otherwise the
	 * cached file, replaced by mergeUpdatedList's result when it returns one; if no valid cache
	 * exists, the bundled default list, which also recreates the cache.
	 */
	private JSONObject loadList()
	{
		// check if has debug list available and device IS debug before getting default list and checking again with default file
		if(AppUtility.isDebugDevice() && AppUtility.assetOrFileExists(this.context, this.debugListPath))
		{
			JSONObject debugList = this.loadDebugList();

			if(debugList != null)
			{
				return debugList;
			}
		}

		JSONObject list = this.readListFromFile(this.cacheFilePath, true);

		if(list == null)
		{
			// first check we have a cached list, otherwise load default list and use that
			list = this.loadDefaultList();
		}
		else
		{
			// we have cached list so let's update current list from last default list available in app
			JSONObject updatedList = this.mergeUpdatedList(list);

			if(updatedList != null)
			{
				return updatedList;
			}
		}

		return list;
	}

	/**
	 * Asks RemoteHttpMethods for section items changed since lastUpdateTime and converts the reply
	 * for LoadCallback; missing httpBaseUrl, imageBaseUrl or serverDateTime fall back to the
	 * current base URLs and the device clock.
	 */
	private void fetchUpdates(long lastUpdateTime, final LoadCallback callback)
	{
		try
		{
			RemoteHttpMethods.getPuzzleSectionData(lastUpdateTime, new RemoteHttpMethods.JsonObjectCallback()
			{
				@Override
				public void onSuccess(JSONObject responseObject)
				{
					try
					{
						if(responseObject != null)
						{
							String apiUrl = responseObject.optString("httpBaseUrl", PuzzleList.this.apiBaseUrl);
							String imageUrl = responseObject.optString("imageBaseUrl", PuzzleList.this.imageBaseUrl);
							long serverTime = responseObject.optLong("serverDateTime", (new Date()).getTime());
							JSONArray sectionArray = responseObject.optJSONArray("sectionDetails");

							// Items without a sectionId are skipped; every other item raises the
							// normal or the hot high-water mark even if StoreItem.fromJson then
							// rejects it, and an item missing "updated" counts as the current
							// lastUpdateTime, so it raises neither.
							if(sectionArray.length() > 0)
							{
								long highestUpdateTime = PuzzleList.this.lastUpdateTime;
								long highestHotUpdateTime = PuzzleList.this.lastUpdateTime;
								HashMap sections = new HashMap();

								for(int i = 0; i < sectionArray.length(); i++)
								{
									JSONObject sectionJson = sectionArray.getJSONObject(i);

									if(sectionJson != null)
									{
										String sectionId = sectionJson.optString("sectionId", "");
										long updatedTime = sectionJson.optLong("updated", PuzzleList.this.lastUpdateTime); // default to current last update time

										if(sectionId.length() > 0)
										{
											// determine if item is normal or hot update
											String badge = sectionJson.optString("badge", "");
											boolean hasHotBadge = (badge.equalsIgnoreCase("hot"))? true : false;

											if(!hasHotBadge)
											{
												highestUpdateTime = Math.max(updatedTime, highestUpdateTime);
											}
											else
											{
												highestHotUpdateTime = Math.max(updatedTime, highestHotUpdateTime);
											}

											// convert JSON object into store item
											StoreItem puzzle = StoreItem.fromJson(sectionJson);

											if(puzzle != null)
											{
												// check if key exists, if not, create array to store data obj
												if(!sections.containsKey(sectionId))
												{
													sections.put(sectionId, new ArrayList());
												}

												ArrayList sectionItems = (ArrayList) sections.get(sectionId);
												sectionItems.add(puzzle);
											}
										}
									}
								}

								// we determine the final last update time by whether new or hot item(s) added
								long finalUpdateTime = (highestUpdateTime != lastUpdateTime)? highestUpdateTime : highestHotUpdateTime;

								// finalUpdateTime prefers the newest non-hot time and uses the
								// newest hot time only when no non-hot item was newer than the
								// start. Example: start 1000 with a normal item at 1500 and a hot
								// one at 2000 gives 1500; with only the hot item it gives 2000. An
								// empty map, where every item was rejected, is reported as no
								// update.
								if(sections.size() > 0)
								{
									if(callback != null)
									{
										callback.onUpdate(sections, finalUpdateTime, apiUrl, imageUrl, serverTime);
									}
								}
								else
								{
									if(callback != null)
									{
										callback.onNoUpdate(apiUrl, imageUrl, serverTime);
									}
								}
							}
							else
							{
								if(callback != null)
								{
									callback.onNoUpdate(apiUrl, imageUrl, serverTime);
								}
							}
						}
						else
						{
							if(callback != null)
							{
								callback.onError(new Exception("null responseObject"));
							}
						}
					}
					catch(Exception e)
					{
						if(callback != null)
						{
							callback.onError(e);
						}

						AppUtility.logInfo("MainPuzzleList", e.getMessage());
					}
				}

				// Transport errors go straight to the LoadCallback; exceptions thrown while
				// starting the request are caught below and reported the same way.
				@Override
				public void onError(Exception e)
				{
					if(callback != null)
					{
						callback.onError(e);
					}
				}
			});
		}
		catch(Exception e)
		{
			if(callback != null)
			{
				callback.onError(e);
			}

			AppUtility.logInfo("MainPuzzleList", e.getMessage());
		}
	}

    /**
     * Linear search returning the first section whose "uuid" matches ignoring case, or null when
     * none matches, an argument is null, or reading an entry throws.
     */
    private JSONObject findSectionByUuid(JSONArray sections, String uuid)
    {
        JSONObject section = null;

        if(sections != null && uuid != null)
        {
            try
            {
                for(int i = 0; i < sections.length(); i++)
                {
                    JSONObject s = (JSONObject) sections.get(i);

                    if(s != null && s.getString("uuid").equalsIgnoreCase(uuid))
                    {
                        section = s;
                        break;
                    }
                }
            }
            catch(Exception e)
            {
                AppUtility.logException(e);
            }
        }

        return section;
    }

    /**
     * True for eight fixed section uuids compared ignoring case; the three sections repaired in
     * mergeUpdatedList are among them, and these sections keep their cached items when the bundled
     * version rises.
     */
    private boolean isDefaultSection(String uuid)
	{
		return (uuid.equalsIgnoreCase("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1") ||
				uuid.equalsIgnoreCase("E777052E-BE76-49E8-B994-5A06544D138B") ||
				uuid.equalsIgnoreCase("38EF3D7D-15EB-469E-AC97-9529BB836538") ||
				uuid.equalsIgnoreCase("463A187A-030A-461E-AC81-04654C980685") ||
				uuid.equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B") ||
				uuid.equalsIgnoreCase("750BF63D-EE94-4505-AA5F-BB6684AC43D4") ||
				uuid.equalsIgnoreCase("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810") ||
				uuid.equalsIgnoreCase("C539B220-95C1-4251-9737-4FB1B9D314FD"));
	}

	/**
	 * Turns the chosen JSON into state: scalar fields take the list's values or keep their current
	 * ones. Each section is parsed and kept only if visible for usageCount, then re-indexed,
	 * sorted and numbered, before the sections themselves are sorted. An exception part way leaves
	 * the sections added so far; a null list leaves them empty.
	 */
	private void loadPuzzleList()
	{
		try
		{
			JSONObject dataObject = this.loadList();

			if(dataObject != null)
			{
				this.version = dataObject.optInt("version", this.version);
				this.lastUpdateTime = dataObject.optLong("lastUpdateTime", this.lastUpdateTime);
				this.apiBaseUrl = dataObject.optString("httpBaseUrl", this.apiBaseUrl);
				this.imageBaseUrl = dataObject.optString("imageBaseUrl", this.imageBaseUrl);

				JSONArray sectionData = dataObject.getJSONArray("sections");

				if(sectionData != null)
				{
					for(int i = 0; i < sectionData.length(); i++)
					{
						JSONObject sectionObject = sectionData.getJSONObject(i);
						PuzzleCategory category = PuzzleCategory.parseCategory(sectionObject, true, true);

						if(category.isVisibleForUsage(this.usageCount))
						{
							category.adjustIndex(this.usageCount);
							category.sortByIndex();
							category.numberItems();
							this.sections.add(category);
						}
					}

					// after looping through, sort sections by their adjusted index
					this.sortSections();
				}
			}
		}
		catch(Exception e)
		{
			AppUtility.logException(e);
		}
	}

	/**
	 * Reads the debug asset without decryption and replaces the cache file with an encrypted copy,
	 * so cache and memory hold the same list; returns null on failure, which sends loadList on to
	 * the cache.
	 */
	private JSONObject loadDebugList()
	{
		JSONObject list = null;

		try
		{
			list = this.readListFromFile(this.debugListPath, false);

			// persist local list data to file to load in this list for future calls
			if(list != null)
			{
				AppUtility.deleteFileOrFolder(cacheFilePath);
				String listText = list.toString();
				AppUtility.writeTextFile(cacheFilePath, AppUtility.encryptData("LIST_ENCRYPTION_KEY_PLACEHOLDER", listText));
			}
		}
		catch(Exception e)
		{
			AppUtility.logException(e);
			list = null;
		}

		return list;
	}

	/**
	 * Deletes the cache before reading the bundled list, so if that read fails no cache remains
	 * and null is returned; otherwise the cache is recreated from the bundled list.
	 */
	private JSONObject loadDefaultList()
	{
		JSONObject list = null;

		try
		{
			// reset cached list as no list exists
			AppUtility.deleteFileOrFolder(this.cacheFilePath);

			list = this.readListFromFile(this.defaultListPath, true);

			// persist local list data to file to load in this list for future calls
			if(list != null)
			{
				AppUtility.writeTextFile(this.cacheFilePath, AppUtility.encryptData("LIST_ENCRYPTION_KEY_PLACEHOLDER", list.toString()));
			}
		}
		catch(Exception e)
		{
			AppUtility.logException(e);
			list = null;
		}

		return list;
	}

	/**
	 * Clears the cache of every item whose uuid matches ignoring case, across all sections, since
	 * the loop does not stop at the first match.
	 */
	public void resetPuzzle(String puzzleId)
	{
		for(int i = 0; i < this.sections.size(); i++)
		{
			for(int j = 0; j < ((PuzzleCategory) this.sections.get(i)).getItems().size(); j++)
			{
				if(((StoreItem) ((PuzzleCategory) this.sections.get(i)).getItems().get(j)).getUuid().equalsIgnoreCase(puzzleId))
				{
					((StoreItem) ((PuzzleCategory) this.sections.get(i)).getItems().get(j)).clearCache();
				}
			}
		}
	}

	public String getApiBaseUrl()
	{
		return this.apiBaseUrl;
	}

	public String getImageBaseUrl()
	{
		return this.imageBaseUrl;
	}

	/**
	 * Time of construction or of the last checkForUpdates call.
	 */
	public long getLastFetchTime()
	{
		return this.lastFetchTime;
	}

	public long getLastUpdateTime()
	{
		return this.lastUpdateTime;
	}

	/**
	 * Returns the live list, not a copy, so changes by callers alter this object's state and what
	 * saveCurrentList writes.
	 */
	public ArrayList getSections()
	{
		return this.sections;
	}

	/**
	 * Replaces the items of the first section whose uuid matches ignoring case; null or empty
	 * arguments return with no change, and the cache is rewritten only when doSave is true and a
	 * section matched.
	 */
	public void setSectionItems(String sectionUuid, List items, boolean doSave)
	{
		if(sectionUuid == null || items == null || items.size() <= 0 || sectionUuid.length() <= 0)
		{
			return;
		}

		boolean didUpdate = false;

		for(int i = 0; i < sections.size(); i++)
		{
			PuzzleCategory section = (PuzzleCategory) sections.get(i);

			if(section != null && section.getUuid().equalsIgnoreCase(sectionUuid))
			{
				section.setItems(items);
				didUpdate = true;
				break;
			}
		}

		if(doSave && didUpdate)
		{
			saveCurrentList();
		}
	}

	/**
	 * Sets the flag the next mergeUpdatedList run reads to force the missing-section repair, only
	 * once the counter exceeds 3, the same threshold the repair uses; the counter is read from
	 * settings now rather than taken from usageCount.
	 */
	public void reportMissingSection()
	{
		// flag missing section to be restored on next list load
		int appUsage = SettingManager.getInstance(context).getInt("appUsageCounter", 0);

		if(appUsage > 3)
		{
			SettingManager.getInstance(this.context).putValue("hasReportedMissingSection", "true");
			AppUtility.logDebug("MainPuzzleList", "reportMissingSection");
		}
	}
}
