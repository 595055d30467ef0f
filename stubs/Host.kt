/*
 * The app's host for the start command: launches MainActivity under Robolectric against the
 * stand-ins and plays the device and its user with steps read one per line (see the README).
 * Runs only when the system property host.steps names the steps file ("-" for standard input);
 * host.out names the output file (standard output otherwise), host.cwd the folder relative paths
 * start from.
 */
package stubs

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import com.dalvitro.evorag.MainActivity
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assume
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.io.PrintStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS (app and stand-ins) fails with Conscrypt's EC parameters
class Host {
    @Test
    fun run() {
        val steps = System.getProperty("host.steps")
        Assume.assumeTrue("host.steps is not set", !steps.isNullOrEmpty())
        val outPath = System.getProperty("host.out")
        val out = if (outPath.isNullOrEmpty()) System.out else PrintStream(File(outPath).outputStream(), true, "UTF-8")
        val stdout = System.out
        System.setOut(out) // the stand-ins' lines (one per change a request makes) join the host's
        try {
            val input = if (steps == "-") System.`in`.bufferedReader() else File(steps).bufferedReader()
            input.use { HostRun(out, File(System.getProperty("host.cwd") ?: ".")).play(it.lineSequence()) }
        } finally {
            System.setOut(stdout)
            if (out !== stdout) out.close()
        }
    }
}

/** One run of the host: the launched activity, the device, and where the user is. */
class HostRun(private val out: PrintStream, private val cwd: File) {
    private enum class Away { NONE, PAUSED, STOPPED }

    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val device = HostDevice(app)
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    private var away = Away.NONE
    private var pickerRequest: Intent? = null
    private var permissionRequest: ShadowActivity.PermissionsRequest? = null
    private var seenPermission: ShadowActivity.PermissionsRequest? = null
    private var browserUrl: String? = null
    private var finished = false

    private fun say(line: String) = out.println(line)

    fun play(steps: Sequence<String>) {
        ShadowChoreographer.setPaused(true) // frames are drawn by settle, one clock step at a time
        StandIns.start()
        device.network(true, notify = false)
        guarded { Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.dalvitro.evorag.firebaseinitprovider") }
        Robolectric.buildContentProvider(PickedFiles::class.java).create(PickedFiles.AUTHORITY)
        launch(Intent(app, MainActivity::class.java))
        for (raw in steps) {
            val step = raw.replace(Regex("(^|\\s)#.*$"), "").trim()
            if (step.isEmpty()) continue
            say("> $step")
            guarded { run(step) }
            // Looking changes nothing: no new frames for endless animations then.
            guarded { settle(if (step.substringBefore(' ') in setOf("screen", "notifications", "shot")) 0 else FRAMES) }
        }
    }

    private fun guarded(block: () -> Unit) = try {
        block()
    } catch (e: Throwable) {
        say("error: " + (e.message ?: e.javaClass.simpleName).lines().joinToString(" ").trim())
    }

    private fun launch(intent: Intent) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        away = Away.NONE
        finished = false
        pickerRequest = null
        permissionRequest = null
        settle()
    }

    private fun run(step: String) {
        val word = step.substringBefore(' ')
        val rest = step.substringAfter(' ', "").trim()
        fun arg(what: String) = rest.ifEmpty { throw IllegalArgumentException("$word needs $what") }
        when (word) {
            "screen" -> if (!finished) HostScreen.lines().forEach(::say)
            "tap" -> { comeBack(); HostScreen.tap(arg("a text")) }
            "type" -> {
                val at = rest.indexOf('=')
                if (at <= 0) throw IllegalArgumentException("type needs <label> = <text>")
                comeBack()
                // A step is one line: \n (a backslash and n) in the text stands for a line break.
                HostScreen.type(rest.substring(0, at).trim(), rest.substring(at + 1).trim().replace("\\n", "\n"))
            }
            "back" -> back()
            "browser" -> browser(
                when (rest) { "" -> false; "cancel" -> true; else -> throw IllegalArgumentException("browser [cancel]") },
            )
            "pick" -> pick(arg("files").split(Regex("\\s+")).map(::resolve))
            "permission" -> permission(
                when (rest) { "allow" -> true; "deny" -> false; else -> throw IllegalArgumentException("permission allow|deny") },
            )
            "network" -> device.network(
                when (rest) { "on" -> true; "off" -> false; else -> throw IllegalArgumentException("network on|off") },
            )
            "push-token" -> device.pushToken(arg("a token"))
            "push" -> device.push(arg("key=value pairs").split(Regex("\\s+")).associate { pair ->
                if ('=' !in pair) throw IllegalArgumentException("push needs key=value, not $pair")
                pair.substringBefore('=') to pair.substringAfter('=')
            })
            "notifications" -> device.notificationLines().forEach(::say)
            "tap-notification" -> tapNotification(arg("a number").toIntOrNull() ?: throw IllegalArgumentException("tap-notification <n>"))
            "account" -> {
                if (rest !in setOf("approve", "pending", "expire", "revoke")) throw IllegalArgumentException("account approve|pending|expire|revoke")
                StandIns.account(rest)
            }
            "release" -> StandIns.release(arg("a version"))
            "wait" -> waitFor(duration(arg("a time")))
            "shot" -> {
                check(!finished) { "the app is closed" }
                HostScreen.shot(resolve(arg("a file name")))
            }
            else -> throw IllegalArgumentException("unknown step: $word")
        }
    }

