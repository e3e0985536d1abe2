/*
 * Makes SMS sending code runnable under Robolectric by registering a dynamic proxy of the hidden
 * ISms interface under the name the telephony lookup uses. Because register resets fails, each
 * test starts with sends that work.
 */
package fr.garvolin.app.testing

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import java.lang.reflect.Proxy
import org.robolectric.shadows.ShadowServiceManager

/**
 * The device's SMS service. Robolectric serves no "isms" binder, which SmsManager.divideMessage
 * asks for the subscription; Robolectric's SmsManager keeps what is sent. While [fails] answers
 * true, every call fails with an exception that has no message. The binder outlives a test.
 */
object SmsService {
    @Volatile var fails = false

    fun register() {
        fails = false
        val iSms = Class.forName("com.android.internal.telephony.ISms")
        val service = Proxy.newProxyInstance(iSms.classLoader, arrayOf(iSms)) { _, m, _ ->
            if (fails && m.returnType != IBinder::class.java) throw IllegalStateException()
            // Each call is answered by its return type: false, 1, a fresh Binder, or null. Calls
            // returning a binder are exempt from failing, so the service lookup itself always
            // succeeds.
            when (m.returnType) { java.lang.Boolean.TYPE -> false; Integer.TYPE -> 1; IBinder::class.java -> Binder(); else -> null }
        }
        @Suppress("UNCHECKED_CAST")
        ShadowServiceManager.addBinderService("isms", iSms as Class<IInterface>, service as IInterface)
    }
}
