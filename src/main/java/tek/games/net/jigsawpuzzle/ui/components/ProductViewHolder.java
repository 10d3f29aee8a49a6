/*
 * Renders one ProductItem as a shop tile, with coin count text, a coin icon, an optional price tag
 * and an optional discount badge, and sends a tap on the panel to a ProductClickListener. bind
 * fills every view from the item, and recycle clears the images and the click listener.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import tek.games.net.jigsawpuzzle.R;

public class ProductViewHolder extends RecyclerView.ViewHolder {
    private FrameLayout panel;
    private ImageView coinIcon;
    private LabelView coinCountLabel;
    private ImageView discountIcon;
    private LabelView priceTagLabel;

    private Context context;

    public ProductViewHolder(@NonNull View itemView, Context context) {
        super(itemView);
        this.context=context;
        panel= (FrameLayout)itemView.findViewById(R.id.pnlItemHolder);

        coinCountLabel= itemView.findViewById(R.id.txtItemCoinCount);

        coinIcon= itemView.findViewById(R.id.imgItemCoinCount);
        priceTagLabel= itemView.findViewById(R.id.txtItemPriceTag);
        discountIcon= itemView.findViewById(R.id.imgItemDiscountTag);
    }

    /**
     * Each view is null-checked before it is cleared.
     */
    public void recycle(){

        if(coinIcon!=null)
            coinIcon.setImageBitmap(null);

        if(discountIcon!=null)
            discountIcon.setImageBitmap(null);

        if(panel!=null)
            panel.setOnClickListener(null);
    }

    public void bind(final ProductItem item, final ProductClickListener listener)
    {
        coinCountLabel.setText(item.getCoinsText());

        // Without a context the icon keeps whatever size its layout gives it.
        if(context!=null)
        {
            // Theme dimensions at indexes 7 and 6 of R.styleable.puzzle_play give the icon width and
            // height; the size is applied only when both are positive.
            int layoutMinWidth= (int)context.getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(7, 0);
            int layoutMinHeight = (int)context.getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(6, 0);

            // Layout params are reassigned only when they differ, since setLayoutParams requests a
            // new layout.
            if(layoutMinWidth > 0 && layoutMinHeight > 0){
                ViewGroup.LayoutParams coinIconParams = coinIcon.getLayoutParams();
                if (coinIconParams.width != layoutMinWidth || coinIconParams.height != layoutMinHeight) {
                    coinIconParams.width = layoutMinWidth;
                    coinIconParams.height = layoutMinHeight;
                    coinIcon.setLayoutParams(coinIconParams);
                }
            }
        }

        coinIcon.setImageResource(item.getIconRes());

        // The price tag is hidden rather than shown empty when the item has no price label.
        if(item.getPriceLabel()!=null && item.getPriceLabel().length()>0){
            priceTagLabel.setVisibility(View.VISIBLE);
            priceTagLabel.setText(item.getPriceLabel());
        }
        else
            priceTagLabel.setVisibility(View.GONE);

        // Zero means the item has no discount icon.
        if(item.getDiscountIconRes()!=0){
            discountIcon.setVisibility(View.VISIBLE);
            discountIcon.setImageResource(item.getDiscountIconRes());
        }
        else
            discountIcon.setVisibility(View.GONE);

        // The listener is checked only at tap time, so with a null listener a tap does nothing.
        panel.setOnClickListener(null);
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                    listener.onProductClick(item);
            }
        });
    }
}
