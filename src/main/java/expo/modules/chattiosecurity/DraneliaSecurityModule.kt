/*
 * Exposes a native module to the JavaScript side that hardens the app window, builds a local
 * tampering report, switches between two launcher aliases, copies text flagged as sensitive, plays
 * chat sounds, and forwards notification, call-audio and file-crypto calls to helper objects. Each
 * registered function reads the context or activity from appContext when it is called, and throws
 * or skips its work when that is absent. Window hardening runs on the UI thread both on an
 * explicit call and every time the activity returns to the foreground. Chat sounds share one
 * lazily built SoundPool, which the sounds map indexes by key; OnDestroy releases it. The report
 * combines private checks on files, system properties, installed packages, the process memory map,
 * local ports and signing data.
 */
package expo.modules.chattiosecurity

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Debug
import android.os.PersistableBundle
import android.provider.Settings
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.lang.ref.WeakReference
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest

/**
 * Modulo nativo di Dranelia: protezione della finestra (niente
 * screenshot/anteprima), tastiera in incognito, diagnostica anti
 * root/hook, icona del launcher, suoni della chat, notifiche, audio
 * delle chiamate e cifratura dei file.
 */
class DraneliaSecurityModule : Module() {

    /**
     * Maps a key such as "sent" or "incoming:zen" to the sample id returned by SoundPool.load;
     * loadSounds fills it and playSound reads it.
     */
    private val sounds = mutableMapOf<String, Int>()
    /**
     * Null until the first loadSounds call, and null again after OnDestroy, so the next load
     * builds a fresh pool.
     */
    private var soundPool: SoundPool? = null

    /**
     * The string passed to Name is the name the JavaScript side uses to look up the module.
     */
    override fun definition() = ModuleDefinition {
        Name("DraneliaSecurity")

        // Sessione protetta: blocca screenshot, registrazione schermo e
        // anteprima nei riquadri recenti.
        Function("protectWindow") {
            // With no current activity the call does nothing; protect changes the Window and view
            // tree, so it is posted to the UI thread.
            appContext.currentActivity?.let { activity ->
                activity.runOnUiThread { protect(activity) }
            }
        }

        // L'utente torna in Dranelia: la finestra viene protetta di nuovo.
        OnActivityEntersForeground {
            // Runs on every return to the foreground; protect adds the focus listener only when
            // the window has changed, so repeated calls do not stack listeners.
            appContext.currentActivity?.let { activity ->
                activity.runOnUiThread { protect(activity) }
            }
        }

        // Raccolta locale degli indizi di manomissione. Nulla lascia il dispositivo.
        AsyncFunction("getReport") {
            // This is an async function, so a missing context rejects the JavaScript promise
            // instead of returning a partial report.
            val context = appContext.reactContext
                ?: throw IllegalStateException("Contesto non disponibile")
            // Root and hook reasons are lists of readable strings, empty when nothing matched;
            // signature is null when it cannot be computed; adbEnabled treats a missing setting as
            // 0, meaning off.
            mapOf(
                "rootReasons" to rootReasons(context),
                "hookReasons" to hookReasons(),
                "emulator" to isEmulator(),
                "debugger" to Debug.isDebuggerConnected(),
                "adbEnabled" to (Settings.Global.getInt(
                    context.contentResolver,
                    Settings.Global.ADB_ENABLED,
                    0
                ) == 1),
                "signature" to signatureSha256(context),
                "accessibilityServices" to thirdPartyAccessibilityServices(context),
                "keyboard" to currentKeyboard(context),
            )
        }

        // Any style other than exactly "calculator" selects the chat alias; the Boolean from
        // applyLauncherIcon is dropped.
        Function("setLauncherIcon") { style: String ->
            applyLauncherIcon(calculator = style == "calculator")
            Unit
        }

        // Copia segnata come sensibile (IS_SENSITIVE): Android 13+ non
        // mostra il testo nell'anteprima degli appunti.
        Function("copyText") { text: String ->
            val context = appContext.reactContext
                ?: throw IllegalStateException("Contesto non disponibile")
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Dranelia", text)
            // The sensitivity flag is carried in the extras of the clip description, not in the
            // clip text itself.
            clip.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
            // Replaces whatever clip was on the clipboard before.
            clipboard.setPrimaryClip(clip)
        }

        // Precarica i suoni della chat alla creazione del modulo.
        OnCreate {
            // If the React context is not ready yet, preloading is skipped and playSound loads the
            // sounds on first use.
            appContext.reactContext?.let { context ->
                loadSounds(context)
            }
        }

        // Libera i suoni quando il modulo viene distrutto (per esempio a un reload del JS).
        OnDestroy {
            // A released pool cannot play; clearing the field makes loadSounds build a new one.
            soundPool?.release()
            soundPool = null
        }

        // Chiave "<tipo>" o "<tipo>:<tema>"; il volume dipende dal tipo.
        Function("playSound") { sound: String ->
            val context = appContext.reactContext ?: return@Function
            // Suona solo con la suoneria in modalità normale.
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Both silent and vibrate modes suppress the sound.
            if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL) return@Function
            // Rispetta la modalità Non disturbare.
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
            // INTERRUPTION_FILTER_ALL is 1, and the stricter filters (priority, none, alarms) are
            // higher, so any Do Not Disturb mode stops playback; UNKNOWN is 0 and lets the sound
            // through.
            if (nm.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL) {
                return@Function
            }
            // Returns the cached pool, or builds one and queues every sample.
            val pool = loadSounds(context)
            // Unknown keys play nothing; if a sample is still loading, play returns 0 and nothing
            // is heard.
            sounds[sound]?.let { id ->
                val type = sound.substringBefore(':')
                val gain = when (type) {
                    "sent" -> 0.35f
                    "incoming" -> 0.4f
                    else -> 0.55f
                }
                // Uses the same volume on both channels, priority 1, no looping (0) and normal
                // rate (1f).
                pool.play(id, gain, gain, 1, 0, 1f)
            }
            Unit
        }

