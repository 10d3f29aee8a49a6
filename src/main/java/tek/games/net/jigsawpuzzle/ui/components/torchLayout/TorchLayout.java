package tek.games.net.jigsawpuzzle.ui.components.torchLayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Tutorial panel. Its explanation view is the child tagged "info" (android:tag="info"). With the
 * torch enabled the panel dims everything behind it except a round spot of light that follows
 * the child tagged "torch" (for example the moving hand), so the player's eye goes there.
 */
public class TorchLayout extends RelativeLayout {

    private static final String INFO_TAG = "info";
    private static final String TORCH_TAG = "torch";

    private boolean torchEnabled = false;
    private final Paint veilPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int veilColor = Color.argb(150, 0, 0, 0);

    public TorchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getInfoView() {
        return findViewWithTag(INFO_TAG);
    }

    public void setTorchEnabled(boolean enabled) {
        // Redraws only on a real change; while the torch is on, dispatchDraw keeps scheduling
        // frames itself.
        if (torchEnabled != enabled) {
            torchEnabled = enabled;
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (torchEnabled) {
            // Searched on every frame, so a torch child added or re-tagged later is picked up.
            View target = findViewWithTag(TORCH_TAG);
            if (target != null && target.getVisibility() == VISIBLE && target.getWidth() > 0) {
                // Centre of the target in this panel's coordinates, including any translation the
                // tutorial animations give it or its holders.
                float cx = target.getWidth() / 2f;
                float cy = target.getHeight() / 2f;
                View view = target;
                // getX and getY include translation, so summing them up the parent chain follows
                // animated holders as well.
                while (view != this && view != null) {
                    cx += view.getX();
                    cy += view.getY();
                    view = view.getParent() instanceof View ? (View) view.getParent() : null;
                }
                // Example: a 100x80 target gives a 120 px radius, fully clear out to 72 px and
                // fading to the veil colour at 120.
                float radius = Math.max(target.getWidth(), target.getHeight()) * 1.2f;
                veilPaint.setShader(new RadialGradient(cx, cy, radius,
                        new int[]{Color.TRANSPARENT, Color.TRANSPARENT, veilColor}, new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
                // The veil is drawn before the children, so the panel's own views stay undimmed on
                // top of it.
                canvas.drawRect(0, 0, getWidth(), getHeight(), veilPaint);
                // The spot follows a moving target, so keep drawing while the torch is on.
                postInvalidateOnAnimation();
            }
        }
        super.dispatchDraw(canvas);
    }
}
