package tek.games.net.jigsawpuzzle.modules;

import android.content.Context;

import i3.a_2;

import l2.g_2;
import l2.h_2;

import u2.f_2;

public class LimitCacheSizeGlideModule implements a_2 {
    @Override
    public void a(Context context, g_2 imageLoader) {
    }

    @Override
    public void b(final Context context, h_2 builder) {
        // Disk image cache limited to 50 MB (1024 * 1024 * 50 = 52,428,800 bytes).
        int diskCacheSizeBytes = 1024 * 1024 * 50;
        builder.b(new f_2(context, diskCacheSizeBytes));
    }
}
