/*
 * Sets or clears the keep-screen-on window flag for an activity and, on newer Android, whether it
 * shows over the lock screen and wakes the display.
 */
package expo.modules.chattiosecurity

import android.app.Activity
import android.os.Build
import android.view.WindowManager

internal class KeepScreenOnRunnable(private val mode: String?, private val activity: Activity) :
    Runnable {

    override fun run() {
        // Only the exact string "on" enables; null, "ON" or any other value takes the clearing
        // path.
        val keepOn = "on" == mode
        if (keepOn) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // setShowWhenLocked and setTurnScreenOn exist from API 27 (O_MR1); older devices change
        // only the window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(keepOn)
            activity.setTurnScreenOn(keepOn)
        }
    }
}
