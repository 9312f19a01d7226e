/*
 * LiveData whose observers receive a value only within a 300 ms window opened by setValue. Each
 * observer call goes through callNext, which delivers only while the pending flag is set. An
 * observer that becomes active after the window has closed receives nothing.
 */
package app.livedata

import android.os.Handler
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 只在setValue后300毫秒内分发给观察者的LiveData
 *
 */
open class StickyLiveData<T> : MutableLiveData<T> {
    private val mPending = AtomicBoolean(false)
    private val handler = Handler()
    private val runnable = Runnable { mPending.set(false) }

    constructor(value: T) : super(value)

    constructor() : super()

    private fun callNext(consumer: Observer<in T>, t: T) {
        handler.removeCallbacks(runnable)
        if (mPending.get()) {
            consumer.onChanged(t)
        }
        // Each delivery restarts the window: after a setValue at 0 ms and a delivery at 200 ms,
        // the value stays deliverable until 500 ms.
        handler.postDelayed(runnable, 300)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer<T> { t -> callNext(observer, t) })
    }

    override fun setValue(t: T?) {
        handler.removeCallbacks(runnable)
        mPending.set(true)
        handler.postDelayed(runnable, 300)
        super.setValue(t)
    }
}
