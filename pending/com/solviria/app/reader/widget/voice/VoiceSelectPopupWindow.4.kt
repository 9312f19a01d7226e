package com.solviria.app.reader.widget.voice

import android.annotation.SuppressLint
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.solviria.app.reader.widget.BasePopupWindow
import com.solviria.app.reader.widget.DayNightListener
import kotlinx.coroutines.launch

@SuppressLint("ClickableViewAccessibility")
class VoiceSelectPopupWindow :
    BasePopupWindow(),
    DayNightListener {

    companion object

    /**
     * Each collector runs in its own coroutine because repeatOnLifecycle suspends until the scope
     * is destroyed; collecting two of them in one block would mean the second never starts.
     */
    private fun setupObserver() {
        lifecycleScope.launch {
            // RESUMED collectors are cancelled on pause and restarted on the next resume, so their
            // observe call runs again from the start each time.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                observer.observe1()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                observer.observe2()
            }
        }

        lifecycleScope.launch {
            // CREATED collectors keep running while the window is stopped or paused and are only
            // cancelled once the lifecycle is destroyed.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                observer.observe3()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                observer.observe4()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                observer.observe5()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                observer.observe6()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                observer.observe7()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                observer.observe8()
            }
        }

        lifecycleScope.launch {
            // STARTED collectors are cancelled on stop, so they still run while paused but not
            // while in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observer.observe9()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                observer.observe10()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observer.observe11()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                observer.observe12()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                observer.observe13()
            }
        }
    }
}
