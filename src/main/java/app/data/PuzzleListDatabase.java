/*
 * Keeps one shared store of the puzzle catalog and the user's own lists, progress and account, and
 * turns them into an ordered list of sections for display. The constructor loads each local list
 * and the catalog, then points the HTTP layer at the catalog's base URLs; callers reach the single
 * instance through initInstance or getInstance. Each list change is saved, the section list is
 * rebuilt from the catalog merged with the local lists, and registered DataChangedListener objects
 * get an added, updated, removed or reset call with the section's position. Remote refreshes start
 * several server calls and count their completions before reporting back.
 */
package app.data;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.network.RemoteHttpMethods;
import app.util.AppUtility;
import app.util.DeviceInfo;
import app.util.UserAccount;

import tek.games.net.jigsawpuzzle.ui.components.IndexCallback;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

public class PuzzleListDatabase {

    /**
     * Context given at construction, used to load the stores, build image paths and save the
     * account.
     */
    private Context dbContext;

    /**
     * Display order of sections, created lazily by rebuildSections and then cleared and refilled
     * in place on every rebuild, so a list returned by getSections changes under its holder
     * whenever a user list is modified.
     */
    private ArrayList sections;

    /**
     * Progress and statistics store; most public methods check it for null and return a default,
     * though the constructor assigns it before returning.
     */
    private UserProgress progressStore;

    /**
     * Signed-in account loaded at construction; release sets it to null, and isAccountReady gates
     * every server sync on it.
     */
    private UserAccount account;

    /**
     * Catalog source: supplies the sections, the API and image base URLs and the last fetch time.
     */
    private PuzzleList puzzleStore;

    private PuzzleStore madeByUserList;

    private PuzzleStore downloadedList;

    private PuzzleStore favouriteList;

    /**
     * Purchased list, built with a reference to this database.
     */
    private UserPurchasedList purchasedList;

    private PuzzleStore pausedList;

    private DailyPuzzleList dailyList;

    /**
     * Single shared instance; stays null until initInstance or initInstanceWithCallback runs, so
     * getInstance returns null before then.
     */
    private static PuzzleListDatabase instance;

    /**
     * Outstanding callbacks of syncPurchasesWithRemote; reset to 0 at the start of each call and
     * counted back down to 0 before the caller hears back.
     */
    private int pendingPurchaseSyncs = 0;

    /**
     * OR of the changed flags reported by the callbacks of one syncPurchasesWithRemote round.
     */
    private boolean purchaseSyncChanged = false;

    /**
     * Registered listeners; addDataListener appends without a duplicate check, so a listener added
     * twice is notified twice per change.
     */
    private ArrayList dataListeners = new ArrayList();

    /**
     * Outstanding callbacks of refreshAllDataFromRemote, counted the same way as
     * pendingPurchaseSyncs.
     */
    int pendingRefreshes = 0;

    /**
     * Receives section changes; index is the section's position in the rebuilt sections list and
     * totalSection is usually sections.size(), except in the catalog-update path of
     * refreshAllDataFromRemote, where 1 is passed.
     */
    public interface DataChangedListener {

        public void onItemRemoved(String sectionId, int index, int totalSection);

        public void onItemAdded(String sectionId, int index, int totalSection);

        public void onItemUpdated(String sectionId, int index, int totalSection);

        /**
         * Sent when a remote catalog update deletes a section or changes five or more sections at
         * once.
         */
        public void onDataReset();
    }

    /**
     * Loads every store in order, reporting steps 1 to 8 through ic when it is not null, so a
     * loading screen can show progress.
     */
    private PuzzleListDatabase(Context context, IndexCallback ic) {
        dbContext = context;

        // The account is loaded before any store so it is available as soon as the instance
        // exists.
        account = UserAccount.load(context);
        puzzleStore = new PuzzleList(dbContext);
        if (ic != null)
            ic.onIndex(1);
        madeByUserList = new PuzzleStore(dbContext, "82CCB2D9-4828-4D33-AB2A-589EA39C2F4B");
        if (ic != null)
            ic.onIndex(2);
        pausedList = new PuzzleStore(dbContext, "E777052E-BE76-49E8-B994-5A06544D138B");
        if (ic != null)
            ic.onIndex(3);
        downloadedList = new PuzzleStore(dbContext, "C539B220-95C1-4251-9737-4FB1B9D314FD");
        if (ic != null)
            ic.onIndex(4);
        // Receives this instance while the constructor is still running, before the favourite
        // list, progress store and daily list exist.
        purchasedList = new UserPurchasedList(
                dbContext,
                "750BF63D-EE94-4505-AA5F-BB6684AC43D4", this);
        if (ic != null)
            ic.onIndex(5);
        favouriteList = new PuzzleStore(dbContext, "F415F0A1-1FC6-4BF7-877F-D4D77EBBD810");
        if (ic != null)
            ic.onIndex(6);

        // Also receives this instance, before the daily list is created.
        progressStore = new UserProgress(dbContext, "3aa1d06a-a2f9-4843-8710-13f9157f6345", this);
        if (ic != null)
            ic.onIndex(7);
        dailyList = new DailyPuzzleList(dbContext, "6B2FBDD1-F331-44BC-8D49-5A797A86E0E1");

        // The URLs are read only after the catalog store is built, since they come from it.
        String url = puzzleStore.getApiBaseUrl();
        String turl = puzzleStore.getImageBaseUrl();
        // A URL is accepted only if it is non-empty and contains http in any case; for example a
        // value beginning with HTTPS passes, while an empty string leaves the static settings
        // untouched.
        if (url != null && url.length() > 0 && url
                .toLowerCase()
                .indexOf("http") > -1) {
            // Both are static, so every later RemoteHttpMethods call uses this base URL; the
            // device info provider is set only when the API URL is accepted.
            RemoteHttpMethods.baseUrl = url;
            RemoteHttpMethods.deviceInfoProvider = new DeviceInfo(context);

        }
        if (turl != null && turl.length() > 0 && turl
                .toLowerCase()
                .indexOf("http") > -1) {
            // The image base URL is checked on its own, so it can be set even when the API URL is
            // rejected.
            RemoteHttpMethods.setS3ImageBaseUrl(turl);
        }
        // Step 8 is reported only after the URLs are applied, so it marks the end of construction.
        if (ic != null)
            ic.onIndex(8);

    }

    /**
     * Calls onDataReset on each non-null listener; an exception from any listener is logged and
     * ends the round, so later listeners in the list are skipped.
     */
    private void notifyDataReset() {
        if (hasDataListeners()) {
            try {
                // A listener that removes itself during the callback may make the ArrayList
                // iterator throw, which is caught below and ends the round the same way.
                Iterator<DataChangedListener> iterator = dataListeners.iterator();
                while (iterator.hasNext()) {
                    DataChangedListener dataChangedListener = iterator.next();
                    if (dataChangedListener != null) {
                        dataChangedListener.onDataReset();
                    }
                }
            } catch (Exception exc) {
                AppUtility.logException(exc);
            }
        }
    }

    /**
     * Same pattern as notifyDataReset, forwarding the section id, its position and the total to
     * onItemAdded.
     */
    private void notifyItemAdded(String sectionId, int sectionIndex, int sectionTotal) {
        if (hasDataListeners()) {
            try {
                Iterator<DataChangedListener> iterator = dataListeners.iterator();
                while (iterator.hasNext()) {
                    DataChangedListener dataChangedListener = iterator.next();
                    if (dataChangedListener != null) {
                        dataChangedListener.onItemAdded(sectionId, sectionIndex, sectionTotal);
                    }
                }
            } catch (Exception exc) {
                AppUtility.logException(exc);
            }
        }
    }

