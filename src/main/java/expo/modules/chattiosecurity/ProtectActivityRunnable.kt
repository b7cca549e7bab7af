/*
 * Runnable that, when run, passes its stored activity to the module's protect method.
 */
package expo.modules.chattiosecurity

import android.app.Activity

internal class ProtectActivityRunnable(private val module: DraneliaSecurityModule, private val activity: Activity) :
    Runnable {
    override fun run() {
        module.protect(activity)
    }
}
