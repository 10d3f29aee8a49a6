/*
 * Fills a recycled row of ConfigSelectorAdapter from a ConfigItem, using one of two layouts chosen
 * by the item's type. The constructor looks up both layouts' views once and sets the row's width.
 * Each bind call then hides the layout it doesn't use, styles the row by selection state and, for
 * type 2, by distance from the selected index. It finally attaches a click handler that reports
 * the row's position to the listener.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtility;
import tek.games.net.jigsawpuzzle.R;

/**
 * Holds the views of one row, where one layout holds the image and label and the other holds the
 * title, footer and tag labels; only one layout is visible per bind.
 */
public class PuzzleItemHolder extends RecyclerView.ViewHolder {

    private RelativeLayout type1ItemHolder, type2ItemHolder;
    private RelativeLayout itemHolder;
    private LabelView label;
    private AppCompatImageView image;
    private LabelView titleLabel;
    private LabelView footerLabel;
    private LabelView tagLabel;

    private ConfigSelectorAdapter adapter;
    /**
     * Kept so type 2 rows far from the selection can shrink to their content width, while nearer
     * rows use itemWidth.
     */
    private int wrapContentWidth;
    private int itemWidth;

    public PuzzleItemHolder(View itemView, ConfigSelectorAdapter adapter, int gridItemWidth) {
        super(itemView);
        this.adapter = adapter;
        this.itemHolder = itemView.findViewById(R.id.pnlItemHolder);

        //type 1
        this.type1ItemHolder = itemView.findViewById(R.id.pnlType1ItemHolder);
        this.label = itemView.findViewById(R.id.labelView);
        this.image = itemView.findViewById(R.id.imageView);

        //type 2
        this.type2ItemHolder = itemView.findViewById(R.id.pnlType2ItemHolder);
        this.titleLabel = itemView.findViewById(R.id.titleLabelView);
        this.footerLabel = itemView.findViewById(R.id.footerLabelView);
        this.tagLabel = itemView.findViewById(R.id.tagLabelView);

        this.wrapContentWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;
        this.itemWidth = gridItemWidth;

        // Sets the holder width before any bind, so type 1 rows, which bind never resizes, keep
        // the grid width.
        ViewGroup.LayoutParams layoutParams = this.itemHolder.getLayoutParams();
        layoutParams.width = gridItemWidth;
        this.itemHolder.setLayoutParams(layoutParams);

        // The footer shows the puzzle-size string with its "XX" placeholder and all spaces
        // stripped, so it is fixed for the holder's life and bind only toggles its visibility.
        this.footerLabel.setText(this.footerLabel.getContext().getResources().getString(R.string.puzzle_size_value).replace("XX", "").replace(" ", ""));
        this.tagLabel.setVisibility(View.GONE);
    }

    /**
     * Any exception while binding is logged and swallowed, so a failure part way leaves the row
     * partly styled and without this bind's click handler.
     */
    public void bind(final ConfigItem item, final int position, final int selectedIndex, final ConfigSelectorAdapter.SelectionListener listener) {
        try {
            if (item.getType() == 1) {
                this.type2ItemHolder.setVisibility(View.GONE);
                this.type1ItemHolder.setVisibility(View.VISIBLE);

                this.label.setText(item.getTitleResId());
                // Image height and top margin come from the item in dp and are converted to pixels
                // for this device.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.image.getLayoutParams();
                layoutParams.height = AppUtility.dpToPx(this.image.getContext(), item.getHeightDp());
                layoutParams.setMargins(0, AppUtility.dpToPx(this.image.getContext(), item.getTopMarginDp()), 0, 0);
                this.image.setLayoutParams(layoutParams);

                // Type 1 rows only mark the selected item: gold image and label at full size,
                // others white, dimmed to 0.8 and scaled to 0.95.
                if (item.isSelected()) {
                    this.image.setImageResource(item.getGoldImageRes());
                    this.label.setTextColor(this.label.getContext().getResources().getColor(R.color.colorGold));
                    this.itemHolder.setAlpha(1F);
                    this.itemHolder.setScaleX(1F);
                    this.itemHolder.setScaleY(1F);
                } else {
                    this.image.setImageResource(item.getImageRes());
                    this.label.setTextColor(this.label.getContext().getResources().getColor(R.color.colorWhite));
                    this.itemHolder.setAlpha(0.8F);
                    this.itemHolder.setScaleX(0.95F);
                    this.itemHolder.setScaleY(0.95F);
                }
            } else if (item.getType() == 2) {
                ViewGroup.LayoutParams layoutParams = this.itemHolder.getLayoutParams();

                this.type1ItemHolder.setVisibility(View.GONE);
                this.type2ItemHolder.setVisibility(View.VISIBLE);
                // The title drops spaces and the letter x, so a title such as "4 x 4" shows as
                // "44".
                this.titleLabel.setText(this.titleLabel.getContext().getResources().getString(item.getTitleResId()).replace(" ", "").replace("x", ""));

                if (item.isSelected()) {
                    this.titleLabel.setTextColor(this.label.getContext().getResources().getColor(R.color.colorGold));
                    this.footerLabel.setTextColor(this.label.getContext().getResources().getColor(R.color.colorGold));
                    this.footerLabel.setVisibility(View.VISIBLE);
                    this.itemHolder.setAlpha(1F);
                    this.itemHolder.setScaleX(1.05F);
                    this.itemHolder.setScaleY(1.05F);
                    layoutParams.width = this.itemWidth;

                    // Only the selected row animates its tag; every other path stops the
                    // animation, so a recycled row doesn't keep animating.
                    if (item.hasTag()){
                        this.tagLabel.setTextColor(this.tagLabel.getContext().getResources().getColor(R.color.colorLessGold));
                        this.tagLabel.setVisibility(View.VISIBLE);
                        this.tagLabel.startAnimation(0, 700, 200, R.color.progressbar_color);
                    }
                    else {
                        this.tagLabel.setVisibility(View.GONE);
                        this.tagLabel.stopAnimation();
                    }
                } else {
                    this.image.setImageResource(item.getImageRes());
                    this.titleLabel.setTextColor(this.label.getContext().getResources().getColor(R.color.colorWhite));
                    this.footerLabel.setVisibility(View.GONE);

                    // For example with selectedIndex 4, positions 3 and 5 give offset 1 and keep
                    // itemWidth, while position 1 gives offset 3 and takes wrap-content width.
                    int offet = Math.abs(position - selectedIndex);
                    if (offet == 1) {
                        this.itemHolder.setAlpha(0.85F);
                        this.itemHolder.setScaleX(0.90F);
                        this.itemHolder.setScaleY(0.90F);
                        layoutParams.width = this.itemWidth;
                    } else {
                        this.itemHolder.setAlpha(0.8F);
                        this.itemHolder.setScaleX(0.85F);
                        this.itemHolder.setScaleY(0.85F);
                        layoutParams.width = this.wrapContentWidth;
                    }

                    if (item.hasTag()){
                        this.tagLabel.setTextColor(this.tagLabel.getContext().getResources().getColor(R.color.colorWhite));
                        this.tagLabel.setVisibility(View.VISIBLE);
                        this.tagLabel.stopAnimation();
                    }
                    else {
                        this.tagLabel.setVisibility(View.GONE);
                        this.tagLabel.stopAnimation();
                    }
                }

                // Layout params are applied once at the end, so all width changes in the branches
                // above take effect together.
                this.itemHolder.setLayoutParams(layoutParams);
            }

            // Notify the listener with this item's position when it is clicked
            this.itemHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onIndexSelected(position);
                }
            });
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }
}
