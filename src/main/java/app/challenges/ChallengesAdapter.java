/*
 * Adapts a list of challenge id strings to ChallengeViewHolder rows, handing each holder the
 * shared context and listener and letting the holder resolve the id into a challenge on bind.
 */
package app.challenges;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tek.games.net.jigsawpuzzle.R;

public class ChallengesAdapter extends RecyclerView.Adapter<ChallengeViewHolder> {

    private List items;
    private Context context;
    private ChallengeViewHolder.ChallengeListener listener;

    /**
     * Items must be Strings, since getItem and positionOf cast each element; stable ids are
     * enabled so the RecyclerView can match rows by id across data changes.
     */
    public ChallengesAdapter(Context context, List items, ChallengeViewHolder.ChallengeListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        super.setHasStableIds(true);
    }

    // Returns the list size when the id is not found
    public int positionOf(String itemId){
        // Compares ids case-insensitively and stops at the first match; for items a, b, c,
        // positionOf("B") is 1.
        int index = 0;
        for(Object o : items){
            String id = (String)o;
            if (id.equalsIgnoreCase(itemId)) {
                break;
            }
            index = index + 1;
        }
        return index;
    }

    public void bindChallenge(ChallengeViewHolder holder, int position) {
        holder.bind(context, getItem(position));
    }

    @Override public ChallengeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.challenges_tab_layout, parent, false);
        ChallengeViewHolder holder = new ChallengeViewHolder(view, listener);
        return holder;
    }

    @Override public int getItemCount(){
        return items.size();
    }

    /**
     * The stable id is the hash of the id string, so the same challenge id yields the same item id
     * across refreshes.
     */
    @Override public long getItemId(int position) {
        return getItem(position).hashCode();
    }

    @Override public void onBindViewHolder(ChallengeViewHolder holder, int position) {
        bindChallenge(holder, position);
    }

    public String getItem(int index) {
        return (String)this.items.get(index);
    }
}
