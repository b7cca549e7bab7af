/*
 * Stand-in for the host app's activity, which lives outside this module; the launcher aliases
 * target it.
 */
package it.dranelia.app

import android.app.Activity

class MainActivity : Activity()
