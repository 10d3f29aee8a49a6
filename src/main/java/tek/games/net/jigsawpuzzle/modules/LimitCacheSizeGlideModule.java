/*
 * Glide configuration module that leaves the image loader's components unchanged but caps its disk
 * cache in the app's internal cache directory at 50 MB.
 */
package tek.games.net.jigsawpuzzle.modules;

import android.content.Context;

import com.bumptech.glide.module.GlideModule;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;

import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;

public class LimitCacheSizeGlideModule implements GlideModule {
    @Override
    public void registerComponents(Context context, Glide imageLoader, Registry registry) {
    }

    @Override
    public void applyOptions(final Context context, GlideBuilder builder) {
        // 1024 * 1024 * 50 = 52,428,800 bytes.
        int diskCacheSizeBytes = 1024 * 1024 * 50;
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, diskCacheSizeBytes));
    }
}
