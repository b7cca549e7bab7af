/*
 * Stand-in for the Expo modules runtime's AppContext, which no registry here serves. The host
 * gives it the application context and its current activity; either may be missing.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val currentActivity: Activity?)
