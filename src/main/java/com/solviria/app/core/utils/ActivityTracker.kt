/*
 * Keeps an in-memory list of registered activities in the order they were added, treats the last
 * one as the top, and calls every registered no-argument listener when the list changes. Callers
 * register and unregister activities themselves, while finishActivities also finishes and drops
 * each activity whose exact class was passed.
 */
package com.solviria.app.core.utils

import android.app.Activity
import app.log.ReaderLogger

object ActivityTracker {
    private val activities = mutableListOf<Activity>()
    private val listeners = mutableListOf<() -> Unit>()

    private fun notifyListeners() {
        // Iterates over a snapshot, so a listener may add or remove listeners during its callback
        // without a ConcurrentModificationException.
        listeners.toList().forEach { it.invoke() }
    }

    fun addActivity(activity: Activity) {
        // An activity that is already present is ignored, and no notification is sent.
        if (!activities.contains(activity)) {
            activities.add(activity)
            notifyListeners()
        }
    }

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun getTopActivity(): Activity? {
        return if (activities.isNotEmpty()) activities.last() else null
    }

    fun findActivity(predicate: (Activity) -> Boolean): Activity? {
        return activities.findLast(predicate)
    }

    fun finishActivities(vararg clazzes: Class<out Activity>) {
        ReaderLogger.debug("ActivityManager", "finishActivities: clazzes=${clazzes.joinToString()}")
        val classesSet = clazzes.toSet()
        var removed = false
        val iterator = activities.iterator()
        while (iterator.hasNext()) {
            val activity = iterator.next()
            // Matches the exact runtime class, so subclasses of a passed class stay open.
            if (activity.javaClass in classesSet) {
                activity.finish()
                iterator.remove()
                removed = true
            }
        }
        if (removed) {
            notifyListeners()
        }
    }

    // 移除 Activity 时清理引用
    fun removeActivity(activity: Activity) {
        activities.remove(activity)
        notifyListeners()
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }
}