    /**
     * Same pattern, forwarding to onItemUpdated.
     */
    private void notifyItemUpdated(String sectionId, int sectionIndex, int sectionTotal) {
        if (hasDataListeners()) {
            try {
                Iterator<DataChangedListener> iterator = dataListeners.iterator();
                while (iterator.hasNext()) {
                    DataChangedListener dataChangedListener = iterator.next();
                    if (dataChangedListener != null) {
                        dataChangedListener.onItemUpdated(sectionId, sectionIndex, sectionTotal);
                    }
                }
            } catch (Exception exc) {
                AppUtility.logException(exc);
            }
        }
    }

    /**
     * Same pattern, forwarding to onItemRemoved.
     */
    private void notifyItemRemoved(String sectionId, int sectionIndex, int sectionTotal) {
        if (hasDataListeners()) {
            try {
                Iterator<DataChangedListener> iterator = dataListeners.iterator();
                while (iterator.hasNext()) {
                    DataChangedListener dataChangedListener = iterator.next();
                    if (dataChangedListener != null) {
                        dataChangedListener.onItemRemoved(sectionId, sectionIndex, sectionTotal);
                    }
                }
            } catch (Exception exc) {
                AppUtility.logException(exc);
            }
        }
    }

    /**
     * Rebuilds the visible sections from the catalog order: a section backed by a user list is
     * merged with that list's items, and any other section is kept only if it has items. It then
     * checks that three specific catalog section ids were among the kept sections and reports it
     * to the catalog store when any is absent.
     */
    private void rebuildSections() {
        PuzzleCategory vlFound;
        boolean missingTodaySection = true;
        boolean missingHomePage = true;
        boolean missingNewPuzzles = true;

        // The existing list object is cleared rather than replaced, so references handed out by
        // getSections stay valid and see the new contents.
        if (sections == null)
            sections = new ArrayList(); else
            sections.clear();

        Iterator<PuzzleCategory> iterator = puzzleStore.getSections().iterator();
        while (iterator.hasNext()) {
            PuzzleCategory puzzleCategory = iterator.next();
            // A non-null result means the section id belongs to one of the five user lists.
            if (getSectionPuzzles(puzzleCategory.getUuid()) != null) {
                // A user section is shown when either its local list or the catalog's own items
                // are non-empty; when both are empty it is dropped.
                if (getSectionPuzzles(puzzleCategory.getUuid()).size() > 0 || puzzleCategory.getItems().size() > 0) {
                    // appendItems combines the catalog category with the local list, and
                    // updateItems is called on the result before it is added.
                    vlFound = PuzzleCategory.appendItems(puzzleCategory, getSectionPuzzles(puzzleCategory.getUuid()));
                    vlFound.updateItems();
                    sections.add(vlFound);
                }
                // User sections skip the checks below, so they never clear any of the three
                // missing flags.
                continue;
            }

            if (puzzleCategory.getItems().size() > 0) {
                puzzleCategory.updateItems();
                sections.add(puzzleCategory);
                // Only these three catalog ids clear the flags, and only when the section has at
                // least one item; an empty catalog section still counts as missing.
                if (puzzleCategory.getUuid().equalsIgnoreCase("38EF3D7D-15EB-469E-AC97-9529BB836538")) {
                    missingHomePage = false;
                } else if (puzzleCategory.getUuid().equalsIgnoreCase("463A187A-030A-461E-AC81-04654C980685")) {
                    missingNewPuzzles = false;
                } else if (puzzleCategory.getUuid().equalsIgnoreCase("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1")) {
                    missingTodaySection = false;
                }
            }
        }
        // A single report covers any number of missing sections.
        if (missingHomePage || missingNewPuzzles || missingTodaySection) {
            AppUtility.logInfo("PuzzleListDatabase", "refreshAllPuzzleListSections missing section(s)");
            puzzleStore.reportMissingSection();
        }
    }