    private fun resolve(path: String) = File(path).let { if (it.isAbsolute) it else File(cwd, path) }

    private fun duration(text: String): Long {
        val match = Regex("(\\d+(?:\\.\\d+)?)\\s*(ms|s|m|h)").matchEntire(text) ?: throw IllegalArgumentException("wait <n>s|<n>m|<n>h")
        val unit = mapOf("ms" to 1L, "s" to 1_000L, "m" to 60_000L, "h" to 3_600_000L).getValue(match.groupValues[2])
        return (match.groupValues[1].toDouble() * unit).toLong()
    }

    // ── Leaving and coming back ─────────────────────────────

    /** The app started something outside itself: it goes to the background until the user returns. */
    private fun leave(paused: Away) {
        if (finished || away >= paused) return
        if (away == Away.NONE) controller.pause()
        if (paused == Away.STOPPED) controller.stop()
        away = paused
    }

    /** The user returns to the app; [deliver] hands over what it gets back before it resumes. */
    private fun comeBack(deliver: () -> Unit = {}) {
        check(!finished) { "the app is closed" }
        if (away == Away.STOPPED) controller.restart()
        deliver()
        if (away != Away.NONE) controller.resume()
        away = Away.NONE
    }

    private fun back() {
        when {
            finished -> throw IllegalStateException("the app is closed")
            // Back from another app (browser, picker) returns; an open picker answers "cancelled".
            away == Away.STOPPED -> {
                val request = pickerRequest
                pickerRequest = null
                comeBack { if (request != null) shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null) }
            }
            permissionRequest != null -> permission(false)
            else -> {
                val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
                @Suppress("DEPRECATION")
                if (dialog != null) dialog.onBackPressed() else activity.onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    private fun browser(cancel: Boolean) {
        val url = browserUrl ?: throw IllegalStateException("no web page is open")
        browserUrl = null
        val redirect = StandIns.browser(url, cancel)
        comeBack {
            if (redirect.startsWith("com.dalvitro.evorag:")) controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
        }
    }

    private fun pick(files: List<File>) {
        val request = pickerRequest ?: throw IllegalStateException("no picker is open")
        val max = request.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, if (request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) Int.MAX_VALUE else 1)
        if (files.size > max) throw IllegalArgumentException("this picker takes at most $max file(s)")
        // The provider answers queries; the bytes are handed out directly, since Robolectric cannot
        // close a provider's ParcelFileDescriptor on JDK 17 unless java.base/java.io is opened to it.
        val uris = files.map { file ->
            PickedFiles.uriFor(file).also { shadowOf(app.contentResolver).registerInputStreamSupplier(it) { file.inputStream() } }
        }
        val data = Intent().setData(uris[0]).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (max > 1) data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        pickerRequest = null
        comeBack { shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data) }
    }

    private fun permission(allow: Boolean) {
        val request = permissionRequest ?: throw IllegalStateException("no permission request is open")
        val names = request.requestedPermissions
        if (allow) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        permissionRequest = null
        val results = IntArray(names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // As Android delivers it: dispatchRequestPermissionsResult also ends the request in flight, so
        // the next request is asked again instead of being answered "denied" at once.
        val data = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        comeBack {
            ReflectionHelpers.callInstanceMethod<Unit>(
                activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode), ClassParameter.from(Intent::class.java, data),
            )
        }
    }

    private fun tapNotification(number: Int) {
        val intent = device.tapNotification(number)
        if (finished) launch(intent) else comeBack { controller.newIntent(intent) }
    }

    // ── Watching the app ───────────────────────────────────

