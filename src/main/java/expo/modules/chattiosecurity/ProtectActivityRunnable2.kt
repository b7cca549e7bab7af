/*
 * Runnable with the same behaviour: calling run forwards the stored activity to module.protect.
 */
package expo.modules.chattiosecurity

import android.app.Activity

internal class ProtectActivityRunnable2(private val module: DraneliaSecurityModule, private val activity: Activity) :
    Runnable {
    override fun run() {
        module.protect(activity)
    }
}
