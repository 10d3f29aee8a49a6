/*
 * Shows a slider dialog that sets the alpha of the in-game background preview and reports every
 * change to a listener. The stored value lives on a 27 to 47 scale. The slider runs 0 to 100, each
 * position maps back onto that scale, and the listener receives the value rescaled to 0 to 255.
 * The value is saved when a drag ends. After showing, a posted timeout dismisses the dialog unless
 * the slider moved first, and any dismissal cancels that timeout and sends -1 to the listener.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.SeekBar;

import app.util.AppUtility;
import app.util.SettingManager;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelSide;

public class AlphaSelectorDialog extends SlideDownDialog implements SeekBar.OnSeekBarChangeListener{

    private AlphaListener listener;
    private LabelSide alignment;
    /**
     * Set by slider changes and by dismissal, and reset in onShow; the timeout runnable only
     * dismisses while this is false.
     */
    private boolean interacted = false;
    private int alpha;
    private SeekBar slider;
    private long timeoutMillis;
    private final Handler handler = new Handler();

    public interface AlphaListener
    {
        public void onAlphaChanged(int alpha);
    }

    /**
     * Returns the stored value on the 0 to 255 scale: the default 37 gives 37*255/100 = 94, and 27
     * gives 6885/100 = 68.
     */
    public static int getPreviewAlpha(Context context, boolean offLimits)
    {
        return scaleToByte(loadAlpha(context, offLimits));
    }

    private static int loadAlpha(Context c, boolean offLimits)
    {
        SettingManager sM = SettingManager.getInstance(c);
        // The default depends on offLimits, 27 when true and 37 otherwise; both constructors pass
        // false.
        int alpha = sM.getInt("InGameBackgroundPreviewAlpha", offLimits ? 27 : 37);
        return alpha;
    }

    public AlphaSelectorDialog(Context context, long timeoutMillis, boolean leftAlign, AlphaListener listener)
    {
        super(context, R.layout.dialog_ghost_image_alpha_selector, 250, false, false, false, false);
        this.timeoutMillis = timeoutMillis;
        alignment = leftAlign ? LabelSide.LEFT : LabelSide.RIGHT;
        alpha = loadAlpha(context, false);
        this.listener = listener;
        setupSlider();
    }

    public AlphaSelectorDialog(Context context, long timeoutMillis, LabelSide alignment, AlphaListener listener)
    {
        super(context, R.layout.dialog_ghost_image_alpha_selector, 250, false, false, false, false);
        this.timeoutMillis = timeoutMillis;
        this.alignment = alignment;
        alpha = loadAlpha(context, false);
        this.listener = listener;
        setupSlider();
    }

    private void dismissWindow()
    {
        try
        {
            interacted = true;
            // Dropping all pending callbacks removes the timeout runnable, so it cannot fire after
            // the dialog has closed.
            if (handler != null)
            {
                handler.removeCallbacksAndMessages(null);
            }

            if (listener != null)
            {
                // -1 is sent on every close, apart from the 0 to 255 values sent while sliding.
                listener.onAlphaChanged(-1);
            }
        }
        catch (Exception ex)
        {
            AppUtility.logException(ex);
        }
    }

    private void setupSlider()
    {
        int[] layoutSizes = AppUtility.getLayoutSizes(getContext());
        // 70 percent of layoutSizes[0], capped at 1500; for example 1080 gives 756.
        int requiredWidth = (layoutSizes[0] * 70) / 100;
        requiredWidth = Math.min(requiredWidth, 1500);
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();

        wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wmlp.width = requiredWidth;
        // Shifts the window by half of layoutSizes[2], positive for LEFT and negative for RIGHT;
        // BOTTOM keeps the default x.
        if (alignment != LabelSide.BOTTOM) wmlp.x = layoutSizes[2] / 2 * (alignment == LabelSide.LEFT ? 1 : -1);
        getWindow().setAttributes(wmlp);


        // Inverse of the mapping in onProgressChanged: 37 gives (10*100)/20 = 50, and 47 gives
        // 100.
        int position = Math.round((alpha - 27) * 100 / 20);
        slider = (SeekBar) findViewById(R.id.alphaSelectorSlider);
        slider.setProgress(position);
        slider.setOnSeekBarChangeListener(this);
    }

    private static int scaleToByte(int position)
    {
        return (position * 255) / 100;
    }

    @Override
    public void cancel()
    {
        super.dismiss();
        dismissWindow();
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
        dismissWindow();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (listener != null)
        {
            interacted = true;
            if (progress < 0) progress = 0;
            if (progress > 100) progress = 100;
            // Maps 0..100 onto 27..47 with integer division: progress 50 gives 27 + 1000/100 = 37,
            // which is sent as 94.
            alpha = 27 + ((progress * 20) / 100);
            listener.onAlphaChanged(scaleToByte(alpha));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar){

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // Persists only when a drag ends, as a decimal string that loadAlpha reads back with
        // getInt.
        SettingManager.getInstance(getContext()).putValue("InGameBackgroundPreviewAlpha", String.valueOf(alpha));
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
        // Resetting here gives each showing its own timeout window.
        this.interacted = false;
        if (handler != null)
        {
            // Closes the dialog after the timeout unless the user interacted with it.
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            try
                            {
                                if (interacted == false)
                                {
                                    dismiss();
                                }
                            } catch (Exception ex) {
                                AppUtility.logException(ex);
                            }
                        }
                    }
                    , timeoutMillis);
        }
    }
}
