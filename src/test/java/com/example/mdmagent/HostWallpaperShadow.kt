package com.example.mdmagent

import android.app.WallpaperManager
import android.graphics.Bitmap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Host stand-in for the system wallpaper: Robolectric 4.18.1's own WallpaperManager shadow needs
 * an SDK 36 class that SDK 35 lacks, so setBitmap would fail with NoClassDefFoundError. This one
 * keeps the last bitmap, as a device would show it.
 */
@Implements(WallpaperManager::class)
class HostWallpaperShadow {
    @Implementation
    fun setBitmap(bitmap: Bitmap): Int {
        last = bitmap
        return 1
    }

    companion object {
        @Volatile var last: Bitmap? = null
    }
}
