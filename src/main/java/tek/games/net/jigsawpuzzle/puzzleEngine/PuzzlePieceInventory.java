/*
 * Holds puzzle pieces in a RecyclerView strip. The adapter keeps them in two sets: visible pieces
 * and hidden "other" pieces. Pieces move between the two sets when the edge-only or bounding-box
 * filters change, and they are handed to or taken back from the play area. Drops arrive either as
 * Android DragEvents through onDrag or as DropInfo through onContainerDrop. Both paths resolve a
 * target position and insert the piece; on a drag end that nobody accepted, they pass it to the
 * ItemDragEndListener instead. Contents persist as a JSON file that restoreSavedPieces reads and
 * saveState writes. A setupInventory variant must run before createAdapter or restoreSavedPieces,
 * because those rely on the layout manager, drag container and count listener it stores.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import app.analytics.SoundManager;
import puzzle.PuzzlePiece;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.InventoryViewHolder;
import tek.games.net.jigsawpuzzle.ui.components.LabelSide;
import tek.games.net.jigsawpuzzle.ui.components.PuzzlePieceInventoryAdapter;
import app.util.AppUtility;
import app.util.PuzzlePieceBuilder;

public class PuzzlePieceInventory extends RecyclerView implements View.OnDragListener, DragContainer.ContainerDropListener {
    /**
     * Receives a piece whose drag ended with a false result, in both onDrag and onContainerDrop,
     * always with fromPlay and animate false; when no listener is set, the inventory re-adds the
     * piece itself at the resolved position.
     */
    public interface ItemDragEndListener {
        void onDragEndNoOwner(int position, PuzzlePiece piece, boolean fromPlay, boolean animate);
    }

    private PuzzlePieceInventoryAdapter adapter;
    private PuzzlePieceInventoryAdapter.OnCountChangedListener adapterListener;
    private LinearLayoutManager layoutManager;
    private DragContainer dragContainer;
    private String tag;
    /**
     * Sticky flag: once set, it stays true until setupInventoryWithOrientation resets it.
     * restoreSavedPieces also sets it, so saveState writes after a restore even if nothing moved.
     */
    private boolean stateDirty = false;
    /**
     * Total of visible plus hidden pieces captured in createAdapter; isStateDirty compares the
     * current total against it.
     */
    private int savedItemCount = 0;
    /**
     * When non-null, only pieces whose bounds centre lies inside this rect stay visible.
     */
    Rect boundingBoxFilter;
    /**
     * Selects the "rotating" or "noneRotating" path segment of the state file, besides being
     * stored from setup.
     */
    private boolean manualFilter = false;
    private boolean largeScreen = false;
    private String stateKey = "";
    private String puzzleKey = "";
    /**
     * When true, only pieces whose isEdge() is true stay visible.
     */
    boolean zoomFilterActive = false;
    /**
     * BOTTOM gives a horizontal strip and a background rotated by 90 degrees; any other value
     * gives a vertical strip.
     */
    private LabelSide orientation = LabelSide.RIGHT;
    private PuzzlePieceInventory.ItemDragEndListener dragEndListener;
    /**
     * Last piece read from a drag event's local state; used as a fallback for events where the
     * local state is not read or is null.
     */
    PuzzlePiece lastDragPiece;

    public PuzzlePieceInventory(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.tag = "";
        this.boundingBoxFilter = null;
    }

    /**
     * Passes the event name and value to SoundManager's playEffect; the filter and import methods
     * call it.
     */
    private void logEvent(long val, String event) {
        SoundManager manager = SoundManager.getInstance(this.getContext());
        manager.playEffect(event, val);
    }

    /**
     * Does nothing when no adapter exists, for example before createAdapter or after
     * disposeAdapter.
     */
    public void insertPiece(int targetPosition, PuzzlePiece data, boolean fromPlay, boolean animate) {
        if(this.adapter != null)
            this.adapter.addPiece(targetPosition, data, fromPlay, animate);
    }

    public void importPieces(ArrayList<PuzzlePiece> iPieces) {
        if(this.adapter != null && iPieces != null && iPieces.size() > 0) {
            logEvent(50L, "puzzle_inventory_import");
            // Every imported piece is passed the same target index, computed once before the loop,
            // and marked fromPlay with animation.
            int targetPos = this.getVisibleTargetIndex();
            Iterator it = iPieces.iterator();

            while(it.hasNext()) {
                PuzzlePiece pc = (PuzzlePiece)it.next();
                this.adapter.addPiece(targetPos, pc, true, true);
            }
        }

    }

    /**
     * Reapplies both filters in two passes over the adapter's lists, then may widen a sparse
     * bounding-box result. The getAllItemsCount guard also ensures the adapter is non-null.
     */
    private void refreshVisibility() {
        if(this.getAllItemsCount() > 0) {
            int targetHiddenPiecesPos = this.getVisibleTargetIndex();

            PuzzlePiece pc;
            boolean visible;
            // Walks hidden pieces from the end, so restoring one does not shift the indices still
            // to be visited.
            for(int hiddenCount = this.adapter.getOtherPieces().size() - 1; hiddenCount >= 0; --hiddenCount) {
                pc = (PuzzlePiece)this.adapter.getOtherPieces().get(hiddenCount);
                visible = !this.zoomFilterActive || pc.isEdge();
                if(visible && this.boundingBoxFilter != null) {
                    Rect endCount = pc.getBounds();
                    visible = this.boundingBoxFilter.contains(endCount.centerX(), endCount.centerY());
                }

                if(visible) {
                    this.adapter.restoreFromOther(hiddenCount, targetHiddenPiecesPos, true);
                    // After the first restore, later restored pieces land at a random index in 0
                    // to itemCount-2. A fresh Random is seeded from nanoTime on each pick.
                    if(this.adapter.getItemCount() > 1) {
                        targetHiddenPiecesPos = (new Random(System.nanoTime())).nextInt(this.adapter.getItemCount() - 1);
                    }
                }
            }

            // Second pass, also from the end, moves visible pieces that fail the filters into the
            // hidden list. Pieces restored above pass the same test, so they stay visible.
            for(int ix = this.adapter.getPieces().size() - 1; ix >= 0; --ix) {
                pc = (PuzzlePiece)this.adapter.getPieces().get(ix);
                visible = !this.zoomFilterActive || pc.isEdge();
                if(visible && this.boundingBoxFilter != null) {
                    Rect bounds = pc.getBounds();
                    visible = this.boundingBoxFilter.contains(bounds.centerX(), bounds.centerY());
                }

                if(!visible) {
                    this.adapter.moveToOther(ix, true);
                }
            }

            int matchCount;
            // Threshold is 16 on tablets and 10 otherwise; expansion stops after restoring half of
            // it.
            if(this.largeScreen) {
                matchCount = 16;
            } else {
                matchCount = 10;
            }

            // When the bounding box leaves too few pieces visible, also reveal pieces that only intersect it
            if(this.boundingBoxFilter != null && !this.zoomFilterActive && this.getAllItemsCount() > matchCount * 2 && this.getVisibleItemsCount() < matchCount) {
                // Example on a phone: 40 pieces in total and 3 visible satisfies 40 > 20 and 3 <
                // 10. Up to 5 hidden pieces whose bounds merely intersect the box are restored,
                // giving at most 8 visible.
                int expandedCount = 0;

                for(int hiddenIx = this.adapter.getOtherPieces().size() - 1; hiddenIx >= 0; --hiddenIx) {
                    Rect bounds = ((PuzzlePiece)this.adapter.getOtherPieces().get(hiddenIx)).getBounds();
                    if(this.boundingBoxFilter.intersects(bounds.left, bounds.top, bounds.right, bounds.bottom)) {
                        this.adapter.restoreFromOther(hiddenIx, targetHiddenPiecesPos, true);
                        if(this.adapter.getItemCount() > 1) {
                            targetHiddenPiecesPos = (new Random(System.nanoTime())).nextInt(this.adapter.getItemCount() - 1);
                        }

                        ++expandedCount;
                        if(expandedCount >= matchCount / 2) {
                            break;
                        }
                    }
                }

                AppUtility.logDebug("PuzzlePieceInventory", "expanding zoomFilter result by -> " + expandedCount + " to " + this.getVisibleItemsCount());
            }
        }

    }

    /**
     * Static so callers can remove a saved inventory without a view instance; the path is built
     * the same way as for the instance methods.
     */
    public static void deleteSavedState(Context context, String puzzleKey, boolean rotationEnabled, String stateKey) {
        String roomKey = buildStateFilePath(context, puzzleKey, rotationEnabled, stateKey);
        AppUtility.deleteFileOrFolder(roomKey);
    }

    private boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * For DragEvent actions 1, 2 and 3 (started, location, drop), takes the adapter position of
     * the child under the pointer; a pointer where x plus y is not positive is ignored. Otherwise
     * it falls back to the dragged piece's own index if it is from 0 up to itemCount-2. Failing
     * that, it uses the middle of the visible range plus one. Example: first visible 4 and last
     * visible 10 give (4+10)/2+1 = 8. The getDragPiece call also refreshes lastDragPiece.
     */
    private int resolveDragPosition(View v, DragEvent event) {
        int action = event.getAction();
        int initialPiecesPos = -1;
        if(action == 1 || action == 2 || action == 3) {
            RecyclerView rv = (RecyclerView)v;
            View targetView = rv.findChildViewUnder(event.getX(), event.getY());
            if(targetView != null && event.getX() + event.getY() > 0.0F) {
                initialPiecesPos = rv.getChildAdapterPosition(targetView);
            }
        }

        if(initialPiecesPos == -1) {
            PuzzlePiece p = this.getDragPiece(event);
            if(p != null && p.getIndex() > -1 && p.getIndex() < this.adapter.getItemCount() - 1) {
                initialPiecesPos = p.getIndex();
            } else {
                initialPiecesPos = (this.layoutManager.findFirstVisibleItemPosition() + this.layoutManager.findLastVisibleItemPosition()) / 2 + 1;
            }
        }

        return initialPiecesPos;
    }

    /**
     * Same resolution as resolveDragPosition, driven by DropInfo coordinates and its piece, with
     * findChildViewUnder called on this view.
     */
    private int resolveDropPosition(DragContainer.DropInfo dropInfo) {
        int action = dropInfo.getAction();
        int initialPiecesPos = -1;
        if(action == 1 || action == 2 || action == 3) {
            View targetView = this.findChildViewUnder(dropInfo.getX(), dropInfo.getY());
            if(targetView != null && dropInfo.getX() + dropInfo.getY() > 0) {
                initialPiecesPos = this.getChildAdapterPosition(targetView);
            }
        }

        if(initialPiecesPos == -1) {
            PuzzlePiece p = dropInfo.getPiece();
            if(p != null && p.getIndex() > -1 && p.getIndex() < this.adapter.getItemCount() - 1) {
                initialPiecesPos = p.getIndex();
            } else {
                initialPiecesPos = (this.layoutManager.findFirstVisibleItemPosition() + this.layoutManager.findLastVisibleItemPosition()) / 2 + 1;
            }
        }

        return initialPiecesPos;
    }

    /**
     * Clamps the position into the completely visible range before looking up its view. Example:
     * range 3 to 7 with target 10 gives 7. Returns the view's window coordinates only when both
     * are non-negative, and null otherwise or when any exception is logged.
     */
    private int[] getItemScreenLocation(int targetPiecePos) {
        int[] targetLocation = null;

        try {
            if(this.layoutManager != null) {
                int minPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
                int maxPos = this.layoutManager.findLastCompletelyVisibleItemPosition();
                int targetPos = targetPiecePos < minPos?minPos:(targetPiecePos > maxPos?maxPos:targetPiecePos);
                View targetView = this.layoutManager.findViewByPosition(targetPos);
                if(targetView != null) {
                    int[] loc = new int[2];
                    targetView.getLocationInWindow(loc);
                    if(loc[0] >= 0 && loc[1] >= 0) {
                        targetLocation = new int[]{loc[0], loc[1]};
                    }
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }

        return targetLocation;
    }

    /**
     * For action 4 (ACTION_DRAG_ENDED) the local state is not read, so the cached lastDragPiece is
     * returned. For other actions a non-null local state replaces the cache.
     */
    private PuzzlePiece getDragPiece(DragEvent event) {
        PuzzlePiece p = null;
        if(event.getAction() != 4) {
            p = (PuzzlePiece)event.getLocalState();
        }

        if(p == null) {
            p = this.lastDragPiece;
        } else {
            this.lastDragPiece = p;
        }

        return p;
    }

    /**
     * Each slash and dot in the keys becomes an underscore, so each key forms one directory name.
     * Example: puzzleKey "a/b.png" becomes "a_b_png", giving
     * <historyDir>/a_b_png/rotating/<stateKey>/puzzleInventory.tmp.
     */
    private static String buildStateFilePath(Context context, String puzzleKey, boolean rotationEnabled, String stateKey) {
        String puzzleDirPath = AppUtility.getPuzzleHistoryDir(context) + "/" + puzzleKey.replace("/", "_").replace(".", "_") + "/" + (rotationEnabled?"rotating":"noneRotating") + "/" + stateKey.replace("/", "_").replace(".", "_");
        return puzzleDirPath + "/puzzleInventory.tmp";
    }

    /**
     * Returns the file's JSON when a saved state exists; otherwise a default with zero count,
     * empty pieceList and zero cWidth and cHeight; on any error an empty object with no keys.
     */
    private JSONObject getSavedStateJSONObject() {
        JSONObject inventoryState = new JSONObject();

        try {
            if(this.hasSavedStateFile()) {
                String jSonString = AppUtility.readFileText(this.getStateHistoryFilePath());
                inventoryState = new JSONObject(jSonString);
            } else {
                inventoryState.put("itemCount", 0);
                inventoryState.put("pieceList", new JSONArray());
                inventoryState.put("cWidth", 0);
                inventoryState.put("cHeight", 0);
            }
        } catch (Exception e) {
            AppUtility.logDebug("PuzzlePieceInventory", "Error in getSavedStateJSONObject");
            inventoryState = new JSONObject();
        }

        return inventoryState;
    }

    private String getStateHistoryFilePath() {
        // Passes manualFilter as the rotationEnabled argument, so this flag picks the path
        // segment.
        return buildStateFilePath(this.getContext(), this.puzzleKey, this.manualFilter, this.stateKey);
    }

    /**
     * Picks an insertion index near the top of the visible strip. With items present, a first
     * visible position of 0 becomes 1, so the piece lands after the first item; example: 5 items
     * with first visible 0 give 1. A value above count+1 is pulled down to count-1, and negatives
     * such as -1 become 0.
     */
    private int getVisibleTargetIndex() {
        int targetIndex = 0;
        if(this.getVisibleItemsCount() > 0) {
            targetIndex = this.layoutManager.findFirstVisibleItemPosition();
        }

        if(this.getVisibleItemsCount() > 0 && targetIndex == 0) {
            targetIndex = 1;
        }

        if(targetIndex > this.getVisibleItemsCount() + 1) {
            targetIndex = this.getVisibleItemsCount() - 1;
        }

        if(targetIndex < 0) {
            targetIndex = 0;
        }

        return targetIndex;
    }

    /**
     * True only when the file exists, is non-empty, parses as JSON and has itemCount above 0. Any
     * exception is logged with the read contents and yields false.
     */
    public static boolean hasSavedState(Context context, String puzzleKey, boolean rotationEnabled, String stateKey) {
        String historyFileContents = "";
        String historyFilePath = buildStateFilePath(context, puzzleKey, rotationEnabled, stateKey);

        try {
            if((new File(historyFilePath)).exists()) {
                historyFileContents = AppUtility.readFileText(historyFilePath);
                if(historyFileContents != null && historyFileContents.length() > 0) {
                    JSONObject state = new JSONObject(historyFileContents);
                    if(state.getInt("itemCount") > 0) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            AppUtility.logDebug("PuzzlePieceInventory", "hasSavedState (static) -> " + historyFileContents);
            AppUtility.logException(e);
        }

        return false;
    }

    public void clearSavedState() {
        AppUtility.deleteFileOrFolder(this.getStateHistoryFilePath());
    }

    /**
     * After this, every adapter-guarded method acts as if the inventory were empty until
     * createAdapter runs again.
     */
    public void disposeAdapter() {
        AppUtility.logDebug("PuzzlePieceInventory", "dispose");
        if(this.adapter != null) {
            this.adapter.release();
            this.adapter = null;
        }
    }

    /**
     * Removes and returns the piece at the first visible position, or null when none are visible.
     * With setLocation, the piece's left and top are set to that row's window coordinates when
     * getItemScreenLocation finds them.
     */
    public PuzzlePiece takeFirstPiece(boolean setLocation) {
        PuzzlePiece p = null;
        if(this.getVisibleItemsCount() > 0) {
            int targetPiecePos = this.layoutManager.findFirstVisibleItemPosition();
            p = (PuzzlePiece)this.adapter.getPieces().get(targetPiecePos);
            if(setLocation) {
                int[] loc = this.getItemScreenLocation(targetPiecePos);
                if(loc != null) {
                    p.setLeft(loc[0]);
                    p.setTop(loc[1]);
                }
            }

            this.adapter.removePieceAt(targetPiecePos, true);
        }

        return p;
    }

    /**
     * Scans visible pieces from last to first and removes only the first match found, comparing
     * getIds() case-insensitively. Returns null when nothing matches.
     */
    public PuzzlePiece takePieceByName(String pName, boolean setLocation) {
        PuzzlePiece p = null;
        if(this.getVisibleItemsCount() > 0) {
            for(int ix = this.getVisibleItemsCount() - 1; ix >= 0; --ix) {
                if(((PuzzlePiece)this.adapter.getPieces().get(ix)).getIds().equalsIgnoreCase(pName)) {
                    p = (PuzzlePiece)this.adapter.getPieces().get(ix);
                    if(setLocation) {
                        int[] loc = this.getItemScreenLocation(ix);
                        if(loc != null) {
                            p.setLeft(loc[0]);
                            p.setTop(loc[1]);
                        }
                    }

                    this.adapter.removePieceAt(ix, true);
                    break;
                }
            }
        }

        return p;
    }

    /**
     * Each piece is inserted at the front of the result while walking backwards, so the list keeps
     * adapter order. Hidden pieces are left in the adapter.
     */
    public ArrayList<PuzzlePiece> takeAllPieces() {
        ArrayList pList = new ArrayList();
        if(this.getVisibleItemsCount() > 0) {
            for(int ix = this.getVisibleItemsCount() - 1; ix >= 0; --ix) {
                pList.add(0, (PuzzlePiece)this.adapter.getPieces().get(ix));
                this.adapter.removePieceAt(ix, true);
            }
        }

        return pList;
    }

    /**
     * Returns null when no child is under the point, when its holder is not an
     * InventoryViewHolder, or when an exception is logged.
     */
    public InventoryViewHolder getPieceViewAt(float x, float y) {
        try {
            View view = this.findChildViewUnder(x, y);
            if(view != null) {
                int targetPiecePos = this.getChildAdapterPosition(view);
                RecyclerView.ViewHolder holder = this.findViewHolderForAdapterPosition(targetPiecePos);
                if(holder != null && holder instanceof InventoryViewHolder) {
                    return (InventoryViewHolder)holder;
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }

        return null;
    }

    @Override
    public boolean onContainerDrop(DragContainer.DropInfo dropInfo) {
        int action = dropInfo.getAction();
        int targetPiecePos = this.resolveDropPosition(dropInfo);
        PuzzlePiece p = dropInfo.getPiece();
        if(p != null && this.adapter != null) {
            switch(action) {
            case 1:
            case 2:
            case 5:
            case 6:
                if(dropInfo.getPiece() != null) {
                    return true;
                }
                break;
            case 3:
                AppUtility.logDebug("PuzzlePieceInventory", "ACTION_DROP -> mAdapter.addItem");
                this.adapter.addPiece(targetPiecePos, p, false, false);
                return true;
            case 4:
                AppUtility.logDebug("PuzzlePieceInventory", "ACTION_DRAG_ENDED");
                if(!dropInfo.getResult()) {
                    if(this.dragEndListener != null) {
                        this.dragEndListener.onDragEndNoOwner(targetPiecePos, p, false, false);
                    } else {
                        this.adapter.addPiece(targetPiecePos, p, false, false);
                    }
                }

                return true;
            }

            return false;
        } else {
            return false;
        }
    }

    public boolean hasBoundingBoxFilter() {
        return this.boundingBoxFilter != null;
    }

    public boolean isZoomFilterActive() {
        return this.zoomFilterActive;
    }

    public boolean containsPiece(PuzzlePiece piece) {
        return this.adapter != null?this.adapter.containsPiece(piece, false):false;
    }

    public boolean hasSavedStateFile() {
        return hasSavedState(this.getContext(), this.puzzleKey, this.manualFilter, this.stateKey);
    }

    @Override
    public PuzzlePieceInventoryAdapter getAdapter() {
        return this.adapter;
    }

    public int getAllInnerItemsCount() {
        return this.adapter != null?this.adapter.getTotalCount():0;
    }

    /**
     * Visible plus hidden pieces; getVisibleItemsCount and getHiddenItemsCount give the two parts.
     */
    public int getAllItemsCount() {
        return this.adapter != null?this.adapter.getItemCount() + this.adapter.getOtherPieces().size():0;
    }

    /**
     * Counts edge pieces in both the visible and hidden lists, so the result does not depend on
     * the active filters.
     */
    public int getEdgeItemsCount() {
        int edgeCount = 0;
        Iterator it;
        if(this.adapter != null) {
            for(it = this.adapter.getPieces().iterator(); it.hasNext(); ) {
                PuzzlePiece pc = (PuzzlePiece)it.next();
                if(pc.isEdge()) {
                    ++edgeCount;
                }
            }

            PuzzlePiece pc1;
            for(it = this.adapter.getOtherPieces().iterator(); it.hasNext(); ) {
                pc1 = (PuzzlePiece)it.next();
                if(pc1.isEdge()) {
                    ++edgeCount;
                }
            }
        }

        return edgeCount;
    }

    public int getHiddenItemsCount() {
        return this.adapter != null?this.adapter.getOtherPieces().size():0;
    }

    /**
     * Returns the stored pieceList without building pieces; a missing file or any read or parse
     * error yields an empty array.
     */
    public JSONArray getRawPuzzlePiecesFromSavedState() {
        JSONArray jsonPuzzlePieceList = new JSONArray();
        if(this.hasSavedStateFile()) {
            try {
                String jsonString = AppUtility.readFileText(this.getStateHistoryFilePath());
                JSONObject pState = new JSONObject(jsonString);
                jsonPuzzlePieceList = pState.getJSONArray("pieceList");
            } catch (Exception e) {
                AppUtility.logException(e);
                jsonPuzzlePieceList = new JSONArray();
            }
        }

        return jsonPuzzlePieceList;
    }

    public int getVisibleItemsCount() {
        return this.adapter != null?this.adapter.getItemCount():0;
    }

    /**
     * Once the count differs from savedItemCount, the flag is latched true. Example: 20 pieces at
     * createAdapter and 19 now makes it dirty, and it stays dirty if the count returns to 20.
     */
    public boolean isStateDirty() {
        if(!this.stateDirty) {
            this.stateDirty = this.savedItemCount != this.getAllItemsCount();
        }

        return this.stateDirty;
    }

    public void setupInventory(DragContainer pieces, String puzzleKey, String tag, String stateKey, boolean manualFilter, PuzzlePieceInventoryAdapter.OnCountChangedListener adapterListener) {
        this.setupInventoryWithOrientation(pieces, puzzleKey, tag, stateKey, manualFilter, LabelSide.RIGHT, adapterListener);
    }

    /**
     * Stores everything createAdapter and the position helpers need and resets the dirty flag.
     * BOTTOM creates a horizontal layout manager (0), any other side a vertical one (1).
     * largeScreen set here chooses the refreshVisibility thresholds.
     */
    public void setupInventoryWithOrientation(DragContainer pieces, String puzzleKey, String tag, String stateKey, boolean manualFilter, LabelSide orientation, PuzzlePieceInventoryAdapter.OnCountChangedListener adapterListener) {
        AppUtility.logDebug("PuzzlePieceInventory", "init");
        this.setHasFixedSize(true);
        this.dragContainer = pieces;
        this.puzzleKey = puzzleKey;
        this.tag = tag;
        this.stateKey = stateKey;
        this.stateDirty = false;
        this.manualFilter = manualFilter;
        this.adapterListener = adapterListener;
        this.largeScreen = AppUtility.isTablet(this.getContext());
        this.orientation = orientation;
        if(orientation == LabelSide.BOTTOM) {
            this.layoutManager = new LinearLayoutManager(this.getContext(), 0, false);
        } else {
            this.layoutManager = new LinearLayoutManager(this.getContext(), 1, false);
        }

        this.setLayoutManager(this.layoutManager);
    }

    public void setupInventoryWithBottomFlag(DragContainer pieces, String puzzleKey, String tag, String stateKey, boolean manualFilter, boolean bottomOrientation, PuzzlePieceInventoryAdapter.OnCountChangedListener adapterListener) {
        this.setupInventoryWithOrientation(pieces, puzzleKey, tag, stateKey, manualFilter, bottomOrientation ? LabelSide.BOTTOM : LabelSide.RIGHT, adapterListener);
    }

    /**
     * Always creates the adapter, with an empty list when there is no saved file or reading fails.
     * Returns {pieceCount, total of countIds()}, for example {0,0} with no readable state.
     */
    public int[] restoreSavedPieces(ArrayList<PuzzlePiece> iPieces, Activity activity) {
        ArrayList puzzlePieceList = new ArrayList();
        if(this.hasSavedStateFile()) {
            try {
                this.stateDirty = true;
                String jsonString = AppUtility.readFileText(this.getStateHistoryFilePath());
                JSONObject pState = new JSONObject(jsonString);
                JSONArray jsonPuzzlePieceList = pState.getJSONArray("pieceList");
                puzzlePieceList = PuzzlePieceBuilder.readPuzzlePieceListFromJSON(this.getContext(), jsonPuzzlePieceList, iPieces, null);
            } catch (Exception e) {
                AppUtility.logException(e);
                puzzlePieceList = new ArrayList();
            }
        }

        int totalCount = puzzlePieceList.size();
        int moveCount = 0;

        PuzzlePiece pc;
        // Each piece's id count is added after it is read. The returned array holds {pieceCount,
        // totalIds} and is {0,0} when there is no readable saved state.
        for(Iterator it = puzzlePieceList.iterator(); it.hasNext(); moveCount += pc.countIds()) {
            pc = (PuzzlePiece)it.next();
        }

        this.createAdapter(puzzlePieceList, activity);
        return new int[]{totalCount, moveCount};
    }

    /**
     * Writes only when pieces exist and the state is dirty. cWidth and cHeight are always stored
     * as 0. Returns true after writing and false on an exception or when nothing was written. With
     * an adapter holding no pieces at all, it deletes the state file instead.
     */
    public boolean saveState() {
        if(this.getAllItemsCount() > 0 && this.isStateDirty()) {
            try {
                JSONObject historyPathException = new JSONObject();
                historyPathException.put("itemCount", this.getAllItemsCount());
                historyPathException.put("pieceList", PuzzlePieceBuilder.piecesToJson(this.adapter.getAllPieces()));
                historyPathException.put("cWidth", 0);
                historyPathException.put("cHeight", 0);
                String command = historyPathException.toString();
                if(command != null && command.length() > 0) {
                    AppUtility.writeTextFile(this.getStateHistoryFilePath(), command);
                }

                return true;
            } catch (Exception e) {
                AppUtility.logException(e);
                return false;
            }
        } else {
            if(this.adapter != null && this.getAllItemsCount() == 0) {
                AppUtility.logDebug("PuzzlePieceInventory", "saveCurrentState -> deleteSavedState");
                this.clearSavedState();
            }

            return false;
        }
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        int action = event.getAction();
        int targetPiecePos = this.resolveDragPosition(v, event);
        PuzzlePiece p = this.getDragPiece(event);
        switch(action) {
        case 1:
        case 2:
        case 5:
        case 6:
            if(event.getLocalState() instanceof PuzzlePiece) {
                return true;
            }
            break;
        case 3:
            AppUtility.logDebug("PuzzlePieceInventory", "ACTION_DROP -> mAdapter.addItem");
            this.adapter.addPiece(targetPiecePos, p, false, false);
            return true;
        case 4:
            AppUtility.logDebug("PuzzlePieceInventory", "ACTION_DRAG_ENDED");
            if(!event.getResult()) {
                if(this.dragEndListener != null) {
                    this.dragEndListener.onDragEndNoOwner(targetPiecePos, p, false, false);
                } else {
                    this.adapter.addPiece(targetPiecePos, p, false, false);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Passing null removes the box filter and is the only case that calls logEvent. Either way,
     * visibility is recomputed at once.
     */
    public void setBoundingBoxInventoryFilter(Rect bb) {
        if(bb == null) {
            this.logEvent(25L, "puzzle_inventory_filter_box");
        }

        this.boundingBoxFilter = bb;
        this.refreshVisibility();
    }

    /**
     * Refreshes with filterActive applied. When manual is false, the previous flag is restored
     * afterwards, so the edge filter affects only this refresh and not later ones such as a
     * bounding-box change.
     */
    public void setManualFilter(boolean filterActive, boolean manual) {
        this.logEvent(30L, manual?"puzzle_inventory_filter_manual":"puzzle_inventory_filter_box");
        boolean prevState = this.zoomFilterActive;
        this.zoomFilterActive = filterActive;
        this.refreshVisibility();
        if(!manual) {
            this.zoomFilterActive = prevState;
        }

    }

    /**
     * Replaces any existing adapter and takes the current total as the baseline for isStateDirty.
     * Off the main thread, the adapter is attached through the activity's UI thread. If activity
     * is null there, the adapter is created but not attached.
     */
    public void createAdapter(ArrayList<PuzzlePiece> iPieces, Activity activity) {
        this.adapter = new PuzzlePieceInventoryAdapter(iPieces, this.getContext(), this.dragContainer, this.adapterListener);
        this.savedItemCount = this.getAllItemsCount();
        this.setOnDragListener(this);
        if(this.isOnMainThread()) {
            this.setAdapter(this.adapter);
        } else if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PuzzlePieceInventory.this.setAdapter(PuzzlePieceInventory.this.adapter);
                }
            });
        }

    }

    public void setOnItemDragEndWithNoOwnerListener(PuzzlePieceInventory.ItemDragEndListener l) {
        this.dragEndListener = l;
    }

    /**
     * Overwrites only itemCount and pieceList, keeping other keys already in the saved file, and
     * writes regardless of the dirty flag. A null list does nothing, and exceptions are only
     * logged.
     */
    public void setFixedPuzzlePiecesAndSaveState(JSONArray jsonPieceList) {
        if(jsonPieceList != null) {
            try {
                JSONObject savedState = this.getSavedStateJSONObject();
                savedState.put("itemCount", jsonPieceList.length());
                savedState.put("pieceList", jsonPieceList);
                String command = savedState.toString();
                if(command != null && command.length() > 0) {
                    AppUtility.writeTextFile(this.getStateHistoryFilePath(), command);
                }
            } catch (Exception e) {
                AppUtility.logException(e);
            }
        }

    }

    /**
     * Decodes the puzzle image as the strip background. The target height is the screen height
     * minus twice iconInset, and dims[0] from getImageSizeAndSample is used as the decode scale.
     * Styled dimensions 25 and 28 of puzzle_play supply iconInset and iconSize. Any exception only
     * logs its message, leaving the background unchanged.
     */
    public void setInventoryBackgroundImage(String puzzleKey) {
        try {
            int[] screenSize = AppUtility.getScreenDimensions(this.getContext(), true);
            int iconInset = (int)this.getContext().getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(25, 0.0F);
            int iconSize = (int)this.getContext().getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(28, 0.0F);
            int reqHeight = screenSize[1] - 2 * iconInset;
            int[] dims = AppUtility.getImageSizeAndSample(this.getContext(), puzzleKey, iconSize, reqHeight);
            int targetScale = dims[0];
            if(AppUtility.isLowMemoryDevice()) {
                // On memory-constrained devices the subsample factor is raised: at least 8 on low
                // memory and at least 4 on mid memory. For example, a factor of 1 becomes 8
                // and 4 respectively, which shrinks the decoded bitmap.
                if(targetScale < 8) {
                    targetScale = Math.max(targetScale * 4, 8);
                }
            } else if(AppUtility.isMidMemoryDevice() && targetScale < 4) {
                targetScale = Math.max(targetScale * 2, 4);
            }

            Bitmap mBitmap = AppUtility.loadBitmap(this.getContext(), puzzleKey, targetScale, Bitmap.Config.ARGB_8888);
            // A horizontal strip shows the image rotated by 90 degrees.
            if(this.orientation == LabelSide.BOTTOM) {
                mBitmap = AppUtility.rotateBitmap(mBitmap, 90);
            }

            BitmapDrawable background = new BitmapDrawable(this.getResources(), mBitmap);
            this.setBackground(background);
        } catch (Exception e) {
            AppUtility.logDebug("PuzzlePieceInventory", "setInventoryBackgroundImage -> " + e.getMessage());
        }

    }
}