    /**
     * Removes the images of the sub-items of each given item; an item without sub-items has no
     * image checked here.
     */
    private void deleteImagesForPuzzles(List list) {
        if (list != null && list.size() > 0) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                StoreItem pe = (StoreItem) iterator.next();
                List mlsiImages = pe.getSubItems();
                if (mlsiImages != null && mlsiImages.size() > 0) {
                    Iterator iterator1 = mlsiImages.iterator();
                    while (iterator1.hasNext()) {
                        StoreItem msi = (StoreItem) iterator1.next();
                        // false lets deleteImageIfUnused also reset the puzzle in the catalog
                        // store after deleting its file.
                        deleteImageIfUnused(msi.getUuid(), false);
                    }
                }
            }
        }
    }

    public static PuzzleListDatabase getInstance() {
        return instance;
    }

    /**
     * Creates the instance on the first call only; later calls ignore context and return the
     * existing instance.
     */
    public static PuzzleListDatabase initInstance(Context context) {
        if (instance == null)
            instance = new PuzzleListDatabase(context, null);
        return instance;
    }

    /**
     * Same as initInstance but forwards ic so the first construction reports its loading steps; ic
     * is ignored once the instance exists.
     */
    public static PuzzleListDatabase initInstanceWithCallback(Context context, IndexCallback ic) {
        if (instance == null)
            instance = new PuzzleListDatabase(context, ic);
        return instance;
    }

    /**
     * Finds the list that holds puzzleId: for a pack item the pack's sub-item list when one of its
     * sub-items matches, and for a plain item the whole item list of its catalog category. Returns
     * null when nothing in the catalog matches.
     */
    private List findSiblingList(String puzzleId) {
        if (puzzleStore != null) {
            Iterator iterator = puzzleStore.getSections().iterator();
            while (iterator.hasNext()) {
                PuzzleCategory puzzleCategory = (PuzzleCategory) iterator.next();

                Iterator iterator1 = puzzleCategory.getItems().iterator();
                while (iterator1.hasNext()) {
                    StoreItem pe = (StoreItem) iterator1.next();
                    if (pe.getSubItems().size() != 0) {
                        // Locked packs are skipped, meaning not paused, not purchased and with a
                        // non-zero price, so a puzzle inside such a pack is not found here.
                        if (!pe.isGamePaused() && !pe.isPurchased(false) && pe.getPrice() != 0)
                            continue;
                        Iterator iterator2 = pe.getSubItems().iterator();
                        while (iterator2.hasNext()) {
                            StoreItem mlsiFound = (StoreItem) iterator2.next();
                            if (mlsiFound.getUuid().equalsIgnoreCase(puzzleId))
                                return pe.getSubItems();
                        }
                        // A pack's own uuid is never compared; only plain items, those without
                        // sub-items, are matched by their own id.
                        continue;
                    }

                    if (pe.getUuid().equalsIgnoreCase(puzzleId))
                        return puzzleCategory.getItems();
                }
            }
        }
        return null;
    }

    /**
     * Searches only the top-level items of each catalog section and returns the sub-items of the
     * first item whose id matches, ignoring case; null when there is no match or no catalog store.
     */
    public List findChildPuzzles(String puzzleId) {
        if (puzzleStore != null) {
            Iterator iterator = puzzleStore.getSections().iterator();
            while (iterator.hasNext()) {
                PuzzleCategory puzzleCategory = (PuzzleCategory) iterator.next();

                Iterator iterator1 = puzzleCategory.getItems().iterator();
                while (iterator1.hasNext()) {
                    StoreItem item = (StoreItem) iterator1.next();
                    if (item.getUuid().equalsIgnoreCase(puzzleId)) {
                        return item.getSubItems();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Searches the full catalog sections, not the filtered sections list, so it can return a
     * section that rebuildSections left out for having no items.
     */
    private PuzzleCategory findSectionById(String sectionId) {
        if (puzzleStore != null && sectionId != null && sectionId.length() > 0) {
            Iterator iterator = puzzleStore.getSections().iterator();
            while (iterator.hasNext()) {
                PuzzleCategory puzzleCategory = (PuzzleCategory) iterator.next();
                if (puzzleCategory.getUuid().equalsIgnoreCase(sectionId))
                    return puzzleCategory;
            }

        }
        return null;
    }

    // Returns the locally stored list behind a user section, or null for any other section.
    private ArrayList getSectionPuzzles(String sectionId) {
        if (sectionId.equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B"))
            return madeByUserList.getItems();

        if (sectionId.equalsIgnoreCase("E777052E-BE76-49E8-B994-5A06544D138B"))
            return pausedList.getItems();

        if (sectionId.equalsIgnoreCase("C539B220-95C1-4251-9737-4FB1B9D314FD"))
            return downloadedList.getItems();

        if (sectionId.equalsIgnoreCase("750BF63D-EE94-4505-AA5F-BB6684AC43D4"))
            return purchasedList.getItems();

        if (sectionId.equalsIgnoreCase("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810"))
            return favouriteList.getItems();

        return null;
    }

    /**
     * Returns the position of sectionId in the visible sections, building them first if they were
     * never built; -1 when the id is null or absent.
     */
    private int indexOfSection(String sectionId) {
        if (sections == null)
            rebuildSections();

        int index = -1;
        int i = -1;

        // Counting from -1 and incrementing before each check makes the first section index 0.
        Iterator<PuzzleCategory> iterator = sections.iterator();
        while (iterator.hasNext()) {
            i++;
            PuzzleCategory findSection = iterator.next();
            if (findSection != null && findSection.getUuid() != null && sectionId != null
                    && findSection.getUuid().equalsIgnoreCase(sectionId)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Appends the playable puzzles of a list to target, skipping null entries. For example, a
     * paused pack with three sub-items adds all three, a locked priced pack adds none, and a plain
     * item is added unless its call to action is oldDailyPuzzles, compared ignoring case.
     */
    private void collectPlayablePuzzles(List puzzles, ArrayList target) {
        if (puzzles != null && target != null) {
            Iterator iterator = puzzles.iterator();
            do {
                StoreItem puzzle;
                do {
                    // The inner loop skips nulls, and the method returns once the iterator runs
                    // out.
                    if (!iterator.hasNext())
                        return;
                    puzzle = (StoreItem) iterator.next();
                } while (puzzle == null);

                // Items with a non-empty sub-item list count as packs; their own entry is never
                // added, only their sub-items.
                if (puzzle.getSubItems() != null && puzzle.getSubItems().size() > 0) {
                    boolean purchased = puzzle.isPurchased(false);
                    if (puzzle.isGamePaused() || purchased || puzzle.getPrice() == 0)
                        target.addAll(puzzle.getSubItems());

                } else if (!puzzle.getCallToAction().equalsIgnoreCase("oldDailyPuzzles"))
                    target.add(puzzle);

            } while (true);
        }
    }

    /**
     * Passes a section's items on to collectPlayablePuzzles, doing nothing when the section is
     * null or has no items.
     */
    private void collectSectionPuzzles(PuzzleCategory section, ArrayList target) {
        if (section != null && target != null && section.getItems() != null && section.getItems().size() > 0)
            collectPlayablePuzzles(section.getItems(), target);
    }

    /**
     * Returns whether any listener is registered, logging the listener count each time it is true.
     */
    private boolean hasDataListeners() {
        if (dataListeners != null && dataListeners.size() > 0) {
            AppUtility.logInfo("PuzzleListDatabase", "dataChangedListener: " + dataListeners.size());
            return true;
        }
        return false;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    /**
     * Delegates to progressStore.recordNativeOpen when the store exists.
     */
    public void stopSessionTimer() {
        if (progressStore != null)
            progressStore.recordNativeOpen();

    }

    // True when the pack is already completed or every puzzle in it has a progress record.
    public boolean canUnlockPuzzles(String sourceId, List puzzles) {
        // The completed-pack check runs first, so a pack recorded once is not rescanned on later
        // calls.
        if (progressStore != null) {
            boolean isSourceCompleted = progressStore.hasCompletedPack(sourceId);
            if (!isSourceCompleted) {
                Iterator iterator = puzzles.iterator();
                StoreItem puzzle;
                // The loop exits when a puzzle without a progress record is found, leaving the
                // result false; reaching the end of the list sets it true, so an empty list also
                // counts as completed.
                do {
                    if (!iterator.hasNext()) {
                        isSourceCompleted = true;
                        break;
                    }
                    puzzle = (StoreItem) iterator.next();
                } while (progressStore.getPuzzleRecord(puzzle.getUuid()) != null);

                // Completion is stored so the next call returns true from hasCompletedPack alone.
                if (isSourceCompleted)
                    progressStore.addCompletedPack(sourceId);
            }
            return isSourceCompleted;
        }
        return false;
    }

    /**
     * Delegates to progressStore.recordNativeImpression when the store exists.
     */
    public void startSessionTimer() {
        if (progressStore != null)
            progressStore.recordNativeImpression();

    }

    /**
     * Delegates to progressStore.markAdImpression when the store exists.
     */
    public void pauseSessionTimer() {
        if (progressStore != null)
            progressStore.markAdImpression();

    }

    /**
     * Delegates to progressStore.recordVideoWatched when the store exists.
     */
    public void resumeSessionTimer() {
        if (progressStore != null)
            progressStore.recordVideoWatched();

    }

    /**
     * Saves puzzle in the paused list, replacing any entry that matches its id, cut and rotation;
     * only when isAdd is true is the section list rebuilt and listeners notified.
     */
    public void addToPausedList(StoreItem puzzle, boolean isAdd) {
        // Removing the old match first keeps one paused entry per id, cut and rotation
        // combination.
        pausedList.removeMatching(puzzle.getUuid(), puzzle.getGameCut(), puzzle.isGameRotation(), true);
        pausedList.add(puzzle, false);
        pausedList.save();
        if (isAdd) {
            AppUtility.logDebug("PuzzleListDatabase", "addToPausedPuzzlesList");
            rebuildSections();
            int positionUpdated = indexOfSection("E777052E-BE76-49E8-B994-5A06544D138B");
            if (positionUpdated != -1) {
                // More than one entry means the section already existed before this add, so it is
                // an update; a single entry means the section has just appeared.
                if (getSectionPuzzles("E777052E-BE76-49E8-B994-5A06544D138B").size() > 1) {
                    notifyItemUpdated(
                            "E777052E-BE76-49E8-B994-5A06544D138B",
                            positionUpdated,
                            sections.size());
                } else {
                    notifyItemAdded("E777052E-BE76-49E8-B994-5A06544D138B",
                            positionUpdated, sections.size());
                }
            }
        }
    }

    /**
     * Marks the puzzle non-deletable, adds it to the purchased list, notifies listeners as the
     * other add methods do, and records the purchase in the progress store.
     */
    public void addToPurchasedList(StoreItem puzzle) {
        puzzle.setDeletable(false);
        // No save call follows here, unlike the other add methods.
        purchasedList.addItem(puzzle);
        AppUtility.logDebug("PuzzleListDatabase", "addToPurchasedPuzzlesList");
        rebuildSections();
        int positionUpdated = indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
        if (positionUpdated != -1) {
            if (getSectionPuzzles("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 1) {
                notifyItemUpdated(
                        "750BF63D-EE94-4505-AA5F-BB6684AC43D4",
                        positionUpdated,
                        sections.size());
            } else {
                notifyItemAdded(
                        "750BF63D-EE94-4505-AA5F-BB6684AC43D4",
                        positionUpdated,
                        sections.size());
            }
        }
        if (progressStore != null)
            progressStore.recordPurchase();

    }

    /**
     * Starts the purchase fetch and the progress sync when an account is signed in, and always
     * starts a catalog update check. Each completion calls the shared callback below, which
     * reports step 1 through ic; when the count reaches 0 it reports step 2 and passes true to vc.
     * With an account ready three completions are expected, otherwise one.
     */
    public void refreshAllDataFromRemote(ValueCallback vc, IndexCallback ic) {
        try {
            // The counter is reset here, so overlapping refreshes share one count.
            pendingRefreshes = 0;
            // Shared completion callback: decrements pendingRefreshes and finishes once it reaches
            // 0; vc always receives true on this path, whatever the individual results were.
            ValueCallback syncProgressAndPurchaseDataWithRemoteSourceComplete = new ValueCallback() {
                @Override
                public void onValue(Object value) {

                    if (ic != null)
                        ic.onIndex(1);
                    pendingRefreshes--;
                    if (vc != null && pendingRefreshes == 0) {

                        if (ic != null)
                            ic.onIndex(2);
                        vc.onValue(Boolean.valueOf(true));
                    }
                }
            };
            // Without a signed-in account only the catalog check runs.
            if (isAccountReady()) {
                // Purchase count before the fetch, used to tell whether the purchased section is
                // new or only changed.
                int lastTotalPurchase = purchasedList.getItems().size();
                pendingRefreshes++;
                // When the fetch reports a change and someone is listening, rebuilds the sections
                // and sends added if there were no purchases before, or updated otherwise.
                purchasedList.fetchFromServer(new ValueCallback() {
                    @Override
                    public void onValue(Object value) {
                        if (value instanceof Boolean) {
                            boolean changed = ((Boolean) value)
                                    .booleanValue();
                            if (changed && hasDataListeners()) {
                                AppUtility.logDebug("PuzzleListDatabase", "refreshAllDataFromRemoteSource-syncDataWithRemoteSource");
                                rebuildSections();
                                int positionUpdated = indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
                                if (positionUpdated != -1) {
                                    // Nothing is sent when the fetch leaves the purchased list
                                    // empty.
                                    if (getSectionPuzzles("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 0) {
                                        if (lastTotalPurchase > 0) {
                                            notifyItemUpdated(
                                                    "750BF63D-EE94-4505-AA5F-BB6684AC43D4",
                                                    positionUpdated,
                                                    sections.size());
                                        } else {
                                            notifyItemAdded(
                                                    "750BF63D-EE94-4505-AA5F-BB6684AC43D4",
                                                    positionUpdated,
                                                    sections.size());
                                        }
                                    }
                                }
                            }
                        }
                        // Always forwards completion, changed or not, so the counter still counts
                        // down.
                        if (syncProgressAndPurchaseDataWithRemoteSourceComplete != null)
                            syncProgressAndPurchaseDataWithRemoteSourceComplete.onValue(value);
                    }
                });
                // Each counter increment comes right before its asynchronous call so that every
                // started call is matched by one decrement.
                pendingRefreshes++;
                progressStore.syncToServer(syncProgressAndPurchaseDataWithRemoteSourceComplete);
            }
            pendingRefreshes++;
            // The catalog callback reports per-section changes, then refreshes the daily section
            // from the fetch time, then counts down.
            puzzleStore.checkForUpdates(new PuzzleList.UpdateCallback() {
                @Override
                public void onResult(boolean updated,
                                     long fetchTime,
                                     HashMap changeList) {
                    if (updated) {
                        // changeList maps section ids to ADDED, UPDATED or DELETED; per-section
                        // notifications are sent only when listeners exist.
                        if (changeList.size() > 0 && hasDataListeners()) {
                            AppUtility.logDebug("PuzzleListDatabase", "refreshAllDataFromRemoteSource-updateSectionDataFromRemote");
                            rebuildSections();
                            // Fewer than five changes are sent one by one; five or more, for
                            // example six updated sections, become a single onDataReset.
                            if (changeList.size() < 5) {
                                for (String sectionId : (Set<String>) changeList.keySet()) {
                                    String sectionAction = (String) (changeList
                                            .get(sectionId));
                                    // The position comes from the rebuilt list and is passed on as
                                    // is, so it may be -1 for a section that is not shown.
                                    int positionUpdated = indexOfSection(sectionId);
                                    if (sectionAction.equalsIgnoreCase("ADDED")) {
                                        notifyItemAdded(sectionId, positionUpdated, 1);
                                        continue;
                                    }
                                    if (sectionAction.equalsIgnoreCase("UPDATED")) {
                                        notifyItemUpdated(sectionId, positionUpdated, 1);
                                        continue;
                                    }
                                    // A deletion turns into a full reset and stops the loop, since
                                    // later positions may no longer match; values other than the
                                    // three actions are skipped.
                                    if (sectionAction.equalsIgnoreCase("DELETED")) {
                                        notifyDataReset();
                                        break;
                                    }
                                }
                            } else {
                                notifyDataReset();
                            }
                        }
                    }

                    // Runs whether or not the catalog changed, so the daily section is refreshed
                    // on every call.
                    ArrayList list = dailyList.getDailyPuzzles(fetchTime, 4, true);
                    if (list != null && list.size() > 0) {
                        // The daily items are replaced only when the daily section is currently
                        // shown.
                        int positionUpdated = indexOfSection("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1");
                        if (positionUpdated != -1) {
                            puzzleStore.setSectionItems("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1", list, true);
                            if (hasDataListeners()) {
                                AppUtility.logDebug("PuzzleListDatabase", "refreshAllDataFromRemoteSource-getCurrentDailyPuzzles");
                                notifyItemUpdated("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1", positionUpdated, 1);
                            }
                        }
                    }
                    // Counts down with the catalog's updated flag, which the shared callback
                    // ignores.
                    if (syncProgressAndPurchaseDataWithRemoteSourceComplete != null)
                        syncProgressAndPurchaseDataWithRemoteSourceComplete.onValue(updated);
                }
            });
        } catch (Exception exc) {
            // Any exception while starting the calls reports false and logs the message; callbacks
            // already started may still run afterwards.
            if (vc != null)
                vc.onValue(Boolean.valueOf(false));
            AppUtility.logInfo("PuzzleListDatabase", exc.getMessage());
        }
    }

    /**
     * Clears the signed-in account, saves that cleared state and drops the reference, so
     * isAccountReady stays false until setAccount receives a signed-in account.
     */
    public void release() {
        if (isAccountReady()) {
            account.clear();
            account.save(dbContext);
            account = null;
        }
    }

    /**
     * Adds coins and also counts them as purchased; zero or negative amounts are ignored.
     */
    public void addPurchasedCoins(int amount) {
        if (progressStore != null && amount > 0) {
            progressStore.addCoins(amount);
            progressStore.addPurchasedCoins(amount);
        }
    }

    /**
     * Appends a listener, ignoring null.
     */
    public void addDataListener(DataChangedListener dcl) {
        if (dcl != null) {
            dataListeners.add(dcl);
            AppUtility.logInfo("PuzzleListDatabase", "dataChangedListener: " + dataListeners.size());
        }
    }

    /**
     * Adds coins with ad-free enabled and counts them as purchased; zero or negative amounts are
     * ignored.
     */
    public void addCoinsAndAdFree(int amount) {
        if (progressStore != null && amount > 0) {
            progressStore.addCoinsAndAdFree(amount, true);
            progressStore.addPurchasedCoins(amount);
        }
    }

    /**
     * Asks the progress store to remove all user data and report to vc; without a signed-in
     * account, or on an exception, vc receives false.
     */
    public void removeAllUserData(ValueCallback vc) {
        try {
            if (isAccountReady()) {
                progressStore.removeAllUserData(vc);
            } else {
                if (vc != null)
                    vc.onValue(Boolean.valueOf(false));
            }
        } catch (Exception exc) {
            if (vc != null)
                vc.onValue(Boolean.valueOf(false));
            AppUtility.logInfo("PuzzleListDatabase", exc.getMessage());
        }
    }

    /**
     * Deletes the stored image of puzzleId unless the paused, made-by-user or downloaded lists
     * still use it; with clearCache false it also resets the puzzle in the catalog store after
     * deleting.
     */
    public void deleteImageIfUnused(String puzzleId, boolean clearCache) {
        // The image path is the puzzle images directory plus the id and .jpg; a missing file
        // leaves everything untouched.
        String imagePath = (AppUtility.getPuzzleImagesDir(dbContext) + "/" + puzzleId)
                + ".jpg";
        if (AppUtility.assetOrFileExists(dbContext, imagePath)) {
            // Each list is checked only when the earlier ones found nothing; the downloaded list
            // is searched through its items' sub-items rather than by name.
            List lstPuzzle = pausedList.findByName(puzzleId, false);
            int matches = lstPuzzle.size();
            if (matches == 0) {
                lstPuzzle = madeByUserList.findByName(puzzleId, false);
                matches = lstPuzzle.size();
            }
            if (matches <= 0) {
                List lstPuzzles = downloadedList.findInSubItems(puzzleId, false);
                matches = lstPuzzles.size();
            }
            // For example, a puzzle still paused gives one match and keeps its file, while one
            // found in none of the three lists loses its file.
            if (matches == 0) {
                AppUtility.deleteFileOrFolder(imagePath);
                if (!clearCache)
                    puzzleStore.resetPuzzle(puzzleId);
            }
        }
    }

    /**
     * Removes every downloaded entry matching puzzleId by name, saves, notifies listeners and
     * deletes images no longer used; returns false when nothing was removed.
     */
    public boolean removeFromDownloadedList(String puzzleId) {
        // The matches are captured before removal so their sub-item images can be cleaned up
        // afterwards.
        List deletedList = downloadedList.findByName(puzzleId, false);
        if (downloadedList.removeByName(puzzleId, true)) {
            downloadedList.save();
            // The position is taken before the rebuild, so it is the section's index as it was
            // before the removal; no listener call is made when the section was not shown.
            int positionUpdated = indexOfSection("C539B220-95C1-4251-9737-4FB1B9D314FD");
            if (positionUpdated != -1) {
                AppUtility.logDebug("PuzzleListDatabase", "removeFromDownloadedPuzzlesList");
                rebuildSections();
                // Updated when entries remain, removed when the section has become empty.
                if (getSectionPuzzles("C539B220-95C1-4251-9737-4FB1B9D314FD").size() > 0) {
                    notifyItemUpdated("C539B220-95C1-4251-9737-4FB1B9D314FD", positionUpdated, sections.size());

                } else {
                    notifyItemRemoved("C539B220-95C1-4251-9737-4FB1B9D314FD", positionUpdated, sections.size());

                }
            }
            // Image cleanup runs whether or not the section was shown.
            deleteImagesForPuzzles(deletedList);
            return true;
        }
        return false;
    }

    /**
     * Same flow as removeFromDownloadedList, applied to the favourite list.
     */
    public boolean removeFromFavouriteList(String puzzleId) {
        List deletedList = favouriteList.findByName(puzzleId, false);
        if (favouriteList.removeByName(puzzleId, true)) {
            favouriteList.save();
            int positionUpdated = indexOfSection("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810");
            if (positionUpdated != -1) {
                AppUtility.logDebug("PuzzleListDatabase", "removeFromFavouritePuzzlesList");
                rebuildSections();
                if (getSectionPuzzles("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810").size() > 0) {
                    notifyItemUpdated("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810",
                            positionUpdated, sections.size());
                } else {
                    notifyItemRemoved("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810",
                            positionUpdated, sections.size());
                }
            }
            deleteImagesForPuzzles(deletedList);
            return true;
        }
        return false;
    }

    /**
     * Adds coins without counting them as purchased; zero or negative amounts are ignored.
     */
    public void addEarnedCoins(int amount) {
        if (progressStore != null && amount > 0) {
            progressStore.addCoins(amount);
        }
    }

    /**
     * Tries the made-by-user, downloaded and favourite lists in that order and stops at the first
     * that removes something; for example a puzzle both downloaded and favourited is removed from
     * the downloaded list only.
     */
    public boolean removePuzzleFromAllLists(String puzzleId) {
        boolean removed = removeFromMadeByUserList(puzzleId);
        if (!removed)
            removed = removeFromDownloadedList(puzzleId);
        if (!removed)
            removed = removeFromFavouriteList(puzzleId);
        return removed;
    }

    /**
     * Returns the progress store's puzzle list, or null when there is no store.
     */
    public List getRecentPuzzles() {
        return progressStore != null ? progressStore.getPuzzleList() : null;
    }

    /**
     * Removes puzzleId from the made-by-user list, saves, notifies listeners and deletes its own
     * image if no other list uses it.
     */
    public boolean removeFromMadeByUserList(String puzzleId) {
        if (madeByUserList.removeByName(puzzleId, true)) {
            madeByUserList.save();

            // The position is read before the rebuild, as in the other remove methods.
            int positionUpdated = indexOfSection("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B");
            if (positionUpdated != -1) {
                AppUtility.logDebug("PuzzleListDatabase", "removeFromMadeByUserPuzzlesList");
                rebuildSections();
                // Both branches send onItemUpdated, so an emptied section still gets an update.
                if (getSectionPuzzles("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B").size() > 0) {
                    notifyItemUpdated(
                            "82CCB2D9-4828-4D33-AB2A-589EA39C2F4B",
                            positionUpdated,
                            sections.size());
                } else {
                    notifyItemUpdated(
                            "82CCB2D9-4828-4D33-AB2A-589EA39C2F4B",
                            positionUpdated,
                            sections.size());
                }
            }
            // Unlike the downloaded and favourite removals, the puzzle's own image is checked, not
            // its sub-items.
            deleteImageIfUnused(puzzleId, false);
            return true;
        }
        return false;
    }

    /**
     * Returns the shared sections list, rebuilding it when asked to or when it was never built.
     */
    public ArrayList getSections(boolean isRebuild) {
        if (isRebuild || sections == null) {
            rebuildSections();
        }
        return sections;
    }

    /**
     * Removes paused entries matching the id, cut, rotation and mirror flag, saves and notifies;
     * the image is checked for deletion only when isClearCache is true.
     */
    public boolean removeFromPausedList(String puzzleId, String gameCut, boolean isGameRotation, boolean isMirrorImage, boolean isClearCache) {
        // Nothing is saved or notified when no entry matched, and the method returns false.
        if (pausedList.removeMatching(puzzleId, gameCut, isGameRotation, isMirrorImage)) {
            pausedList.save();
            int positionUpdated = indexOfSection("E777052E-BE76-49E8-B994-5A06544D138B");
            if (positionUpdated != -1) {
                AppUtility.logDebug("PuzzleListDatabase", "removeFromPausedPuzzlesList");
                rebuildSections();
                if (getSectionPuzzles("E777052E-BE76-49E8-B994-5A06544D138B").size() > 0) {
                    notifyItemUpdated("E777052E-BE76-49E8-B994-5A06544D138B", positionUpdated, sections.size());
                } else {
                    notifyItemRemoved("E777052E-BE76-49E8-B994-5A06544D138B", positionUpdated, sections.size());
                }
            }
            if (isClearCache) {
                deleteImageIfUnused(puzzleId, false);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the progress store's combinedCtr value, or 0 when there is no store.
     */
    public double getProgressRatio() {
        return progressStore != null ? progressStore.combinedCtr() : 0;
    }

    /**
     * Registers the removal with the purchased list and, only after that succeeds, notifies
     * listeners, cleans up images and passes true to vh; any other outcome gives vh false.
     */
    public void removeFromPurchasedList(String puzzleUuid, ValueCallback vh) {
        // The matching items are read before the removal so their images can be cleaned up once it
        // completes.
        List deleteList = purchasedList.findItems(
        puzzleUuid, false);
        // The result arrives through the callback; a non-Boolean value is treated as a failure.
        purchasedList.registerPurchase(puzzleUuid, true, new ValueCallback() {
            @Override
            public void onValue(Object value) {
                if (value instanceof Boolean) {
                    boolean registerPurchaseComplete = ((Boolean) value).booleanValue();
                    if (registerPurchaseComplete) {
                        // The position is read before the rebuild, as in the other remove methods.
                        int positionUpdated = indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
                        if (positionUpdated != -1) {
                            AppUtility.logDebug("PuzzleListDatabase", "removeFromPurchasedPuzzlesList");
                            rebuildSections();
                            if (getSectionPuzzles("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 0) {
                                notifyItemUpdated(
                                "750BF63D-EE94-4505-AA5F-BB6684AC43D4",
                                positionUpdated,
                                sections.size());
                            } else {
                                notifyItemRemoved(
                                        "750BF63D-EE94-4505-AA5F-BB6684AC43D4",
                                        positionUpdated,
                                        sections.size());

                            }
                        }
                        // Images are removed only after a successful registration, so a failed
                        // call keeps them.
                        deleteImagesForPuzzles(deleteList);
                        if (vh != null)
                            vh.onValue(Boolean.valueOf(true));
                    } else {

                        if (vh != null)
                            vh.onValue(Boolean.valueOf(false));
                    }
                } else {

                    if (vh != null)
                        vh.onValue(Boolean.valueOf(false));
                }
            }
        });
    }

    /**
     * Returns the account only while it is signed in, otherwise null.
     */
    public UserAccount getAccount() {
        return isAccountReady() ? account : null;
    }

    /**
     * Resets progress, clears purchases, rebuilds and sends onItemAdded at the purchased section's
     * earlier position; exceptions are logged, not thrown.
     */
    public void resetPurchasesAndProgress() {
        try {
            // The position is taken before the clear, because an emptied purchased section may
            // drop out of the rebuilt list.
            int index = indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
            progressStore.reset();
            purchasedList.clear();
            AppUtility.logDebug("PuzzleListDatabase", "resetPurchaseAndProgressDataToNone");
            rebuildSections();
            if (index != -1) {
                notifyItemAdded("750BF63D-EE94-4505-AA5F-BB6684AC43D4",
                        index, sections.size());
            }
        } catch (Exception exc) {
            AppUtility.logInfo("PuzzleListDatabase", exc.getMessage());
        }
    }

    /**
     * Returns the display name, falling back to the login name when the display name is null or
     * empty; returns an empty string when no account is signed in.
     */
    public String getAccountName() {
        String name = "";
        if (isAccountReady()) {
            name = account.getDisplayName();
            if (name == null || name.length() == 0)
                name = account.getLoginName();
        }
        return name;
    }

    /**
     * Passes the values to progressStore.grantAchievementCoins and returns its result; false when
     * there is no store.
     */
    public boolean recordScore(int completedInDays, String details, long totalPlayed) {
        if (progressStore != null) {
            return progressStore.grantAchievementCoins(completedInDays, details, totalPlayed);
        }
        return false;
    }

    public int getStarCount() {
        return progressStore != null ? progressStore.getStarCount() : 0;
    }

    /**
     * Keeps and saves the account only when it is non-null and signed in; other values leave the
     * current account as it is.
     */
    public void setAccount(UserAccount userAccount) {
        if (userAccount != null && userAccount.isSignedIn()) {
            account = userAccount;
            userAccount.save(dbContext);
        }
    }

    public int getCoinCount() {
        return progressStore != null ? progressStore.getCoinCount() : 0;
    }

    /**
     * Records a played puzzle only when difficulty and completedInDays are both positive.
     */
    public void updateProgress(int puzzleDifficulty, int timesSolved, int posionDurationInMinutes, long completedInDays) {
        if (progressStore != null && puzzleDifficulty > 0 && completedInDays > 0) {
            progressStore.recordPuzzlePlayed(puzzleDifficulty, timesSolved, posionDurationInMinutes, completedInDays);
        }
    }

    /**
     * Returns older daily puzzles from the daily list, or an empty list when there is no daily
     * list.
     */
    public ArrayList getDailySuggestions(
            StoreItem lastPlayedPuzzle,
            int numberOfSuggestions,
            boolean excludeRecentlyPlayed,
            boolean randomizeResults) {
        ArrayList suggestions = new ArrayList();
        if (dailyList != null) {
            return dailyList.getOlderPuzzles(lastPlayedPuzzle,
                    numberOfSuggestions,
                    excludeRecentlyPlayed,
                    randomizeResults);
        }
        return suggestions;
    }

    /**
     * Spends coins through the progress store; zero or negative amounts are ignored.
     */
    public void spendCoins(int amount) {
        if (progressStore != null && amount > 0) {
            progressStore.spendCoins(amount);
        }
    }

    /**
     * Fetches purchases and syncs progress, then passes vc whether either reported a change;
     * without a signed-in account, or on an exception, vc gets false at once.
     */
    public void syncPurchasesWithRemote(ValueCallback vc) {
        try {
            // Both fields are reset per call, so overlapping calls share one count and one changed
            // flag.
            pendingPurchaseSyncs = 0;
            purchaseSyncChanged = false;
            if (isAccountReady()) {
                final ValueCallback syncProgressAndPurchaseDataWithRemoteSourceComplete = new ValueCallback() {
                    @Override
                    public void onValue(Object value) {
                        // A non-Boolean value counts as no change; for example true from the
                        // purchase fetch and false from the progress sync give vc true once both
                        // have arrived.
                        boolean changed = value instanceof Boolean && ((Boolean) value).booleanValue();
                        purchaseSyncChanged = purchaseSyncChanged || changed;
                        pendingPurchaseSyncs--;
                        if (vc != null && pendingPurchaseSyncs == 0) {
                            vc.onValue(Boolean.valueOf(purchaseSyncChanged));
                        }
                    }
                };
                // Purchase count before the fetch, compared afterwards to choose the listener
                // call.
                final int lastTotalPurchase = getSectionPuzzles("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size();
                pendingPurchaseSyncs++;
                // When the fetch reports a change and listeners exist, rebuilds and picks the call
                // from the counts: added when it was 0 and is now above 0, updated when it changed
                // and is still above 0, removed when it fell to 0, and nothing when the count is
                // the same.
                purchasedList.fetchFromServer(new ValueCallback() {
                    @Override
                    public void onValue(Object value) {
                        if (value instanceof Boolean) {
                            boolean changed = ((Boolean) value)
                                    .booleanValue();
                            if (changed && hasDataListeners()) {
                                AppUtility.logDebug("PuzzleListDatabase", "syncPurchaseAndProgressDataWithRemoteSource-syncDataWithRemoteSource");
                                rebuildSections();
                                int positionUpdated = indexOfSection("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
                                if (positionUpdated != -1) {
                                    if (lastTotalPurchase <= 0) {

                                        if (getSectionPuzzles("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 0) {

                                            notifyItemAdded(
                                                    "750BF63D-EE94-4505-AA5F-BB6684AC43D4",
                                                    positionUpdated,
                                                    sections.size());
                                        }
                                    } else if (lastTotalPurchase != getSectionPuzzles("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size()) {
                                        if (getSectionPuzzles("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 0) {
                                            notifyItemUpdated(
                                                    "750BF63D-EE94-4505-AA5F-BB6684AC43D4",
                                                    positionUpdated,
                                                    sections.size());

                                        } else {
                                            notifyItemRemoved(
                                                    "750BF63D-EE94-4505-AA5F-BB6684AC43D4",
                                                    positionUpdated,
                                                    sections.size());

                                        }
                                    }
                                }
                            }
                        }
                        // Completion is always forwarded, so the counter still reaches 0.
                        if (syncProgressAndPurchaseDataWithRemoteSourceComplete != null)
                            syncProgressAndPurchaseDataWithRemoteSourceComplete.onValue(value);
                    }
                });
                // The progress sync reports straight to the shared callback, without touching the
                // sections.
                pendingPurchaseSyncs++;
                progressStore.syncToServer(syncProgressAndPurchaseDataWithRemoteSourceComplete);
            } else {
                if (vc != null)
                    vc.onValue(Boolean.valueOf(false));
            }
        } catch (Exception exc) {
            if (vc != null)
                vc.onValue(Boolean.valueOf(false));
            AppUtility.logInfo("PuzzleListDatabase", exc.getMessage());
        }
    }

    /**
     * Searches the paused list by category with the true flag and returns the first entry whose
     * cut matches puzzleId ignoring case and whose rotation equals verticalPuzzle; null when none
     * matches.
     */
    public StoreItem findMadeByUserPuzzle(String puzzleCategory, String puzzleId, boolean verticalPuzzle) {
        if (pausedList != null) {
            Iterator iterator = pausedList.findByName(puzzleCategory, true).iterator();
            while (iterator.hasNext()) {
                StoreItem puzzle = (StoreItem) iterator.next();
                if (puzzle.getGameCut().equalsIgnoreCase(puzzleId) && puzzle.isGameRotation() == verticalPuzzle)
                    return puzzle;
            }
        }
        return null;
    }

    /**
     * Removes one occurrence of the listener, ignoring null.
     */
    public void removeDataListener(DataChangedListener dcl) {
        if (dcl != null) {
            dataListeners.remove(dcl);
            AppUtility.logInfo("PuzzleListDatabase", "dataChangedListener: " + dataListeners.size());
        }
    }

    /**
     * Returns the progress store's puzzles since timeMillis, or an empty list when there is no
     * store.
     */
    public List getPuzzlesSince(long timeMillis) {
        List list = new ArrayList();
        return progressStore != null ? progressStore
                .getPuzzlesSince(timeMillis) : list;
    }

    /**
     * Returns the progress store's analytics bundle, or null when there is no store.
     */
    public Bundle getStatsBundle() {
        return progressStore != null ? progressStore
                .buildAnalyticsBundle() : null;
    }

    /**
     * Returns the progress store's last achievement time, or 0 when there is no store.
     */
    public long getTotalPlayTime() {
        return progressStore != null ? progressStore.getLastAchievementTime() : 0;
    }

    /**
     * Builds suggestions on a new thread and hands them to vc on that thread, not on the caller's;
     * a failure at any point delivers an empty list instead.
     */
    public void loadPuzzlesAsync(final String puzzleId, final int numberOfSuggestedPuzzlesToReturn, final ValueCallback vc) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList suggested = loadSuggestedPuzzles(puzzleId, numberOfSuggestedPuzzlesToReturn);
                        if (vc != null) {
                            vc.onValue(suggested);
                        }
                    } catch (Exception exc) {
                        AppUtility.logException(exc);
                        if (vc != null) {
                            vc.onValue(new ArrayList());
                        }
                    }
                }
            }
            ).start();
        } catch (Exception exc) {
            AppUtility.logException(exc);
            if (vc != null) {
                vc.onValue(new ArrayList());
            }
        }
    }

    /**
     * Gathers candidates in priority order and returns clones of up to the requested number that
     * are plain, playable and not yet recorded in progress; an exception returns whatever was
     * gathered so far.
     */
    private ArrayList loadSuggestedPuzzles(String puzzleId, int numberOfSuggestedPuzzlesToReturn) {
        ArrayList suggestedPuzzles = new ArrayList();
        ArrayList candidates = new ArrayList();
        try {
            // The puzzle's own siblings come first, so suggestions favour its pack or category.
            List siblings = findSiblingList(puzzleId);
            PuzzleCategory dailySection = findSectionById("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1");
            PuzzleCategory puzzleIQSection = findSectionById("E4F0444F-313E-4648-8C85-D2334ED9DA62");
            PuzzleCategory specialSection = findSectionById("38EF3D7D-15EB-469E-AC97-9529BB836538");

            // The order of these calls is the order of preference among candidates.
            collectPlayablePuzzles(siblings, candidates);
            collectSectionPuzzles(dailySection, candidates);
            collectPlayablePuzzles(favouriteList.getItems(), candidates);
            collectPlayablePuzzles(downloadedList.getItems(), candidates);
            collectPlayablePuzzles(purchasedList.getItems(), candidates);
            collectSectionPuzzles(puzzleIQSection, candidates);
            collectPlayablePuzzles(pausedList.getItems(), candidates);
            collectSectionPuzzles(specialSection, candidates);
            Iterator iterator = candidates.iterator();
            while (iterator.hasNext()) {
                StoreItem candidate = (StoreItem) iterator.next();
                // A candidate is kept only if it is not the current puzzle, has no sub-items, is
                // paused, purchased or free, and has no progress record.
                if (!candidate.getUuid()
                        .equalsIgnoreCase(puzzleId) && candidate
                        .getSubItems()
                        .size() == 0 && (candidate
                        .isGamePaused() || candidate.isPurchased(false) || candidate
                        .getPrice() == 0) && progressStore
                        .getPuzzleRecord(candidate.getUuid()) == null) {
                    // contains compares against the clones already added, relying on StoreItem's
                    // equals to spot duplicates.
                    if (!suggestedPuzzles.contains(candidate)) {
                        StoreItem clone = candidate.clone();
                        // The clone's pending flag is set from the original's unlocked state,
                        // leaving the original unchanged.
                        clone.setPending(candidate.isUnlocked());

                        suggestedPuzzles.add(clone);
                        // The count is checked after each add, so a request of 0 still returns one
                        // suggestion when any candidate qualifies.
                        if (suggestedPuzzles.size() >= numberOfSuggestedPuzzlesToReturn) {
                            break;
                        }
                    }
                }
            }

        } catch (Exception exc) {
            AppUtility.logException(exc);
        }
        return suggestedPuzzles;
    }

    public int getPlayedCount() {
        return progressStore != null ? progressStore.getCompletedPuzzleCount() : 0;
    }

    /**
     * Counts purchased items directly, without a null check on the purchased list.
     */
    public int getPurchasedCount() {
        return purchasedList.getItems().size();
    }

    public PuzzleProgress getPuzzleRecord(String uuid) {
        return progressStore != null ? progressStore.getPuzzleRecord(uuid) : null;
    }

    /**
     * Returns the catalog's last fetch time when the catalog store exists, and the device clock
     * only otherwise.
     */
    public long getCurrentTime() {
        long currentTime = new Date().getTime();
        return puzzleStore != null ? puzzleStore.getLastFetchTime() : currentTime;
    }

    /**
     * Searches the visible sections, building them first if needed, and returns null when uuid is
     * not shown.
     */
    public PuzzleCategory findVisibleSection(String uuid) {
        if (sections == null)
            rebuildSections();

        Iterator iterator = sections.iterator();
        PuzzleCategory section;
        do {
            if (!iterator.hasNext())
                return null;

            section = (PuzzleCategory) iterator.next();
        } while (!section.getUuid().equalsIgnoreCase(uuid));

        return section;

    }

    /**
     * Collects the ids of a pack's sub-items and returns progressStore.filterCompletedPuzzles on
     * them; null when there is no store or the pack has no sub-items.
     */
    public List getRelatedPuzzleNames(String puzzleListUuid) {
        if (progressStore != null) {
            List items = findChildPuzzles(puzzleListUuid);
            if (items != null && items.size() > 0) {
                List uuids = new ArrayList();
                Iterator iterator = items.iterator();
                while (iterator.hasNext()) {
                    StoreItem subItem = (StoreItem) iterator.next();
                    uuids.add(subItem.getUuid());
                }
                return progressStore.filterCompletedPuzzles(uuids);
            }
        }
        return null;
    }

    /**
     * Returns the first top-level catalog item whose id matches ignoring case; sub-items are not
     * searched.
     */
    public StoreItem findPuzzleById(String uuid) {
        if (puzzleStore != null) {
            Iterator iterator = puzzleStore.getSections().iterator();
            while (iterator.hasNext()) {
                PuzzleCategory section = (PuzzleCategory) iterator.next();

                Iterator iterator1 = section.getItems().iterator();
                while (iterator1.hasNext()) {
                    StoreItem item = (StoreItem) iterator1.next();
                    if (item.getUuid().equalsIgnoreCase(uuid)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the progress store's summary string, or an empty string when there is no store.
     */
    public String getPlayerName() {
        String name = "";
        return progressStore != null ? progressStore.toSummaryString() : name;
    }

    /**
     * Returns the progress store's isAdFree value, or false when there is no store.
     */
    public boolean hasPendingSync() {
        return progressStore != null ? progressStore
                .isAdFree() : false;
    }

    public boolean isAccountReady() {
        return account != null && account.isSignedIn();
    }

    /**
     * Records a daily puzzle result only when difficulty and completedOn are positive and the id
     * is non-empty.
     */
    public void recordPuzzleResult(String dailyPuzzleUuid,
                                   int dailyPuzzleDifficulty,
                                   int userId,
                                   String deviceUuid,
                                   int scores,
                                   boolean countryCode,
                                   long completedOn) {
        if (progressStore != null
                && dailyPuzzleDifficulty > 0
                && completedOn > 0
                && dailyPuzzleUuid != null
                && dailyPuzzleUuid
                .length() > 0) {
            progressStore
                    .recordPuzzleSolution(
                            dailyPuzzleUuid,
                            dailyPuzzleDifficulty,
                            userId,
                            deviceUuid,
                            scores,
                            countryCode,
                            completedOn);
        }
    }

    /**
     * Marks the puzzle non-deletable, adds and saves it, notifies listeners and records the
     * download.
     */
    public void addToDownloadedList(StoreItem puzzle) {
        puzzle.setDeletable(false);
        downloadedList.add(puzzle, true);
        downloadedList.save();
        AppUtility.logDebug("PuzzleListDatabase", "addToDownloadedPuzzlesList");
        rebuildSections();
        int positionUpdated = indexOfSection("C539B220-95C1-4251-9737-4FB1B9D314FD");
        if (positionUpdated != -1) {
            // As in the other add methods, more than one entry means the section already existed,
            // so it is updated; a single entry means it has just appeared.
            if (getSectionPuzzles("C539B220-95C1-4251-9737-4FB1B9D314FD").size() > 1) {
                notifyItemUpdated(
                        "C539B220-95C1-4251-9737-4FB1B9D314FD",
                        positionUpdated,
                        sections.size());
            } else {
                notifyItemAdded(
                        "C539B220-95C1-4251-9737-4FB1B9D314FD",
                        positionUpdated,
                        sections.size());
            }
        }
        if (progressStore != null)
            progressStore.recordDownload();

    }

    /**
     * Returns the progress store's isAdImpressed value, or false when there is no store.
     */
    public boolean isTutorialDone() {
        return progressStore != null ? progressStore.isAdImpressed() : false;
    }

    /**
     * Same flow as addToDownloadedList for the favourite list, recording a favourite at the end.
     */
    public void addToFavouriteList(StoreItem puzzle) {
        puzzle.setDeletable(false);
        favouriteList.add(puzzle, true);
        favouriteList.save();
        AppUtility.logDebug("PuzzleListDatabase", "addToFavouritePuzzlesList");
        rebuildSections();
        int positionUpdated = indexOfSection(
                "F415F0A1-1FC6-4BF7-877F-D4D77EBBD810");
        if (positionUpdated != -1) {
            if (getSectionPuzzles("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810").size() > 1) {
                notifyItemUpdated(
                        "F415F0A1-1FC6-4BF7-877F-D4D77EBBD810",
                        positionUpdated,
                        sections.size());
            } else {
                notifyItemAdded(
                        "F415F0A1-1FC6-4BF7-877F-D4D77EBBD810",
                        positionUpdated,
                        sections.size());
            }
        }
        if (progressStore != null)
            progressStore.recordFavorite();

    }

    /**
     * True when the downloaded list has at least one entry matching puzzleId by name.
     */
    public boolean isDownloaded(String puzzleId) {
        List lstDownloadedList = downloadedList.findByName(puzzleId, false);
        return lstDownloadedList.size() > 0;
    }

    /**
     * Adds a user-made puzzle, the only add here that marks the puzzle deletable, then saves,
     * notifies and records it.
     */
    public void addToMadeByUserList(StoreItem puzzle) {
        puzzle.setDeletable(true);
        madeByUserList.add(puzzle, true);
        madeByUserList.save();
        AppUtility.logDebug("PuzzleListDatabase", "addToMadeByUserPuzzlesList");
        rebuildSections();
        int positionUpdated = indexOfSection("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B");
        if (positionUpdated != -1) {
            // Both branches send onItemUpdated, so the first made-by-user puzzle also produces an
            // update, not an add.
            if (getSectionPuzzles("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B").size() > 1) {
                notifyItemUpdated(
                        "82CCB2D9-4828-4D33-AB2A-589EA39C2F4B",
                        positionUpdated,
                        sections.size());
            } else {
                notifyItemUpdated(
                        "82CCB2D9-4828-4D33-AB2A-589EA39C2F4B",
                        positionUpdated,
                        sections.size());
            }
        }
        if (progressStore != null)
            progressStore.recordOwnPuzzle();
    }

    /**
     * True when the favourite list has at least one entry matching puzzleId by name.
     */
    public boolean isFavourite(String puzzleId) {
        List lstFavourites = favouriteList.findByName(puzzleId, false);
        return lstFavourites.size() > 0;
    }

    /**
     * Delegates to progressStore.recordBannerOpen when the store exists.
     */
    public void saveProgress() {
        if (progressStore != null)
            progressStore.recordBannerOpen();
    }

    /**
     * Same search as findMadeByUserPuzzle, returning whether a paused entry with this cut and
     * rotation exists.
     */
    public boolean isPuzzlePaused(String category, String gameCut, boolean isGameRotation) {
        Iterator iterator = pausedList.findByName(category, true).iterator();
        while (iterator.hasNext()) {
            StoreItem puzzle = (StoreItem) iterator.next();
            if (puzzle.getGameCut().equalsIgnoreCase(gameCut) && puzzle.isGameRotation() == isGameRotation) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to progressStore.recordBannerImpression when the store exists.
     */
    public void clearProgress() {
        if (progressStore != null)
            progressStore.recordBannerImpression();
    }

    /**
     * True when purchasedList.findItems returns at least one match for puzzleId.
     */
    public boolean isPurchased(String puzzleId) {
        List lstPurchased = purchasedList.findItems(puzzleId, false);
        return lstPurchased.size() > 0;
    }

    /**
     * Delegates to progressStore.recordInterstitial when the store exists.
     */
    public void saveStats() {
        if (progressStore != null)
            progressStore.recordInterstitial();

    }

    /**
     * True when purchasedList.findItemsFiltered returns at least one match for puzzleId.
     */
    public boolean hasPuzzleRecords(String puzzleId) {
        List lstPuzzle = purchasedList.findItemsFiltered(
        puzzleId, false);
        return lstPuzzle.size() > 0;
    }

}
