/*
 * Backs the puzzle-piece inventory list and keeps a second, unshown list of pieces set aside from
 * it. Pieces move between the two through moveToOther and restoreFromOther, and are added or
 * removed by id. Each list change sends the matching RecyclerView notification, can play a pick or
 * put sound, and reports both list sizes to the count listener. Rows are built as
 * InventoryViewHolder with the shared DragContainer, and release frees every piece at the end of
 * the adapter's life.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.analytics.SoundManager;
import app.util.AppUtility;
import puzzle.PuzzlePiece;
import tek.games.net.jigsawpuzzle.R;

public class PuzzlePieceInventoryAdapter extends RecyclerView.Adapter {

    /**
     * Displayed pieces, shared by reference with the caller; getItemCount and binding read only
     * this list.
     */
    private ArrayList pieces;
    /**
     * Pieces taken out of the display by moveToOther; they still count in getTotalCount and
     * getAllPieces.
     */
    private ArrayList otherPieces;

    private Context context;
    private DragContainer dragContainer;
    private OnCountChangedListener listener;

    public PuzzlePieceInventoryAdapter(ArrayList pieces, Context context, DragContainer dragContainer, OnCountChangedListener listener) {
        this.pieces = pieces;
        this.context = context;
        this.otherPieces = new ArrayList();
        this.dragContainer = dragContainer;
        this.listener = listener;
    }

    public interface OnCountChangedListener {
        void onCountChanged(int pieceCount, int otherCount);
    }

    /**
     * Plays a named sound effect after waitTime; nothing plays when no context was given.
     */
    private void trackEvent(long waitTime, String eventTracker) {
        if(this.context != null)
            SoundManager.getInstance(this.context).playEffect(eventTracker, waitTime);
    }

    @Override
    public InventoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(this.context).inflate(R.layout.puzzle_piece_inventory_row_layout, null);
        return new InventoryViewHolder(itemView, this, this.dragContainer);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindPiece((InventoryViewHolder) holder, position);
    }

    public void bindPiece(InventoryViewHolder holder, int position) {
        PuzzlePiece piece = (PuzzlePiece) this.pieces.get(position);
        holder.bindItem(piece);
    }

    /**
     * Looks the piece up by its ids string, ignoring case, rather than trusting the given
     * position; when the found index differs from the caller's position, the whole list is
     * refreshed after the removal.
     */
    public void removePiece(PuzzlePiece piece, int position, boolean silent) {
        try {
            if (this.pieces != null && piece != null) {
                // Locks on the list itself so the search and removal are not interleaved with
                // other code that synchronizes on the same list.
                synchronized (this.pieces) {
                    int pos = -1;
                    if (this.pieces.size() > 0) {
                        boolean found = false;
                        for (Object item : this.pieces) {
                            // pos counts from -1 so it equals the index of the current item inside
                            // the loop.
                            pos++;
                            PuzzlePiece piece2 = (PuzzlePiece) item;
                            if (piece.getIds().equalsIgnoreCase(piece2.getIds())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                            pos = -1;
                    }

                    if (pos > -1)
                        removePieceAt(pos, silent);
                    else if (position > -1 && this.pieces.size() > position)
                        notifyItemRemoved(position);

                    if (pos != position) {
                        AppUtility.logDebug("PuzzlePieceInventoryAdapter", "removeItem-> " + pos + " != " + position);
                        notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * With includeOtherPieces false, a piece counts as present if any piece in either list
     * contains its ids, which keeps addPiece from duplicating a piece already in the inventory or
     * set aside.
     */
    public boolean containsPiece(PuzzlePiece selectedPiece, boolean includeOtherPieces){
        boolean hasItem = false;

        if(!includeOtherPieces) {
            if (pieces != null && pieces.size() > 0) {
                for (Object item : this.pieces) {
                    PuzzlePiece piece = (PuzzlePiece) item;

                    if (piece.containsIdsOf(selectedPiece)) {
                        hasItem = true;
                        break;
                    }
                }
            }

            if (!hasItem) {
                if (this.otherPieces != null && this.otherPieces.size() > 0) {
                    for (Object item : this.otherPieces) {
                        PuzzlePiece piece = (PuzzlePiece) item;

                        if (piece.containsIdsOf(selectedPiece)) {
                            hasItem = true;
                            break;
                        }
                    }
                }
            }
        }

        return hasItem;
    }

    /**
     * An oversized position is clamped to the last index, so with three pieces and position 5 the
     * piece is inserted at index 2; with an empty list it is appended and reported at 0.
     */
    public void addPiece(int position, PuzzlePiece selectedPiece, boolean silent, boolean includeOtherPieces) {
        if(!containsPiece(selectedPiece, includeOtherPieces)) {
            if(this.pieces.size() <= position)
                position = this.pieces.size()-1;

            if (position == -1) {
                position = 0;
                this.pieces.add(selectedPiece);
            } else
                this.pieces.add(position, selectedPiece);

            // The insertion is announced before the count callback, so a listener that reads the
            // adapter sees the new row already registered.
            notifyItemInserted(position);
            if (!silent)
                trackEvent(0, "puzzle_inventory_put");

            if(this.listener != null)
                this.listener.onCountChanged(this.pieces.size(), this.otherPieces.size());
        }
        else
            AppUtility.logDebug("PuzzlePieceInventoryAdapter", "list already has this item");
    }

    /**
     * Takes the piece out of otherPieces before adding it back, so the returned piece is not found
     * in otherPieces by the duplicate check in addPiece.
     */
    public void restoreFromOther(int otherPosition, int restoredPos, boolean silent) {
        if(this.otherPieces.size() > otherPosition) {
            PuzzlePiece piece = (PuzzlePiece) this.otherPieces.remove(otherPosition);
            addPiece(restoredPos, piece, silent, true);
        }
    }

    /**
     * The piece is copied to otherPieces first, then removed from pieces, so the count callback
     * from removePieceAt already reports the new sizes of both lists.
     */
    public void moveToOther(int position, boolean silent) {
        if(this.pieces.size() > position) {
            this.otherPieces.add(this.pieces.get(position));
            removePieceAt(position, silent);
        }
    }

    /**
     * Out-of-range positions are ignored without notifying or calling back.
     */
    public void removePieceAt(int position, boolean silent) {
        if(this.pieces.size() > position) {
            this.pieces.remove(position);
            notifyItemRemoved(position);

            if(!silent)
                trackEvent(0, "puzzle_inventory_pick");

            if (this.listener != null)
                this.listener.onCountChanged(this.pieces.size(), this.otherPieces.size());
        }
    }

    public boolean hasOtherPieces() {
        return this.otherPieces.size() > 0;
    }

    public ArrayList getOtherPieces() {
        return this.otherPieces;
    }

    public ArrayList getPieces() {
        return this.pieces;
    }

    /**
     * With no set-aside pieces this returns the live pieces list itself; otherwise it returns a
     * new list with displayed pieces first, then set-aside ones.
     */
    public ArrayList getAllPieces() {
        if(hasOtherPieces()) {
            ArrayList list = new ArrayList();
            list.addAll(this.pieces);
            list.addAll(this.otherPieces);
            return list;
        }
        else
            return this.pieces;
    }

    @Override
    public int getItemCount() {
        if (this.pieces != null)
            return this.pieces.size();
        return 0;
    }

    /**
     * Counts ids rather than pieces, summing countIds over both lists.
     */
    public int getTotalCount() {
        int count = 0;
        if(this.pieces != null) {
            for (PuzzlePiece p : (ArrayList<PuzzlePiece>) this.pieces) {
                count += p.countIds();
            }
        }

        if(this.otherPieces != null) {
            for (PuzzlePiece p : (ArrayList<PuzzlePiece>) this.otherPieces) {
                count += p.countIds();
            }
        }

        return count;
    }

    /**
     * Releases every piece in both lists and drops the lists, so methods that read the lists
     * directly can't be used after this; getItemCount then returns 0.
     */
    public void release() {
        try {
            if (this.pieces != null) {
                for (int i = 0; i < this.pieces.size(); i++) {
                    PuzzlePiece piece = (PuzzlePiece) this.pieces.get(i);
                    piece.release(true);
                }

                this.pieces.clear();
                this.pieces = null;
            }

            if (this.otherPieces != null) {
                for (int i = 0; i < this.otherPieces.size(); i++) {
                    PuzzlePiece piece = (PuzzlePiece) this.otherPieces.get(i);
                    piece.release(true);
                }

                this.otherPieces.clear();
                this.otherPieces = null;
            }
        }
        catch(Exception e) {
            AppUtility.logException(e);
        }
    }
}
