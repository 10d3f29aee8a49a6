/*
 * Shows one puzzle piece in the inventory list and starts dragging it out. startDrag hands the
 * bound piece to the DragContainer and, only when the drag begins, removes it from the inventory
 * adapter at its current position.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtility;
import puzzle.PuzzlePiece;
import tek.games.net.jigsawpuzzle.R;

public class InventoryViewHolder extends RecyclerView.ViewHolder
{
    private ImageView imageView;
    private PuzzlePieceInventoryAdapter listener;
    private DragContainer dragContainer;

    private PuzzlePiece item;

    public InventoryViewHolder(View view, PuzzlePieceInventoryAdapter listener, DragContainer dragContainer) {
        super(view);
        imageView= view.findViewById(R.id.imageView);
        this.listener=listener;
        this.dragContainer=dragContainer;
    }

    public void bindItem(PuzzlePiece piece)
    {
        try {
            // Pieces without a bitmap are bound with an empty image, so this recycled holder does
            // not keep the previous piece.
            item = piece;
            if (piece!=null && piece.hasBitmap()) {
                imageView.setImageBitmap(piece.getBitmap());
                // Keeps the piece's index in step with the row it is shown in.
                item.setIndex(this.getLayoutPosition());
            } else {
                imageView.setImageBitmap(null);
            }
        }
        catch (Exception e) {
            AppUtility.logInfo("InventoryViewHolder", "populateItem ERR");
        }
    }

    public void startDrag(View anchorView, LabelSide side, int dragSource)
    {
        // Negative when the holder is not bound to a position, in which case no drag starts.
        int inventoryIndex= getBindingAdapterPosition();
        if(inventoryIndex>-1 && anchorView !=null)
        {
            item.setIndex(inventoryIndex);
            item.setDefaultDragOffset(side);
            // Left and top are set to -1 before the piece is handed to the drag container.
            item.setLeft(-1);
            item.setTop(-1);

            AppUtility.logDebug("InventoryViewHolder", "item drag start 0");
            boolean started= dragContainer.beginDrag(anchorView, null, item, 0, "i", dragSource);

            if(started)
            {
                listener.removePiece(item, inventoryIndex,false);
                AppUtility.logDebug("InventoryViewHolder", "item drag start 1");
            }
        }
    }

    public void startDragSide(View anchorView, boolean right, int dragSource){
        // Maps to the opposite label side, so right gives LabelSide.LEFT.
        startDrag(anchorView, right?LabelSide.LEFT:LabelSide.RIGHT, dragSource);
    }

}