        // The pattern list is passed to Notifier as received, and null is allowed; without a React
        // context nothing happens.
        Function("createNotificationChannel") { id: String, name: String, description: String?, pattern: List<Double>? ->
            val context = appContext.reactContext ?: return@Function
            Notifier.createChannel(context, id, name, description, pattern)
        }

        Function("showNotification") { id: String, title: String, body: String, channel: String, bigText: Boolean ->
            val context = appContext.reactContext ?: return@Function
            // Notifier.show takes the channel before the title and body, unlike the JavaScript
            // argument order.
            Notifier.show(context, id, channel, title, body, bigText)
        }

        Function("createCallChannel") { id: String, name: String ->
            val context = appContext.reactContext ?: return@Function
            Notifier.createCallChannel(context, id, name)
        }

        Function("showCallNotification") { id: String, title: String, body: String, channel: String ->
            val context = appContext.reactContext ?: return@Function
            Notifier.showCall(context, id, channel, title, body)
        }

        // Suoneria e tono di attesa della chiamata.
        Function("startRingtone") { _: String ->
            val context = appContext.reactContext ?: return@Function
            // The string argument of the four tone functions is ignored.
            CallAudio.startRingtone(context)
        }
        Function("stopRingtone") { _: String ->
            val context = appContext.reactContext ?: return@Function
            CallAudio.stopRingtone(context)
        }
        Function("startRingback") { _: String ->
            val context = appContext.reactContext ?: return@Function
            CallAudio.startRingback(context)
        }
        Function("stopRingback") { _: String ->
            val context = appContext.reactContext ?: return@Function
            CallAudio.stopRingback()
        }

        // Instradamento dell'audio di chiamata.
        Function("setCallAudio") { mode: String ->
            val context = appContext.reactContext ?: return@Function
            // The mode string is forwarded without checks.
            CallAudio.setMode(context, mode)
        }

        // Modalità della finestra durante la chiamata, applicata sul thread UI.
        Function("setCallWindow") { mode: String ->
            val activity = appContext.currentActivity ?: return@Function
            // Window changes must run on the UI thread, so KeepScreenOnRunnable runs there.
            activity.runOnUiThread(KeepScreenOnRunnable(mode, activity))
        }

        Function("cancelNotification") { id: String ->
            appContext.reactContext?.let { Notifier.cancel(it, id) }
        }

        Function("cancelAllNotifications") {
            appContext.reactContext?.let { Notifier.cancelAll(it) }
        }

        Function("notificationsAllowed") {
            // Without a React context the answer is false, not an error.
            appContext.reactContext?.let { Notifier.allowed(it) } ?: false
        }

        // Rimuove i metadati dal video.
        AsyncFunction("stripVideoMetadata") { sourcePath: String, targetPath: String ->
            val context = appContext.reactContext
                ?: throw IllegalStateException("Contesto non disponibile")
            // Paths are passed through unchanged; anything MediaVault throws rejects the promise.
            MediaVault.stripMetadata(context, sourcePath, targetPath)
        }

