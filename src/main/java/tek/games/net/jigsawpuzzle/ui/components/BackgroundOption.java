/*
 * Describes one background image choice: a display name, an image path, a locked flag and a
 * selected flag, plus a reduced-size thumbnail decoded once in the constructor. The selected flag
 * starts true when the path matches the currently chosen image name, and callers can change it
 * later. recycle frees the thumbnail once it is no longer shown.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Bitmap;

import app.util.AppUtility;
import tek.games.net.jigsawpuzzle.R;

public class BackgroundOption {
    private String name;
    private String imagePath;
    private Bitmap thumbnail;
    private boolean selected = false;
    private boolean locked = false;

    public BackgroundOption(Context context, String imageNameSelected, String name, String imagePath, boolean locked) {
        try {
            this.name = name;
            this.imagePath = imagePath;
            this.locked = locked;
            // The match ignores case, so "Wood.jpg" and "wood.jpg" count as the same image.
            selected = imagePath.equalsIgnoreCase(imageNameSelected);

            int reqWidth = (int) context.getResources().getDimension(R.dimen.puzzle_background_selection_image_width_dp);
            int reqHeight = (int) context.getResources().getDimension(R.dimen.puzzle_background_selection_image_height_dp);
            // The first element of the returned array is used as a decode sample size.
            int sampleSize = AppUtility.getImageSizeAndSample(context, imagePath, reqWidth, reqHeight)[0];
            // Quadrupling gives a smaller thumbnail, capped at 16: a sample size of 2 becomes 8,
            // while 8 becomes 32 and is cut to 16.
            sampleSize *= 4;
            if(sampleSize > 16){
                sampleSize = 16;
            }
            thumbnail = AppUtility.loadBitmap(context, imagePath, sampleSize, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            // Failures are logged and swallowed. The thumbnail is assigned last, so after any
            // failure it stays null and getThumbnail returns null.
            AppUtility.logException(e);
        }
    }

    public void recycle(){
        // The field is nulled after recycling, so later calls do nothing and getThumbnail returns
        // null.
        if(thumbnail != null){
            thumbnail.recycle();
            thumbnail = null;
        }
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
