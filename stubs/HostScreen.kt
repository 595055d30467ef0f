/*
 * The host's eyes and fingers on the app's windows: reads the Compose semantics trees of every
 * window (the activity, then dialogs and popups on top), prints them, finds elements by text for
 * taps and typing, and draws the windows into a PNG.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.io.File

object HostScreen {

    /** The shown window root views, bottom first (the activity's decor view, then dialogs and popups). */
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val views = synchronized(instance) { (field.get(instance) as List<View>).toList() }
        return views.filter { it.isAttachedToWindow && it.visibility == View.VISIBLE && it.width > 0 }
    }

    /** The Compose roots inside one window, in view-tree order. */
    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup && view.isShown -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Lays out the Compose roots that wait for it (Compose lays out changed content while drawing,
     * and Robolectric's windows do not draw); true when one did.
     */
    fun layOut(): Boolean = windows().flatMap(::composeRoots).filter { it.hasPendingMeasureOrLayout }
        .onEach { it.measureAndLayoutForTest() }.isNotEmpty()

    /** The visible merged semantics nodes of every window, with the window index. */
    private fun nodes(): List<Pair<Int, SemanticsNode>> {
        val out = ArrayList<Pair<Int, SemanticsNode>>()
        fun walk(window: Int, node: SemanticsNode) {
            if (!node.isRoot && (!node.layoutInfo.isPlaced || node.size.width == 0 || node.size.height == 0)) return
            out += window to node
            node.children.forEach { walk(window, it) }
        }
        windows().forEachIndexed { index, view ->
            composeRoots(view).forEach { walk(index, it.semanticsOwner.rootSemanticsNode) }
        }
        return out
    }

    private fun texts(c: SemanticsConfiguration): List<String> =
        c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }.filter { it.isNotBlank() }

    private fun descriptions(c: SemanticsConfiguration): List<String> =
        c.getOrNull(SemanticsProperties.ContentDescription).orEmpty().filter { it.isNotBlank() }

    private fun label(c: SemanticsConfiguration): String =
        texts(c).ifEmpty { descriptions(c) }.joinToString(" ").trim()

    private fun clickable(c: SemanticsConfiguration) = c.contains(SemanticsActions.OnClick)
    private fun field(c: SemanticsConfiguration) = c.contains(SemanticsActions.SetText) || c.contains(SemanticsProperties.EditableText)
    private fun disabled(c: SemanticsConfiguration) = c.contains(SemanticsProperties.Disabled)

    /** One node as a screen line, or null when it shows nothing of its own. */
    private fun line(c: SemanticsConfiguration): String? {
        val off = if (disabled(c)) " (disabled)" else ""
        if (field(c)) {
            val value = c.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
            val shown = if (c.contains(SemanticsProperties.Password)) "•".repeat(value.length) else value
            val error = c.getOrNull(SemanticsProperties.Error)?.let { " (error: $it)" }.orEmpty()
            return "<${texts(c).firstOrNull() ?: descriptions(c).firstOrNull().orEmpty()}: $shown>$off$error"
        }
        val text = label(c)
        val toggle = c.getOrNull(SemanticsProperties.ToggleableState)
        val selected = c.getOrNull(SemanticsProperties.Selected)
        val radio = c.getOrNull(SemanticsProperties.Role) == Role.RadioButton
        val progress = c.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let { p ->
            if (p.range.endInclusive > p.range.start) "(progress ${(100 * (p.current - p.range.start) / (p.range.endInclusive - p.range.start)).toInt()}%)"
            else "(progress)"
        }
        return when {
            toggle != null -> (if (toggle == ToggleableState.On) "[x] " else if (toggle == ToggleableState.Off) "[ ] " else "[-] ") + text + off
            radio && selected != null -> (if (selected) "(x) " else "( ) ") + text + off
            clickable(c) -> "[$text]" + (if (selected == true) " (selected)" else "") + off
            text.isNotEmpty() -> text + (progress?.let { " $it" }.orEmpty())
            else -> progress
        }
    }

    /** The screen as lines: every window's texts, dialogs after a marker line. */
    fun lines(): List<String> {
        val out = ArrayList<String>()
        var window = -1
        for ((index, node) in nodes()) {
            if (index != window) {
                if (window >= 0) out += "--- dialog ---"
                window = index
            }
            line(node.config)?.let { out += it }
        }
        return out
    }

    /** Matches [wanted] against the nodes: exact, then ignoring case, then contained; top window first. */
    private fun find(wanted: String, keys: (SemanticsConfiguration) -> List<String>, accept: (SemanticsNode) -> Boolean): SemanticsNode? {
        val all = nodes().sortedByDescending { it.first }.map { it.second }.filter(accept)
        val tests = listOf<(String) -> Boolean>(
            { it == wanted }, { it.equals(wanted, ignoreCase = true) }, { it.contains(wanted, ignoreCase = true) },
        )
        for (test in tests) all.firstOrNull { node -> keys(node.config).any(test) }?.let { return it }
        return null
    }

    private fun keys(c: SemanticsConfiguration) = texts(c) + descriptions(c) + listOf(label(c))

    /** The element a tap on [node] reaches: itself, its nearest clickable ancestor, or the one control beside it. */
    private fun clickTarget(node: SemanticsNode): SemanticsNode? {
        generateSequence(node) { it.parent }.firstOrNull { clickable(it.config) }?.let { return it }
        val beside = ArrayList<SemanticsNode>()
        fun collect(n: SemanticsNode) {
            if (clickable(n.config)) beside += n else n.children.forEach(::collect)
        }
        node.parent?.children?.forEach(::collect)
        return beside.singleOrNull()
    }

    fun tap(text: String) {
        val shown = { find(text, ::keys) { clickTarget(it) != null } ?: find(text, ::keys) { true } }
        val node = shown() ?: scrollUntil(shown) ?: throw IllegalStateException("nothing shows \"$text\"")
        val target = clickTarget(node) ?: throw IllegalStateException("\"$text\" is not clickable")
        if (disabled(target.config)) throw IllegalStateException("\"$text\" is disabled")
        target.config[SemanticsActions.OnClick].action?.invoke()
    }

    /**
     * Scrolls each lazy list on screen item by item, as a user scrolls to what lies below the fold,
     * until [found] sees the element; null when no list holds it.
     */
    private fun scrollUntil(found: () -> SemanticsNode?): SemanticsNode? {
        for ((_, list) in nodes().filter { it.second.config.contains(SemanticsActions.ScrollToIndex) }) {
            val scrollTo = list.config[SemanticsActions.ScrollToIndex].action ?: continue
            var index = 0
            // The list refuses an index past its last item.
            while (index < 1000 && runCatching { scrollTo(index++) }.getOrDefault(false)) {
                shadowOf(Looper.getMainLooper()).idle()
                layOut()
                found()?.let { return it }
            }
        }
        return null
    }

    fun type(label: String, text: String) {
        val node = find(label, { c -> keys(c) + listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text) }) { field(it.config) }
            ?: throw IllegalStateException("no field \"$label\"")
        if (disabled(node.config)) throw IllegalStateException("field \"$label\" is disabled")
        val setText = node.config.getOrNull(SemanticsActions.SetText) ?: throw IllegalStateException("field \"$label\" cannot be edited")
        setText.action?.invoke(AnnotatedString(text))
    }

    /** Draws the activity window and the windows on top of it (dimmed behind dialogs) into [file]. */
    fun shot(file: File) {
        val windows = windows()
        val base = windows.firstOrNull() ?: throw IllegalStateException("no window shown")
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        base.draw(canvas)
        for (view in windows.drop(1)) {
            val params = view.layoutParams as? WindowManager.LayoutParams
            if (params != null && (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val gravity = params?.gravity ?: Gravity.CENTER
            val centred = (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL &&
                (gravity and Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL
            val x = if (centred) (base.width - view.width) / 2 else params?.x ?: 0
            val y = if (centred) (base.height - view.height) / 2 else params?.y ?: 0
            canvas.save()
            canvas.translate(x.toFloat(), y.toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
