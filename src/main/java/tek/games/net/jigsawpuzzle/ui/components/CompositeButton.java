/*
 * A compound button: a LinearLayout that inflates composite_button_layout and drives the inner
 * frame holder, image and text label it finds there. Clicks, click listeners and the clickable
 * state are forwarded to the holder frame rather than kept on the outer view, so the frame is what
 * reacts to touch. initView runs from both constructors, reads the XML attributes and applies each
 * one only when it is set. Later setters change the image, text, colours and frame. The animation
 * methods act only while the view is visible, except where forceChange overrides this for text.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.util.AppUtility;

import tek.games.net.jigsawpuzzle.R;

@SuppressWarnings({"unused","UnusedReturnValue"})
public class CompositeButton extends LinearLayout {
    // Last image id applied through the setters, with -1 meaning none. initView does not record
    // the XML image here, so the first setter call after inflation applies and fades in even for
    // that same id.
    private int imageResId = -1;
    // Frame id from XML or setFrameDrawable; playFrameTransition replaces the holder background
    // without updating it, so this value may differ from what is drawn.
    private int frameResId = -1;
    private FrameLayout holder;
    private ImageView image;
    private LabelView text;
    private FrameLayout badgeHolder;
    private LabelView badgeText;

    public CompositeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompositeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Both constructors reach here, so initView always gets 0 for the default style resource.
        initView(context, attrs, defStyle, 0);
    }

    public void playAnimation(int animationResId) {
        try {
            // Hidden or gone buttons skip the animation; a bad resource id is logged rather than
            // thrown.
            if (getVisibility() == VISIBLE) {
                Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), animationResId);
                image.startAnimation(rotateAnimation);
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean performClick() {
        if (holder != null) {
            // The holder carries the listener set through setOnClickListener; without a holder the
            // click reports false.
            return holder.performClick();
        }

        return false;
    }

    @Override
    public void setClickable(boolean clickable) {
        if (holder != null) {
            // super is not called, so the outer layout's own clickable state stays unchanged.
            holder.setClickable(clickable);
        }
    }

    public void setFrameDrawable(int frameDrawableResId) {
        if (holder != null) {
            frameResId = frameDrawableResId;
            holder.setBackgroundResource(frameResId);
        }
    }

    public int getFrameDrawable() {
        return frameResId;
    }

    public void setImageDrawableResource(int imageDrawableResId) {
        // Skips both the fade and the swap when the id equals the last one set, so repeated calls
        // do not restart the 400 ms fade from transparent to opaque.
        if (image != null && imageResId != imageDrawableResId) {
            AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(400);
            image.startAnimation(fadeIn);

            image.setImageResource(imageDrawableResId);
            imageResId = imageDrawableResId;
        }
    }

    public void setImageResourceAnimated(int imageDrawableResId, boolean animated) {
        if (image != null && imageResId != imageDrawableResId) {
            // Same as setImageDrawableResource except that the fade is optional; the id is
            // recorded either way.
            if (animated) {
                AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(400);
                image.startAnimation(fadeIn);
            }

            image.setImageResource(imageDrawableResId);
            imageResId = imageDrawableResId;
        }
    }

    public void setImageTint(int colorResId) {
        if (image != null) {
            image.setColorFilter(ContextCompat.getColor(getContext(), colorResId));
        }
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        if (holder != null) {
            holder.setOnClickListener(onClickListener);
        }
    }

    @SuppressLint("ResourceType")
    public void setText(int textResId) {
        if (text != null) {
            text.setText(textResId);
        }
    }

    public void setText(String textResId) {
        if (text != null) {
            text.setText(textResId);
        }
    }

    public void setTextColor(int colorResId) {
        if (text != null) {
            // The value goes straight to the label as a colour, not as a resource id;
            // setTextColorResource resolves an id first.
            text.setTextColor(colorResId);
        }
    }

    public void setTextColorResource(int colorResId) {
        if (text != null) {
            text.setTextColor(ContextCompat.getColor(getContext(), colorResId));
        }
    }

    public void startImageAnimation() {
        if (image != null && image.getDrawable() instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) image.getDrawable();
            // The isRunning check leaves a running frame animation alone on repeated calls.
            if (!animationDrawable.isRunning()) {
                animationDrawable.start();
            }
        }
    }

    public void playFrameTransition(int value, int duration, final int r, final int g, final boolean forceChange, final boolean animateFrameColor, boolean transition) {
        try {
            // forceChange lets the text animate even when this view or the label is not visible;
            // the frame part below has no such override.
            if (getVisibility() == VISIBLE || forceChange) {
                if (text.getVisibility() == VISIBLE || forceChange) {
                    text.animateText(value, duration, r, g);
                }
            }

            if (getVisibility() == VISIBLE) {
                if (animateFrameColor) {
                    Drawable[] layers = new Drawable[2];
                    layers[0] = getContext().getDrawable(R.drawable.square_button_frame);
                    layers[1] = getContext().getDrawable(R.drawable.square_button_frame_recommended);
                    // Without transition, the frame fades from the normal look to the recommended
                    // one; with transition, the two layers are swapped.
                    if (transition) {
                        layers[0] = getContext().getDrawable(R.drawable.square_button_frame_recommended);
                        layers[1] = getContext().getDrawable(R.drawable.square_button_frame);
                    }
                    TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
                    holder.setBackground(transitionDrawable);
                    transitionDrawable.setCrossFadeEnabled(true);
                    // duration is split between the forward and reverse calls by integer division,
                    // so 601 ms gives 300 ms to each.
                    transitionDrawable.startTransition(duration / 2);
                    transitionDrawable.reverseTransition(duration / 2);
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    public void stopImageAnimation() {
        if (image != null && image.getDrawable() instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) image.getDrawable();
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
        }
    }

    protected void initView(Context context, AttributeSet attributeSet, int arg2, int arg3) {
        inflate(context, R.layout.composite_button_layout, this);

        holder = findViewById(R.id.compositeButtonHolder);
        image = findViewById(R.id.compositeButtonImage);
        text = findViewById(R.id.compositeButtonText);
        badgeHolder = findViewById(R.id.compositeButtonBadgeHolder);
        badgeText = findViewById(R.id.compositeButtonBadgeTxt);

        // Attributes are read by position in R.styleable.button_CompositeLayout, so these indices must
        // follow that array's order.
        TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.button_CompositeLayout, arg2, arg3);
        // -1 marks an attribute that was not given; each value below is applied only when it
        // differs from that marker.
        int a_frameDrawableResId = a.getResourceId(0, -1);
        int a_imageDrawableResId = a.getResourceId(2, -1);
        // getDimension returns pixels already scaled from dp or sp, so the Dp locals hold pixel
        // sizes.
        float a_framePaddingDp = a.getDimension(1, -1);
        int a_textResId = a.getResourceId(6, -1);
        float a_textWidthDp = a.getDimension(8, -1);
        float a_imageWidthDp = a.getDimension(4, -1);
        float a_imageHeightDp = a.getDimension(3, -1);
        float a_textSize = a.getDimension(7, -1);
        int a_textColor = a.getColor(5, -1);

        // Recycled right after reading, since every value is kept in a local.
        a.recycle();

        if (a_frameDrawableResId != -1) {
            frameResId = a_frameDrawableResId;
            holder.setBackgroundResource(frameResId);
        }

        if (a_imageDrawableResId != -1) {
            image.setImageResource(a_imageDrawableResId);
        }

        if (a_framePaddingDp != -1) {
            // Pixel values are cast down, so a padding of 10.7 px becomes 10 on every side.
            holder.setPadding((int) a_framePaddingDp, (int) a_framePaddingDp, (int) a_framePaddingDp, (int) a_framePaddingDp);
        }

        // The image size is applied only when both width and height are given.
        if (a_imageWidthDp != -1 && a_imageHeightDp != -1) {
            image.setLayoutParams(new LinearLayout.LayoutParams((int) a_imageWidthDp, (int) a_imageHeightDp));
        }

        if (a_textWidthDp != -1) {
            text.setLayoutParams(new LinearLayout.LayoutParams((int) a_textWidthDp, LayoutParams.WRAP_CONTENT));
        }

        if (a_textResId != -1) {
            // The label is made visible only when a text resource is set in XML.
            text.setVisibility(VISIBLE);
            text.setText(a_textResId);
        }

        if (a_textSize != -1) {
            // Pixel units are used because getDimension already converted the size, so it is not
            // scaled a second time.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, a_textSize);
        }

        if (a_textColor != -1) {
            text.setTextColor(a_textColor);
        }
    }
}
