package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView for the short selector lists: flings are slowed by per-axis factors and items can
 * be brought to the centre (with a CenterScrollingLinearLayoutManager the smooth scroll stops
 * with the item centred).
 */
public class CustomRecyclerView extends RecyclerView {

    private double scrollFactorX = 1.0;
    private double scrollFactorY = 1.0;

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fling velocities are multiplied by these factors; 0.35 keeps a fling to about a third.
     */
    public void setScrollFactors(double factorX, double factorY) {
        this.scrollFactorX = factorX;
        this.scrollFactorY = factorY;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // The cast truncates toward zero: a velocity of 3000 with factor 0.35 becomes 1050.
        return super.fling((int) (velocityX * scrollFactorX), (int) (velocityY * scrollFactorY));
    }

    public void centerOnPosition(int position) {
        // The scroll stops centred only when the layout manager is a
        // CenterScrollingLinearLayoutManager.
        smoothScrollToPosition(position);
    }

    /**
     * Jumps to fromPosition at once and, after delayMs, scrolls smoothly to centre toPosition.
     */
    public void smoothCenterOnPosition(int fromPosition, final int toPosition, long delayMs) {
        // The instant jump happens now; the smooth scroll starts from there after delayMs.
        scrollToPosition(fromPosition);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                centerOnPosition(toPosition);
            }
        }, delayMs);
    }
}
