// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; user input events (tap, drag, key) that navigators hand to their input listeners.
package org.readium.r2.navigator.input

import android.graphics.PointF
import android.view.View
import android.widget.FrameLayout
import org.readium.r2.shared.publication.Locator

/** A single tap at [point] (view coordinates). */
public data class TapEvent(val point: PointF)

/** A drag from [start], currently [offset] away from it. */
public data class DragEvent(val type: Type, val start: PointF, val offset: PointF) {
    public enum class Type { Start, Move, End }
}

/** A hardware key event; [modifiers] are the modifier keys held. */
public data class KeyEvent(val type: Type, val key: Key, val modifiers: Set<InputModifier> = emptySet()) {
    public enum class Type { Down, Up }

    /** A key, by its Android key code. */
    @JvmInline
    public value class Key(public val code: Int) {
        public companion object {
            public val Space: Key = Key(android.view.KeyEvent.KEYCODE_SPACE)
            public val ArrowDown: Key = Key(android.view.KeyEvent.KEYCODE_DPAD_DOWN)
            public val ArrowLeft: Key = Key(android.view.KeyEvent.KEYCODE_DPAD_LEFT)
            public val ArrowRight: Key = Key(android.view.KeyEvent.KEYCODE_DPAD_RIGHT)
            public val ArrowUp: Key = Key(android.view.KeyEvent.KEYCODE_DPAD_UP)
            public val PageDown: Key = Key(android.view.KeyEvent.KEYCODE_PAGE_DOWN)
            public val PageUp: Key = Key(android.view.KeyEvent.KEYCODE_PAGE_UP)
            public val VolumeUp: Key = Key(android.view.KeyEvent.KEYCODE_VOLUME_UP)
            public val VolumeDown: Key = Key(android.view.KeyEvent.KEYCODE_VOLUME_DOWN)
        }
    }

    public companion object {
        /** Converts an Android key event; null for actions other than down/up. */
        public operator fun invoke(event: android.view.KeyEvent): KeyEvent? {
            val type = when (event.action) {
                android.view.KeyEvent.ACTION_DOWN -> Type.Down
                android.view.KeyEvent.ACTION_UP -> Type.Up
                else -> return null
            }
            val modifiers = buildSet {
                if (event.isAltPressed) add(InputModifier.Alt)
                if (event.isCtrlPressed) add(InputModifier.Control)
                if (event.isMetaPressed) add(InputModifier.Meta)
                if (event.isShiftPressed) add(InputModifier.Shift)
            }
            return KeyEvent(type, Key(event.keyCode), modifiers)
        }
    }
}

public enum class InputModifier { Alt, Control, Meta, Shift }

/** Receives input events; returns true when it consumed the event. */
public interface InputListener {
    public fun onTap(event: TapEvent): Boolean = false

    /** A tap with what it hit: [clickedBlank] when no text, [clickedLocator] the text; by default a plain [onTap]. */
    public fun onTap(event: TapEvent, clickedBlank: Boolean, clickedLocator: Locator?): Boolean = onTap(event)
    public fun onDrag(event: DragEvent): Boolean = false
    public fun onKey(event: KeyEvent): Boolean = false

    /** The gesture under way was cancelled. */
    public fun onCancel() {}
}

/** Several listeners; an event goes to each until one consumes it. */
public class InputObservable : InputListener {
    private val listeners = mutableListOf<InputListener>()
    public fun addInputListener(listener: InputListener) { listeners.add(listener) }
    public fun removeInputListener(listener: InputListener) { listeners.remove(listener) }
    override fun onTap(event: TapEvent): Boolean = onTap(event, true, null)
    override fun onTap(event: TapEvent, clickedBlank: Boolean, clickedLocator: Locator?): Boolean =
        listeners.any { it.onTap(event, clickedBlank, clickedLocator) }
    override fun onCancel() { listeners.forEach { it.onCancel() } }
    override fun onDrag(event: DragEvent): Boolean = listeners.any { it.onDrag(event) }
    override fun onKey(event: KeyEvent): Boolean = listeners.any { it.onKey(event) }
}

/** Wraps [view] and forwards the key events it receives to [listener]. */
public class KeyInterceptorView(
    view: View,
    private val listener: InputListener?,
) : FrameLayout(view.context) {
    init {
        addView(view)
        isFocusable = true
        isFocusableInTouchMode = true
    }

    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean =
        KeyEvent(event)?.let { listener?.onKey(it) } == true || super.dispatchKeyEvent(event)
}
