/*
 * Holds one background row, made of a thumbnail image and a border layout whose drawable marks the
 * selected option, and forwards taps to the owning adapter.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import tek.games.net.jigsawpuzzle.R;

public class BackgroundViewHolder extends RecyclerView.ViewHolder
{
    private BackgroundSelectionAdapter adapter;
    private LinearLayout borderLayout;
    private ImageView imageView;

    public BackgroundViewHolder(@NonNull View view, BackgroundSelectionAdapter adapter) {
        super(view);

        this.adapter=adapter;
        imageView = view.findViewById(R.id.imageView);
        borderLayout= view.findViewById(R.id.imageViewBorder);
    }

    private void updateBorder(BackgroundOption tile){
        if(tile.isSelected())
            borderLayout.setBackgroundResource(R.drawable.floating_frame_dark_selected);
        else
            borderLayout.setBackgroundResource(R.drawable.floating_frame_dark);
    }

    /**
     * Rebinding replaces the click listener, so a recycled holder always forwards the tile it
     * currently shows. The border is recomputed from the tile's selected flag on every bind.
     */
    public void bind(BackgroundOption tile)
    {
        imageView.setImageBitmap(tile.getThumbnail());

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.selectBackground(tile);
            }
        });
        updateBorder(tile);
    }

}
