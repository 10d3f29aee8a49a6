/*
 * Binds one SortOption to a row with a label, a clickable border and a radio button. A click on
 * the border passes the option's order to SectionSortAdapter.selectSortOrder. The adapter then
 * changes the checked flags and rebinds the rows, and the radio button is set again from the
 * option.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import tek.games.net.jigsawpuzzle.R;

public class SortOptionHolder extends RecyclerView.ViewHolder {
    private LabelView label;
    private LinearLayout border;
    private RadioButton radioButton;
    private SectionSortAdapter adapter;

    public SortOptionHolder(View itemView, SectionSortAdapter adapter) {
        super(itemView);
        this.adapter = adapter;

        this.label = itemView.findViewById(R.id.txtSortOption);
        this.border = itemView.findViewById(R.id.sortOptionBorder);
        this.radioButton = itemView.findViewById(R.id.sortOptionRadioButton);
    }

    private void updateChecked(SortOption option) {
        this.radioButton.setChecked(option.isChecked());
    }

    public void bind(final SortOption option) {
        this.label.setText(option.getTitleResId());

        // The click goes to the adapter rather than toggling the radio button here, so the adapter
        // keeps exactly one option checked and the radio buttons follow on rebind.
        this.border.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.selectSortOrder(option.getSortOrder());
            }
        });

        updateChecked(option);
    }
}
