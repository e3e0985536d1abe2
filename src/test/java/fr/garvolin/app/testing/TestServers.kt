/*
 * Starts the shared replacement servers at most once per JVM and publishes their URLs as System
 * properties.
 */
package fr.garvolin.app.testing

import fr.garvolin.stubs.server.ReplacementServer

/**
 * Starts the replacement servers (stubs/server) once per JVM on 127.0.0.1 and points the app's
 * server settings (System properties read by BuildConfig) at them. Call it before BuildConfig is
 * first read. System properties are JVM-wide while each Robolectric sandbox has its own copy of
 * this object, so a start already made (garvolin.liveShareUrl set) is kept.
 */
object TestServers {
    /** The server's root URL, e.g. for a test that reads what it holds. */
    val base: String get() = System.getProperty("garvolin.liveShareUrl")

    @Synchronized
    fun start() {
        // The check uses the JVM-wide property rather than a field, because a field would belong
        // to one sandbox's copy only.
        if (System.getProperty("garvolin.liveShareUrl") != null) return
        // Each URL the server reports becomes a property under the key the server gives it.
        ReplacementServer().start().urls.forEach { (k, v) -> System.setProperty(k, v) }
    }
}
