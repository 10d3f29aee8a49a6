/*
 * Holds the label, image and border frame of one language row and binds a LanguageItem to them.
 * Clicks on the border go to the owning adapter, which changes the selection and refreshes the
 * affected rows. Those rows are bound again, so the border drawable follows each item's selected
 * flag.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import tek.games.net.jigsawpuzzle.R;

public class LanguageViewHolder extends RecyclerView.ViewHolder {
    private LabelView label;
    private ImageView image;
    private RelativeLayout border;
    private LanguageAdapter adapter;

    public LanguageViewHolder(View itemView, LanguageAdapter adapter) {
        super(itemView);

        this.adapter = adapter;
        label = (LabelView) itemView.findViewById(R.id.labelView);
        image = (ImageView) itemView.findViewById(R.id.imageView);
        border = (RelativeLayout) itemView.findViewById(R.id.labelViewBorder);
    }

    private void updateBorder(LanguageItem item){
        // A selected item gets the highlighted frame drawable; every other item gets the plain
        // one.
        if(item.isSelected())
        {
            border.setBackgroundResource(R.drawable.floating_frame_dark_selected);
        }
        else{
            border.setBackgroundResource(R.drawable.floating_frame_dark);
        }
    }

    public void bind(final LanguageItem item) {
        label.setText(item.getName());
        image.setImageResource(item.getImageResId());
        // The listener is replaced on every bind because a holder is reused for different
        // positions. Capturing the item keeps each click tied to the data currently shown.
        border.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.selectLanguage(item);
            }
        });
        updateBorder(item);
    }
}
