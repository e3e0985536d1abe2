// Stand-in for MapLibre Android's MapLibre (org.maplibre.android.MapLibre). The real library starts a
// native map engine built for Android (its renderer), which cannot load on the JVM under Robolectric;
// this plain stand-in only keeps the application context, which is all GarvoLinApp needs from it.
package org.maplibre.android

import android.content.Context

/**
 * Loads no native library; getInstance only caches one instance, replacing it whenever a different
 * application context asks.
 */
class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance?.takeIf { it.context === context.applicationContext }
                ?: MapLibre(context.applicationContext ?: context).also { instance = it }
    }
}
