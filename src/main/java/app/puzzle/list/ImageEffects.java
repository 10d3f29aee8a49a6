package app.puzzle.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import app.util.AppUtility;

/**
 * Bitmap effects for puzzle thumbnails.
 */
public class ImageEffects {

    private ImageEffects() {
    }

    /**
     * Returns a copy of the thumbnail, same size, with the picture drawn inside a white frame
     * whose width is 4% of the shorter side (at least 2 px). On failure the source is returned.
     */
    public static Bitmap createFramedThumbnail(Context context, Bitmap source) {
        if (source == null || source.isRecycled()) {
            return source;
        }
        try {
            int width = source.getWidth();
            int height = source.getHeight();
            int border = Math.max(2, Math.round(Math.min(width, height) * 0.04f));

            Bitmap framed = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(framed);
            canvas.drawColor(Color.WHITE);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(source, null, new Rect(border, border, width - border, height - border), paint);
            return framed;
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        return source;
    }
}
