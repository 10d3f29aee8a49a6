/*
 * Holds one image loaded from a Uri, plus a display size (scaledWidth by scaledHeight) that is
 * kept at least as large as the requested size on both sides, and rebuilds its Drawable whenever
 * the bitmap changes. The constructor loads the image at once. Flips and quarter turns replace the
 * bitmap, and the turns also swap the display size. cropAndSave takes a rectangle in display
 * coordinates and maps it to bitmap pixels when the bitmap is smaller than the display size. It
 * then crops, may shrink, saves to a file and keeps the result as the new image.
 */
package tek.games.net.jigsawpuzzle.ui.components.imageCropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import app.util.AppUtility;

public class CropperImage {

    private Context context;
    private Drawable drawable = null;
    private Bitmap bitmap = null;
    /**
     * Display size that crop rectangles are measured in; it can be larger than the bitmap's pixel
     * size, and cropAndSave corrects for that.
     */
    private int scaledWidth;
    private int scaledHeight;
    /**
     * Minimum display size; it also fixes the aspect ratio of the cropAndSave output.
     */
    private int reqWidth;
    private int reqHeight;
    private Uri imageUri;

    protected CropperImage(Context context, Uri bitmapUri, int reqWidth, int reqHeight) {
        this.context = context;
        this.imageUri = bitmapUri;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        loadBitmap();
    }

    /**
     * Any failure is logged and leaves bitmap and drawable null, which isInvalid then reports.
     */
    private void loadBitmap(){
        try {
            int[] uriImageSize = AppUtility.getUriImageSize(context, imageUri, reqWidth, reqHeight);
            // Element 0 multiplies elements 1 and 2 into the display size before the factor below
            // is folded in, so a factor above 1 yields a bitmap smaller than this display size.
            scaledWidth = uriImageSize[1] * uriImageSize[0];
            scaledHeight = uriImageSize[2] * uriImageSize[0];
            int sampleSizeForRatio = AppUtility.calculateSampleSizeForRatio(uriImageSize[1], uriImageSize[2], reqWidth, reqHeight, (float) 1.8);
            // Only a factor above 1 changes element 0, which is the value handed to
            // loadBitmapFromUri.
            if (sampleSizeForRatio>1) {
                uriImageSize[0] *= sampleSizeForRatio;
            }
            // Upscale so that both sides reach the minimum: with 1000x800 required and 500x500
            // scaled, the factors are 2.0 and 1.6, the larger wins, and the size becomes
            // 1000x1000.
            if (scaledWidth<reqWidth || scaledHeight< reqHeight){
                float scaleFactor = Math.max(((float) reqWidth / scaledWidth),((float) reqHeight / scaledHeight));
                scaledWidth = (int) (scaledWidth * scaleFactor);
                scaledHeight = (int) (scaledHeight * scaleFactor);
            }
            bitmap = AppUtility.loadBitmapFromUri(context, imageUri, uriImageSize[0], Bitmap.Config.ARGB_8888);
            drawable = new BitmapDrawable(context.getResources(), bitmap);
        }catch (Exception ex){

            if (imageUri!=null && imageUri.toString()!=null){
                AppUtility.logDebug("CropperImage", imageUri.toString());
            }
            AppUtility.logException(ex);
        }
    }