    /** Reports what the app started or finished since the last look. */
    private fun poll() {
        val shadow = shadowOf(app)
        while (true) {
            val started = shadow.nextStartedActivityForResult ?: break
            if (started.requestCode >= 0 && !isPermissionIntent(started.intent)) pickerRequest = started.intent
        }
        while (true) {
            val intent = shadow.nextStartedActivity ?: break
            if (!isPermissionIntent(intent)) opened(intent)
        }
        val request = shadowOf(activity).lastRequestedPermission
        if (request != null && request !== seenPermission) {
            seenPermission = request
            permissionRequest = request
            say("opened: permission request " + request.requestedPermissions.joinToString(" "))
            leave(Away.PAUSED)
        }
        if (activity.isFinishing && !finished) {
            finished = true
            say("finished")
            // As Android does with a finished activity; a notification tap launches a new one.
            if (away == Away.NONE) controller.pause()
            if (away != Away.STOPPED) controller.stop()
            controller.destroy()
        }
    }

    private fun isPermissionIntent(intent: Intent) = intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS

    private fun opened(intent: Intent) {
        val parts = mutableListOf(intent.action ?: intent.component?.className ?: "intent")
        intent.data?.let { parts += it.toString() }
        intent.type?.let { parts += "type=$it" }
        intent.extras?.let { extras ->
            extras.keySet().sorted().forEach { key ->
                @Suppress("DEPRECATION")
                val value = extras.get(key)
                parts += "$key=" + if (value is Array<*>) value.joinToString(",") else value.toString()
            }
        }
        say("opened: " + parts.joinToString(" "))
        if (intent.action == Intent.ACTION_VIEW && intent.data?.scheme in setOf("http", "https")) browserUrl = intent.data.toString()
        if (intent.component?.packageName != app.packageName) leave(Away.STOPPED)
    }

    // ── Time ────────────────────────────────────────────────

    /**
     * Lets the app's work finish without moving the clock (but for the frames it draws): runs the
     * main looper, draws pending frames (a bounded number while nothing else happens, so endless
     * animations cannot hold it), and waits for busy worker threads and new lines. Gives up after
     * about 20 s.
     */
    private fun settle(initialFrames: Int = FRAMES) {
        var quiet = 0
        var frames = initialFrames
        var marks = StandIns.log.size
        var rounds = 0
        while (quiet < 4 && rounds++ < 1000) {
            var changed = !looper.isIdle
            looper.idle()
            if (HostScreen.layOut()) changed = true
            poll()
            val now = StandIns.log.size
            if (now != marks) changed = true
            marks = now
            // New work on the main thread earns new frames; a busy worker is only waited for.
            if (changed) frames = FRAMES
            val busy = changed || workersBusy()
            if (frames > 0 && ShadowChoreographer.getNextVsyncTimeNanos() != 0L) {
                frames--
                quiet = 0
                val waitMs = (ShadowChoreographer.getNextVsyncTimeNanos() - SystemClock.uptimeMillis() * 1_000_000L + 999_999L) / 1_000_000L
                looper.idleFor(Duration.ofMillis(waitMs.coerceAtLeast(1L)))
                continue
            }
            quiet = if (busy) 0 else quiet + 1
            Thread.sleep(if (busy) 10L else 25L)
        }
    }

    /** A pool thread running a task (not parked waiting for one): the app's I/O, the stand-ins' handlers. */
    private fun workersBusy(): Boolean = Thread.getAllStackTraces().any { (thread, stack) ->
        thread !== Thread.currentThread() &&
            stack.any { it.className == POOL && it.methodName == "runWorker" } &&
            stack.none { it.className == POOL && it.methodName == "getTask" }
    }

    /** Lets [millis] pass on the app's clock in slices, settling in between. */
    private fun waitFor(millis: Long) {
        val end = SystemClock.uptimeMillis() + millis
        val slice = maxOf(250L, millis / 400)
        while (true) {
            val now = SystemClock.uptimeMillis()
            if (now >= end) break
            val next = looper.nextScheduledTaskTime.toMillis()
            // Nothing scheduled before the slice ends: jump straight to the next task (or the end).
            val step = minOf(end - now, if (next == 0L) end - now else if (next > now + slice) next - now else slice)
            looper.idleFor(Duration.ofMillis(step)) // draws the frames due meanwhile
            settle(0)
        }
    }

    private companion object {
        const val FRAMES = 40
        const val POOL = "java.util.concurrent.ThreadPoolExecutor"
    }
}