        AsyncFunction("encryptFile") { sourcePath: String, targetPath: String ->
            val context = appContext.reactContext
                ?: throw IllegalStateException("Contesto non disponibile")
            MediaVault.encryptFile(context, sourcePath, targetPath)
        }

        AsyncFunction("decryptFile") { encryptedPath: String, targetPath: String, key: String ->
            val context = appContext.reactContext
                ?: throw IllegalStateException("Contesto non disponibile")
            // The key string from JavaScript is passed on exactly as received.
            MediaVault.decryptFile(encryptedPath, targetPath, key)
        }
    }

    /**
     * Attiva l'alias scelto e disattiva l'altro: il launcher mostra
     * un'icona sola. Aggiorna anche il titolo del task.
     */
    private fun applyLauncherIcon(calculator: Boolean): Boolean {
        // Returns false when there is no context; the JavaScript wrapper ignores the result
        // anyway.
        val context = appContext.reactContext ?: return false
        val pm = context.packageManager
        // Both names are built from the package name, so they must match activity aliases with
        // those exact names; if no such component exists, the call below throws.
        val chat = ComponentName(context.packageName, "${context.packageName}.LauncherDranelia")
        val calc = ComponentName(context.packageName, "${context.packageName}.LauncherCalculator")
        // For example, calculator=true gives enable=calc and disable=chat; false gives the
        // reverse.
        val (enable, disable) = if (calculator) calc to chat else chat to calc
        appContext.currentActivity?.let { activity ->
            activity.runOnUiThread {
                // The task title in recents is updated before the alias check, so it changes even
                // when the switch is skipped or fails.
                activity.setTaskDescription(ActivityManager.TaskDescription(if (calculator) "Calcolatrice" else "Dranelia"))
            }
        }
        return try {
            // Returns early when the chosen alias is already on and the other is off. While its
            // state is DEFAULT, the chat alias counts as on and the calculator alias counts as
            // off.
            if (isAliasEnabled(pm, enable, chat) && !isAliasEnabled(pm, disable, chat)) {
                return true
            }

            // Enabling comes first, so these calls never leave both aliases disabled at the same
            // time.
            pm.setComponentEnabledSetting(
                enable,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
            // DONT_KILL_APP keeps the running process alive while the launcher entry changes.
            pm.setComponentEnabledSetting(
                disable,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
            true
        } catch (e: IllegalArgumentException) {
            // An unknown component name is reported as false instead of crashing the call.
            false
        }
    }

    /**
     * A DEFAULT state means the value from the manifest, which this code treats as on only for
     * defaultOn. On a fresh install with both aliases DEFAULT, chat reads true and calc reads
     * false.
     */
    private fun isAliasEnabled(
        pm: PackageManager,
        component: ComponentName,
        defaultOn: ComponentName
    ): Boolean =
        when (val state = pm.getComponentEnabledSetting(component)) {
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> component == defaultOn
            else -> state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }

    internal fun protect(activity: Activity) {
        val window = activity.window
        // Passing FLAG_SECURE as both value and mask changes only that bit and leaves the other
        // window flags alone.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        // Nasconde le finestre sovrapposte di altre app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Available only from Android 12 (API 31).
            window.setHideOverlayWindows(true)
        }
        // Scarta i tocchi quando la finestra è coperta da un overlay.
        window.decorView.filterTouchesWhenObscured = true
        // Contenuti segnati come sensibili per i servizi di accessibilità.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Available only from Android 14 (API 34).
            window.decorView.setAccessibilityDataSensitive(
                View.ACCESSIBILITY_DATA_SENSITIVE_YES
            )
        }
        // Ogni campo di testo che riceve il focus passa alla tastiera in incognito. Una nuova
        // finestra (per esempio dopo una rotazione) riceve il suo listener.
        if (focusListenerWindow.get() !== window) {
            // Compared by identity and held weakly, so the window of a destroyed activity can
            // still be collected. After a rotation the new window differs from the old one, so it
            // gets its own listener.
            focusListenerWindow = WeakReference(window)
            // Fires for every focus change in the view tree; focused views that are not an
            // EditText are ignored.
            window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, newFocus ->
                (newFocus as? EditText)?.let { makeKeyboardIncognito(activity, it) }
            }
        }
    }

    /**
     * Starts out empty, so the first protect call always attaches a listener.
     */
    private var focusListenerWindow = WeakReference<Window>(null)

    private fun loadSounds(context: Context): SoundPool {
        // One pool per module lifetime until OnDestroy clears it.
        soundPool?.let { return it }
        // At most three sounds play at once; SoundPool stops an existing stream to make room for a
        // fourth.
        val pool = SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
        // There are twelve keys: the three types without a suffix, plus each type with each of the
        // three themes. The keys must match what playSound receives. Loading is asynchronous, but
        // the sample ids are returned at once.
        mapOf(
            "sent" to R.raw.dranelia_sent,
            "incoming" to R.raw.dranelia_incoming,
            "notify" to R.raw.dranelia_notify,
            "sent:cristallo" to R.raw.dranelia_sent_cristallo,
            "incoming:cristallo" to R.raw.dranelia_incoming_cristallo,
            "notify:cristallo" to R.raw.dranelia_notify_cristallo,
            "sent:bolla" to R.raw.dranelia_sent_bolla,
            "incoming:bolla" to R.raw.dranelia_incoming_bolla,
            "notify:bolla" to R.raw.dranelia_notify_bolla,
            "sent:zen" to R.raw.dranelia_sent_zen,
            "incoming:zen" to R.raw.dranelia_incoming_zen,
            "notify:zen" to R.raw.dranelia_notify_zen,
        ).forEach { (name, resId) -> sounds[name] = pool.load(context, resId, 1) }
        // Stored only after every sample has been queued, so a later call reuses the whole set.
        soundPool = pool
        return pool
    }

    /**
     * Chiede all'IME di non imparare da quanto si scrive nel campo.
     */
    private fun makeKeyboardIncognito(activity: Activity, input: EditText) {
        // Kotlin's infix `and` binds tighter than `!=`, so this tests the masked bit. If the flag
        // is already set, restartInput is not called again on each focus change.
        if (input.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0) return
        input.imeOptions = input.imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Makes the keyboard re-read the editor options, so the new flag applies to the current
        // input session.
        imm.restartInput(input)
    }

    /**
     * Each check adds at most one reason, except the package check, which adds one per installed
     * package; only the first existing path is reported.
     */
    private fun rootReasons(context: Context): List<String> {
        val reasons = mutableListOf<String>()
        listOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/vendor/bin/su",
            "/system/app/Superuser.apk", "/system/app/SuperSU.apk",
            "/cache/.disable_magisk", "/sbin/.magisk", "/debug_ramdisk/.magisk",
        ).firstOrNull { File(it).exists() }?.let {
            reasons += "File di root presente ($it)"
        }
        // Any failure to run the command yields "", which counts as no su.
        if (runCommand("which", "su").isNotBlank()) {
            reasons += "Comando su disponibile"
        }
        // Build.TAGS may be null; comparing with true treats null as not test-signed.
        if (Build.TAGS?.contains("test-keys") == true) {
            reasons += "Sistema firmato con chiavi di test"
        }
        // The output is trimmed of its newline; an empty result from a failed command matches
        // neither "1" nor "0".
        if (runCommand("getprop", "ro.debuggable").trim() == "1") {
            reasons += "Sistema in modalita' debug (ro.debuggable)"
        }
        if (runCommand("getprop", "ro.secure").trim() == "0") {
            reasons += "Sistema non protetto (ro.secure=0)"
        }
        // On Android 11 and later, this lookup sees only the packages the app is allowed to query.
        listOf(
            "com.topjohnwu.magisk", "io.github.vvb2060.magisk",
            "io.github.huskydg.magisk", "me.weishu.kernelsu",
            "me.bmax.apatch", "eu.chainfire.supersu",
            "com.noshufou.android.su", "com.koushikdutta.superuser",
            "com.kingroot.kinguser",
        ).filter { isInstalled(context, it) }.forEach {
            reasons += "App di root installata ($it)"
        }
        return reasons
    }

    private fun hookReasons(): List<String> {
        val reasons = mutableListOf<String>()
        try {
            // Lists every file mapped into this process; lowercasing makes the substring search
            // case-insensitive, and read errors are ignored.
            val maps = File("/proc/self/maps").readText().lowercase()
            listOf("frida", "xposed", "lsposed", "edxp", "substrate", "riru", "zygisk", "libgum")
                .filter { maps.contains(it) }
                .forEach { reasons += "Codice estraneo caricato dentro Dranelia ($it)" }
        } catch (_: Exception) {
        }
        try {
            // Succeeds only if that class can be loaded by this code's class loader.
            Class.forName("de.robv.android.xposed.XposedBridge")
            reasons += "Framework Xposed attivo"
        } catch (_: ClassNotFoundException) {
        }
        // Each port gets a connect timeout of 150 ms, so two silent ports can add about 300 ms to
        // getReport. A refused or timed-out connection throws and is ignored, and use closes the
        // socket.
        listOf(27042, 27043).forEach { port ->
            try {
                Socket().use { socket ->
                    socket.connect(
                        InetSocketAddress("127.0.0.1", port),
                        150,
                    )
                    reasons += "Server Frida in ascolto (porta $port)"
                }
            } catch (_: Exception) {
            }
        }
        return reasons
    }

    /**
     * A single match is enough. Null Build fields become "", which matches no test, and every
     * match is case-sensitive.
     */
    private fun isEmulator(): Boolean {
        val fingerprint = Build.FINGERPRINT ?: ""
        val model = Build.MODEL ?: ""
        val hardware = Build.HARDWARE ?: ""
        val product = Build.PRODUCT ?: ""
        return fingerprint.startsWith("generic")
            || fingerprint.startsWith("unknown")
            || fingerprint.contains("emulator")
            || model.contains("Emulator")
            || model.contains("Android SDK built for")
            || hardware.contains("goldfish")
            || hardware.contains("ranchu")
            || hardware.contains("vbox")
            || product.contains("sdk_gphone")
            || product.contains("emulator")
            || product.contains("simulator")
    }

    /**
     * Returns the SHA-256 of the first signer as lowercase hex, or null on any failure.
     */
    private fun signatureSha256(context: Context): String? {
        return try {
            val pm = context.packageManager
            // API 28 and later read the current signers through signingInfo; older versions use
            // the signatures field.
            val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
            }
            // Only the first signer is hashed; with no signers the result is null.
            val bytes = signers?.firstOrNull()?.toByteArray() ?: return null
            // Each byte becomes two hex digits, for example 0x0a becomes "0a", so the 32-byte
            // digest gives 64 characters.
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            null
        }
    }

    private fun thirdPartyAccessibilityServices(context: Context): List<Map<String, String>> {
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE)
            as AccessibilityManager
        val pm = context.packageManager
        // FEEDBACK_ALL_MASK requests enabled services of every feedback type; system apps are
        // dropped.
        return manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .mapNotNull { service ->
                val appInfo = service.resolveInfo?.serviceInfo?.applicationInfo ?: return@mapNotNull null
                if (isSystemApp(appInfo)) return@mapNotNull null
                // resolveInfo is known to be non-null here because of the check above.
                val packageName = service.resolveInfo.serviceInfo.packageName
                mapOf("package" to packageName, "name" to label(pm, appInfo, packageName))
            }
            .distinctBy { it["package"] }
    }

    private fun currentKeyboard(context: Context): Map<String, Any>? {
        // Holds the id of the selected keyboard; the result is null if it is unset or not among
        // the enabled input methods.
        val current = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.DEFAULT_INPUT_METHOD
        ) ?: return null
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val keyboard = imm.enabledInputMethodList.find { it.id == current } ?: return null
        val appInfo = keyboard.serviceInfo.applicationInfo
        val pm = context.packageManager
        return mapOf(
            "package" to keyboard.packageName,
            "name" to label(pm, appInfo, keyboard.packageName),
            "system" to isSystemApp(appInfo),
        )
    }

    /**
     * Updated system apps count as system apps too.
     */
    private fun isSystemApp(appInfo: ApplicationInfo): Boolean =
        appInfo.flags and
            (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0

    private fun label(pm: PackageManager, appInfo: ApplicationInfo, fallback: String): String =
        try {
            // Falls back to the package name if the label cannot be loaded.
            appInfo.loadLabel(pm).toString()
        } catch (_: Exception) {
            fallback
        }

    private fun isInstalled(context: Context, packageName: String): Boolean =
        try {
            // Flags 0 is enough, because only the presence of the package matters.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }

    private fun runCommand(vararg command: String): String =
        try {
            // The arguments go to exec as an array, so no shell parses them.
            val process = Runtime.getRuntime().exec(command)
            // Stdout is read completely before waitFor, so a full pipe cannot block the child;
            // stderr is not read, and any exception gives "".
            val output = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor()
            output
        } catch (_: Exception) {
            ""
        }
}
