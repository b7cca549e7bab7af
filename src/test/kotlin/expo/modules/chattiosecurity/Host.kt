package expo.modules.chattiosecurity

import android.Manifest
import android.app.Activity
import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinition
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part: hands the module its context and activity, takes its definition, runs OnCreate. */
internal fun DraneliaSecurityModule.start(context: Context?, activity: Activity?): ModuleDefinition {
    // A normal permission from the manifest, which a device grants at install.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS)
    appContext = AppContext(context, activity)
    return definition().apply { create() }
}
