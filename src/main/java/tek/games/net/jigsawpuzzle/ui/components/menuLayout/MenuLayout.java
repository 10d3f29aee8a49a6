/*
 * Shows a popup menu next to an anchor view. Children added to this layout are moved into an inner
 * holder, and dispatchDraw paints a rounded box, a pointer arrow and a shadow behind them.
 * showFromView works out the placement and stores the anchor, menu and arrow rectangles and the
 * below/left flags in fields. It then calls positionMenu, which hides the layout, sets the inner
 * holder's margins and posts showMenu on a Handler after the given delay. showMenu and hideMenu
 * can fade the outer holder and play a sound, and a touch down outside the inner holder fades the
 * menu away. init must run before any child is added, and showFromView needs a parent and a first
 * child in the inner holder.
 */
package tek.games.net.jigsawpuzzle.ui.components.menuLayout;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.analytics.SoundManager;
import app.util.AppUtility;

import tek.games.net.jigsawpuzzle.R;

/**
 * <code>MenuLayout</code> shows a floating menu box with an arrow pointing at its anchor view.
 */


public class MenuLayout extends FrameLayout  {

    /**
     * The outer holder is what the fades animate; the inner holder receives the menu content and
     * is positioned by its margins.
     */
    private FrameLayout outerHolder;
    private RelativeLayout innerHolder;
    /**
     * Posts delayed showMenu calls; any still pending are cleared on detach.
     */
    private Handler handler = new Handler();
    /**
     * Pixel defaults, used until initPaints replaces them with dp conversions.
     */
    private int arrowSize = 20, cornerRadius = 11, borderWidth = 2, shadowOffset = 5;
    private Paint fillPaint =new Paint(), borderPaint= new Paint(), shadowPaint= new Paint();
    /**
     * Set by showFromView: the menu goes below when the anchor is in the upper half of the parent,
     * and the anchor counts as left when it is in the left half.
     */
    private boolean isMenuBelow = false, isAnchorLeft= false;
    /**
     * Held in the parent's local coordinates; while anchorRect has zero width, as before the first
     * showFromView, dispatchDraw paints no box.
     */
    private Rect anchorRect = new Rect(), menuRect = new Rect(), arrowRect= new Rect();