    /**
     * Returns false if any step throws, including a rect that falls outside the bitmap; on success
     * the cropped bitmap replaces the held one.
     */
    protected boolean cropAndSave(Rect rect, String outputFilePath, int outputHeight, int quality) {
        boolean result = false;
        try {
            // Target is outputHeight tall at the requested aspect, unless the requested size is
            // wider: with 1000x800 required and outputHeight 600, ratio is 750, so the target
            // becomes 1000x800.
            int ratio = Math.round((float) outputHeight * ((float) reqWidth / reqHeight));
            int x = ratio; // width
            int y = outputHeight; // height
            if (reqWidth > x) {
                x = reqWidth;
                y = reqHeight;
            }

            // Copy, so the caller's rect is left unchanged.
            Rect rectF = new Rect(rect);
            // map the crop rect from scaled coordinates to bitmap pixels
            if (scaledWidth > bitmap.getWidth() || scaledHeight > bitmap.getHeight()) {
                // Convert to percentages of the display size, then to pixels: with a display 1000
                // wide and a bitmap 500 wide, left 200 becomes 20% and then 100.
                RectF rectPoint = new RectF();
                rectPoint.set((rect.left * 100.0f) / scaledWidth, (rect.top * 100.0f) / scaledHeight, (rect.right * 100.0f) / scaledWidth, (rect.bottom * 100.0f) / scaledHeight);
                rectF.set((int) (bitmap.getWidth() * rectPoint.left / 100), (int) (bitmap.getHeight() * rectPoint.top / 100), (int) (bitmap.getWidth() * rectPoint.right / 100), (int) (bitmap.getHeight() * rectPoint.bottom / 100));
            }
            bitmap = Bitmap.createBitmap(bitmap,
                    rectF.left, rectF.top, rectF.width(), rectF.height());

            // Shrink only when a side exceeds the target by more than about 17.6% (1/0.85), so a
            // near fit is saved without scaling.
            if (bitmap.getWidth() * 0.85f > x || bitmap.getHeight() * 0.85f > y) {
                bitmap = AppUtility.scaleBitmap(bitmap, x, y);
            }
            drawable = new BitmapDrawable(context.getResources(), bitmap);
            // Display size restarts from the new bitmap and is raised to the minimum the same way
            // as after loading.
            scaledHeight = bitmap.getHeight();
            scaledWidth = bitmap.getWidth();
            if (scaledWidth < reqWidth || scaledHeight < reqHeight) {
                float scaleFactor = Math.max(((float) reqWidth / scaledWidth), ((float) reqHeight / scaledHeight));
                scaledWidth = (int) (scaledWidth * scaleFactor);
                scaledHeight = (int) (scaledHeight * scaleFactor);
            }
            result= AppUtility.saveBitmapToFile(bitmap, outputFilePath, quality);

        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
        return result;

    }

    /**
     * Frees the pixels and drops both references, so isInvalid returns true afterwards.
     */
    protected void recycle() {
        if( bitmap != null ) bitmap.recycle();
        drawable = null; bitmap = null;
    }

    /**
     * The Drawable is rebuilt so that getDrawable shows the flipped bitmap; the display size is
     * left unchanged.
     */
    protected void flipHorizontal() {
        bitmap = AppUtility.flipBitmap(bitmap, true);
        drawable = new BitmapDrawable(context.getResources(), bitmap);
    }

    protected void flipVertical() {
        bitmap = AppUtility.flipBitmap(bitmap, false);
        drawable = new BitmapDrawable(context.getResources(), bitmap);
    }

    protected Drawable getDrawable() {
        return drawable;
    }

    protected int getScaledHeight() {
        return scaledHeight;
    }

    protected int getScaledWidth() {
        return scaledWidth;
    }

    protected int getReqHeight() {
        return reqHeight;
    }

    protected int getReqWidth() {
        return reqWidth;
    }

    protected boolean isInvalid() {
        if (bitmap==null) return true;
        if (drawable==null) return true;
        if (bitmap.isRecycled()) return true;
        return false;
    }

    /**
     * A quarter turn swaps the display sides. If the rotated bitmap is below the requested size,
     * the display size is recomputed from the bitmap instead: 600x900 pixels with 1000x800
     * required gives factor 1.667 and a size of 1000x1500.
     */
    protected void rotateLeft() {
        int temp = scaledWidth;
        scaledWidth = scaledHeight;
        scaledHeight = temp;
        bitmap = AppUtility.rotateBitmap(bitmap, -90);
        if (bitmap.getWidth()< reqWidth || bitmap.getHeight()< reqHeight){
            float scaleFactor = Math.max(((float) reqWidth / bitmap.getWidth()),((float) reqHeight / bitmap.getHeight()));
            scaledWidth = (int) (bitmap.getWidth() * scaleFactor);
            scaledHeight = (int) (bitmap.getHeight() * scaleFactor);
        }
        drawable = new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Same steps as rotateLeft, but turning by +90 degrees.
     */
    protected void rotateRight() {
        int temp = scaledWidth;
        scaledWidth = scaledHeight;
        scaledHeight = temp;
        bitmap = AppUtility.rotateBitmap(bitmap, 90);
        if (bitmap.getWidth()< reqWidth || bitmap.getHeight()< reqHeight){
            float scaleFactor = Math.max(((float) reqWidth / bitmap.getWidth()),((float) reqHeight / bitmap.getHeight()));
            scaledWidth = (int) (bitmap.getWidth() * scaleFactor);
            scaledHeight = (int) (bitmap.getHeight() * scaleFactor);
        }
        drawable = new BitmapDrawable(context.getResources(), bitmap);
    }

}