    public MenuLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Runs on every showFromView, so the colors and dp sizes follow the current context; the
     * border is one pixel wider than 2dp.
     */
    private void initPaints(){
        try{
            arrowSize = AppUtility.dpToPx(getContext(), 20);
            cornerRadius = AppUtility.dpToPx(getContext(), 11);
            borderWidth = AppUtility.dpToPx(getContext(),2)+1;
            shadowOffset = AppUtility.dpToPx(getContext(), 5);
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.floating_frame_end_color_darker));
            borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(ContextCompat.getColor(getContext(), R.color.floating_frame_stroke_color_darker));
            borderPaint.setStrokeWidth(borderWidth);
            shadowPaint = new Paint();
            shadowPaint.setAntiAlias(true);
            shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            shadowPaint.setColor(Color.argb(75, 0,0,0));
            // The blurred shadow is drawn on the software layer that init requests.
            shadowPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
        }catch (Exception ex) { AppUtility.logException(ex); }
    }

    /**
     * The view bounds and the point are both in screen coordinates, so callers pass raw event
     * coordinates; points on an edge count as inside.
     */
    private boolean isPointInside(View currentView, int x, int y) {
        int[] location = new int[2];
        currentView.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + currentView.getWidth();
        int bottom = top + currentView.getHeight();
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * Plays the named sound effect through SoundManager after the delay; nothing else is recorded.
     */
    private void logEvent(long delay, String event){
        SoundManager.getInstance(getContext()).playEffect(event, delay);
    }

    private void showMenu(boolean changeAlpha, boolean logEvent){
        try {
            // Already visible: return, so a repeated post does not restart the fade.
            if (getVisibility()==VISIBLE) return;
            // Without an outer holder the menu is forced hidden instead of shown.
            if (outerHolder !=null) {
                if (changeAlpha) {
                    // Visibility is set before the 200 ms fade from 0 to 1 so that the animation
                    // is seen.
                    setVisibility(VISIBLE);
                    AlphaAnimation fadeOut = new AlphaAnimation(0,1);
                    fadeOut.setDuration(200);
                    outerHolder.startAnimation(fadeOut);
                }
                else  setVisibility(VISIBLE);
                if (logEvent)
                    logEvent(25, "arc_menu_visibility_changed");
            }
            else hideMenu(false,false);

        }catch (Exception ex){
            AppUtility.logException(ex);
        }
    }

    public void hideMenu(boolean changeAlpha, boolean logEvent){
        try {
            // Already gone: returning here also keeps the sound from replaying.
            if (getVisibility()==GONE) return;
            if (outerHolder !=null) {
                // The layout stays visible during the 150 ms fade; the end listener then calls
                // back without a fade, and that call sets GONE.
                if (changeAlpha){
                    AlphaAnimation fadeIn = new AlphaAnimation(1, 0);
                    fadeIn.setDuration(150);
                    outerHolder.startAnimation(fadeIn);
                    fadeIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) { }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            hideMenu(false, false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) { }
                    });
                }
                else {
                    setVisibility(GONE);
                    clearAnimation();
                }
                // The sound plays at once, not after the fade ends.
                if (logEvent)
                    logEvent(0, "arc_menu_visibility_changed");
            }
            else {
                setVisibility(GONE);
                clearAnimation();
            }

        }catch (Exception ex){
            AppUtility.logException(ex);
        }
    }

    /**
     * Children inflated from menu_layout arrive while innerHolder is still null, so addView keeps
     * them in this frame. Children declared inside this layout in XML are added after the
     * constructor, so they land in the inner holder.
     */
    protected void init(Context context, AttributeSet attrs, int defStyleInt, int defStyleRes) {
        inflate(context, R.layout.menu_layout, this);
        outerHolder = findViewById(R.id.outer_menu_holder);
        innerHolder = findViewById(R.id.inner_menu_holder);
        // Software layer for the blurred shadow path; a failure here is only logged.
        try{setLayerType(LAYER_TYPE_SOFTWARE, null);}catch (Exception ex){
            AppUtility.logException(ex);
        }
        // Starts hidden until a menu is shown.
        hideMenu(false, false);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Index and params pass through unchanged, so after init they refer to the inner holder's
        // children.
        if (innerHolder==null)
            super.addView(child, index, params);
        else innerHolder.addView(child, index, params);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            // The shape is drawn before super.dispatchDraw so the children sit on top of it.
            if (getVisibility()==VISIBLE && anchorRect!=null && anchorRect.width()>0) {
                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);
                // Menu below: the outline runs clockwise from the top-right corner with the arrow
                // in the top edge. Its tip lies arrowSize/2 above the menu top because arrowRect
                // straddles that edge.
                if (isMenuBelow) {
                    Point mTopRightCurveStart = new Point(menuRect.right - cornerRadius, menuRect.top); //start of top right curve
                    Point mTopRightCurveEnd = new Point(menuRect.right, menuRect.top + cornerRadius);//end of top right curve
                    Point mBottomRightCurveStart = new Point(menuRect.right, menuRect.bottom - cornerRadius);//start of bottom right curve
                    Point mBottomRightCurveEnd = new Point(menuRect.right - cornerRadius, menuRect.bottom);//end of bottom right curve
                    Point mBottomLeftCurveStart = new Point(menuRect.left + cornerRadius, menuRect.bottom);//start of bottom left curve
                    Point mBottomLeftCurveEnd = new Point(menuRect.left, menuRect.bottom - cornerRadius);//end of bottom left curve
                    Point mTopLeftCurveStart = new Point(menuRect.left, menuRect.top + cornerRadius);//start of top left curve
                    Point mTopLeftCurveEnd = new Point(menuRect.left + cornerRadius, menuRect.top);//end of top left curve
                    // The arrow base spans arrowRect's left and right on the menu's top edge. Its
                    // tip is rounded by a short arc between points cornerRadius/3 to either side
                    // of center and cornerRadius/5 below the apex.
                    Point mArrowBottom = new Point(arrowRect.left, this.menuRect.top);
                    Point mArrowCurveStart = new Point(arrowRect.centerX() - cornerRadius /3, arrowRect.top + cornerRadius /5);
                    Point mArrowCurveEnd = new Point(arrowRect.centerX(), arrowRect.top);
                    Point mArrowCurveEnd2 = new Point(arrowRect.centerX() + cornerRadius /3, arrowRect.top + cornerRadius/5);//end of arrow curves
                    Point mArrowTop = new Point(arrowRect.right, this.menuRect.top);
                    path.moveTo(mTopRightCurveStart.x, mTopRightCurveStart.y);//top right moveto
                    path.arcTo(new RectF(mTopRightCurveStart.x, mTopRightCurveStart.y, mTopRightCurveEnd.x, mTopRightCurveEnd.y), -90, 90);
                    path.lineTo(mBottomRightCurveStart.x, mBottomRightCurveStart.y);
                    path.arcTo(new RectF(mBottomRightCurveEnd.x, mBottomRightCurveEnd.y - cornerRadius, mBottomRightCurveStart.x, mBottomRightCurveEnd.y), 0, 90);
                    path.lineTo(mBottomLeftCurveStart.x, mBottomLeftCurveStart.y);
                    path.arcTo(new RectF(mBottomLeftCurveEnd.x, mBottomLeftCurveEnd.y, mBottomLeftCurveStart.x, mBottomLeftCurveStart.y), 90, 90);
                    path.lineTo(mTopLeftCurveStart.x, mTopLeftCurveStart.y);
                    path.arcTo(new RectF(mTopLeftCurveStart.x, mTopLeftCurveEnd.y, mTopLeftCurveEnd.x, mTopLeftCurveStart.y), 180, 90);
                    path.lineTo(mArrowBottom.x, mArrowBottom.y);
                    path.lineTo(mArrowCurveStart.x, mArrowCurveStart.y);
                    path.arcTo(new RectF(mArrowCurveStart.x, mArrowCurveEnd.y, mArrowCurveEnd2.x, mArrowCurveEnd2.y), 245, 45);
                    path.lineTo(mArrowCurveEnd2.x, mArrowCurveEnd2.y);
                    path.lineTo(mArrowTop.x, mArrowTop.y);
                    path.lineTo(mTopRightCurveStart.x, mTopRightCurveStart.y);
                    path.close();
                }
                else {
                    // Menu above: the same outline flipped vertically, starting at the bottom-left
                    // corner, with the arrow in the bottom edge and pointing down. The point names
                    // follow the other branch, not their positions here.
                    Point mTopRightCurveStart = new Point(menuRect.left + cornerRadius, menuRect.bottom);
                    Point mTopRightCurveEnd = new Point(menuRect.left, menuRect.bottom - cornerRadius);
                    Point mBottomRightCurveStart = new Point(menuRect.left, menuRect.top + cornerRadius);
                    Point mBottomRightCurveEnd = new Point(menuRect.left + cornerRadius, menuRect.top);
                    Point mBottomLeftCurveStart = new Point(menuRect.right - cornerRadius, menuRect.top);
                    Point mBottomLeftCurveEnd = new Point(menuRect.right, menuRect.top + cornerRadius);
                    Point mTopLeftCurveStart = new Point(menuRect.right, menuRect.bottom - cornerRadius);
                    Point mTopLeftCurveEnd = new Point(menuRect.right - cornerRadius, menuRect.bottom);
                    Point mArrowBottom = new Point(arrowRect.right, this.menuRect.bottom);
                    Point mArrowCurveStart = new Point(arrowRect.centerX() + cornerRadius /3, arrowRect.bottom - cornerRadius /5);
                    Point mArrowCurveEnd = new Point(arrowRect.centerX(), arrowRect.bottom);
                    Point mArrowCurveEnd2 = new Point(arrowRect.centerX() - cornerRadius /3, arrowRect.bottom - cornerRadius/5);//end of arrow curves
                    Point mArrowTop = new Point(arrowRect.left, this.menuRect.bottom);
                    path.moveTo(mTopRightCurveStart.x, mTopRightCurveStart.y);
                    path.arcTo(new RectF(mTopRightCurveEnd.x, mTopRightCurveEnd.y, mTopRightCurveStart.x, mTopRightCurveStart.y), 90, 90);
                    path.lineTo(mBottomRightCurveStart.x, mBottomRightCurveStart.y);
                    path.arcTo(new RectF(mBottomRightCurveStart.x, mBottomRightCurveEnd.y, mBottomRightCurveEnd.x, mBottomRightCurveStart.y), 180, 90);
                    path.lineTo(mBottomLeftCurveStart.x, mBottomLeftCurveStart.y);
                    path.arcTo(new RectF(mBottomLeftCurveStart.x, mBottomLeftCurveStart.y, mBottomLeftCurveEnd.x, mBottomLeftCurveEnd.y), -90, 90);
                    path.lineTo(mTopLeftCurveStart.x, mTopLeftCurveStart.y);
                    path.arcTo(new RectF(mTopLeftCurveEnd.x, mTopLeftCurveStart.y, mTopLeftCurveStart.x, mTopLeftCurveEnd.y), 0, 90);
                    path.lineTo(mArrowBottom.x, mArrowBottom.y);
                    path.lineTo(mArrowCurveStart.x, mArrowCurveStart.y); //arrow starts
                    path.arcTo(new RectF(mArrowCurveEnd2.x, mArrowCurveEnd.y, mArrowCurveStart.x, mArrowCurveEnd.y), 65, 45);
                    path.lineTo(mArrowCurveEnd2.x, mArrowCurveEnd2.y);
                    path.lineTo(mArrowTop.x, mArrowTop.y);
                    path.lineTo(mTopRightCurveStart.x, mTopRightCurveStart.y);
                    path.close();
                }
                // The shadow is drawn with the path shifted down, and right for a left anchor or
                // left otherwise. The path is then shifted back so the fill and border stay on
                // menuRect.
                int translateValue = isAnchorLeft ? shadowOffset : shadowOffset* -1;
                path.offset(translateValue, shadowOffset);
                canvas.drawPath(path, shadowPaint);
                path.offset(translateValue*-1, shadowOffset*-1);
                canvas.drawPath(path, fillPaint);
                canvas.drawPath(path, borderPaint);
            }
            super.dispatchDraw(canvas);
        }catch (Exception ex){AppUtility.logException(ex);}
    }

    /**
     * Moves the menu by setting the inner holder's top-left margins and shows it after delay ms.
     * Hiding first means an open menu vanishes and reappears in the new place. The cast needs
     * FrameLayout params on the inner holder; any failure is logged.
     */
    public void positionMenu(int x, int y, long delay, boolean changeAlpha, boolean logEvent){
        try {
            hideMenu(false,false);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) innerHolder.getLayoutParams();
            params.setMargins(x, y, 0, 0);
            innerHolder.setLayoutParams(params);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler after the delay; onDetachedFromWindow removes it if the
                    // view goes away first.
                    showMenu(changeAlpha, logEvent);
                }
            }, delay);
        }catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Each of the three guards returns silently and shows nothing.
     */
    public void showFromView(View anchorView, long delay, boolean changeAlpha, boolean logEvent){
        if (this.getParent()==null) return;
        if (this.innerHolder==null) return;
        if (this.innerHolder.getChildAt(0)==null) return;
        initPaints();
        int offset = AppUtility.dpToPx(getContext(), 5);
        // Menu size is the first child's layout width and height plus 5dp on each side, so that
        // child needs fixed pixel sizes; MATCH_PARENT and WRAP_CONTENT are negative constants.
        int menuWidth = (offset * 2) + (this.innerHolder.getChildAt(0).getLayoutParams().width);
        int menuHeight = (offset * 2) + (this.innerHolder.getChildAt(0).getLayoutParams().height);
        int menuLeft = 0, menuTop = 0;
        Rect parentRect = new Rect();
        anchorView.getGlobalVisibleRect(anchorRect);
        ((View) this.getParent()).getGlobalVisibleRect(parentRect);
        // Subtracting the parent's global origin puts both rectangles in the parent's coordinates,
        // with parentRect starting at 0,0.
        anchorRect.offset(-(parentRect.left), -(parentRect.top));
        parentRect.offset(-(parentRect.left), -(parentRect.top));
        isMenuBelow = anchorRect.centerY() < parentRect.centerY();
        isAnchorLeft = anchorRect.centerX() < parentRect.centerX();
        // Anchor on the right: the menu's right edge starts offset inside the anchor's right side,
        // then moves halfway toward the parent's right edge. With the parent 1000 wide, menu 300,
        // offset 10 and anchor right 800, this gives 490 and 690, so 590.
        if (isMenuBelow && !isAnchorLeft){
            menuTop = anchorRect.bottom + offset;
            menuLeft = anchorRect.right - menuWidth - offset;
            int t = parentRect.right - menuWidth - offset;
            if (menuLeft < t) menuLeft = (menuLeft + t) / 2;
        }
        else if (isMenuBelow && isAnchorLeft){
            menuTop = anchorRect.bottom + offset;
            menuLeft = parentRect.left + offset;
            int t = anchorRect.left + offset;
            if (menuLeft < t) menuLeft = (menuLeft + t) / 2;
        }
        else if (!isMenuBelow && !isAnchorLeft){
            // Menu above the anchor: its bottom sits offset above the anchor's top, and the
            // horizontal rules match the cases below the anchor.
            menuTop = anchorRect.top - menuHeight - offset;
            menuLeft = anchorRect.right - menuWidth - offset;
            int t = parentRect.right - menuWidth - offset;
            if (menuLeft < t) menuLeft = (menuLeft + t) / 2;
        }
        else if (!isMenuBelow && isAnchorLeft){
            menuTop = anchorRect.top - menuHeight - offset;
            menuLeft = parentRect.left + offset;
            int t = anchorRect.left + offset;
            if (menuLeft < t) menuLeft = (menuLeft + t) / 2;
        }
        menuRect = new Rect(menuLeft, menuTop, (menuLeft+menuWidth), (menuTop+menuHeight));
        int arrowLeft = anchorRect.centerX() - (arrowSize/2);
        // arrowRect is arrowSize tall and straddles the menu edge it points from: the top edge
        // when the menu is below, the bottom edge otherwise.
        int arrowTop = menuRect.top - (arrowSize/2);
        // The arrow starts centered on the anchor. If that brings it within about two corner radii
        // of the menu's outer corner, it moves toward the anchor edge nearer the middle, kept
        // cornerRadius inside that edge.
        if (isAnchorLeft){
            int t1 = menuRect.left - (arrowSize/2);
            int t2 = anchorRect.right - (arrowSize/2) - cornerRadius;
            if (arrowLeft - cornerRadius < t1 + cornerRadius) arrowLeft = t2;
        }
        else {
            int t1 = anchorRect.left - (arrowSize/2) + cornerRadius;
            if (arrowLeft + cornerRadius > menuRect.right - (arrowSize/2) - cornerRadius) arrowLeft = t1;
        }
        if (!isMenuBelow)
            arrowTop = menuRect.bottom - (arrowSize/2);
        arrowRect = new Rect(arrowLeft,arrowTop,arrowLeft+arrowSize,arrowTop+arrowSize);
        positionMenu(menuLeft, menuTop, delay, changeAlpha, logEvent);
    }

    /**
     * Drops pending showMenu posts so that none runs after the view is detached.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler!=null)
            handler.removeCallbacksAndMessages(null);
    }

    /**
     * A touch down outside the inner holder fades the menu out and consumes the event. Other
     * events are consumed only when inside the inner holder, and none while the menu is hidden.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getVisibility()==VISIBLE){
            if (((event.getAction()) & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                if (innerHolder != null && !isPointInside(innerHolder, (int) event.getRawX(), (int) event.getRawY())) {
                    hideMenu(true, true);
                    return true;
                }
            }
            return innerHolder != null && isPointInside(innerHolder, (int) event.getRawX(), (int) event.getRawY());
        }
        return false;
    }

    /**
     * Both public constructors end here, and init runs with defStyleRes 0.
     */
    public MenuLayout(Context context, AttributeSet attrs, int defStyleInt) {
        super(context, attrs, defStyleInt);
        init(context, attrs, defStyleInt, 0);

    }
}
