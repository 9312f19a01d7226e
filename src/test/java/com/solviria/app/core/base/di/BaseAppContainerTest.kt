/*
 * Drives BaseAppContainer.init through a subclass that injects chosen initializers and a business
 * step. Each step records its name in the shared ran list, and errors from the container's
 * background scope are collected instead of reaching the default handler. The tests read ran and
 * observeInitialized to check three things: the order of the steps, the stop on a thrown
 * initializer, and the state after a failed business step.
 */
package com.solviria.app.core.base.di

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.config.AppConfig
import app.config.NavBarConfig
import app.config.StatusBarConfig
import com.solviria.app.core.preference.CoreAppPreference
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import startup.ContextInitializer
import startup.ContextSuspendInitializer
import startup.InitTask
import startup.Initializer
import titlebar.TitleBarConfig

/** The start's rules in BaseAppContainer.init: order of the init tasks and what a failure does. */
@RunWith(RobolectricTestRunner::class)
class BaseAppContainerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val ran = mutableListOf<String>()

    private fun sync(name: String) = object : ContextInitializer {
        override fun initialize(context: Context) { ran += name }
    }

    private fun suspending(name: String) = object : ContextSuspendInitializer {
        // The delay makes this task finish late, so c and d appear after b only if init waits for
        // it before starting the next task.
        override suspend fun initSuspend(context: Context) { delay(20); ran += name }
    }

    private fun task(name: String) = object : InitTask {
        override suspend fun executeAsync(context: Context) { ran += name }
    }

    private inner class TestContainer(
        private val tasks: List<Initializer>,
        private val business: suspend () -> Unit = { ran += "business" },
    ) : BaseAppContainer(
        context,
        AppConfig(StatusBarConfig(android.R.color.white), NavBarConfig(android.R.color.white), TitleBarConfig()),
        CoreAppPreference(),
    ) {
        val failures = mutableListOf<Throwable>()
        // SupervisorJob keeps one failed coroutine from cancelling the scope, and the handler
        // stores the error in failures for the test to read.
        override val applicationScope = CoroutineScope(
            SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e -> failures += e },
        )
        override fun createViewModelFactory(extra: Any?): ViewModelProvider.Factory =
            ViewModelProvider.NewInstanceFactory()
        // The tasks are added in list order, which is the order the first test expects them to run
        // in.
        override fun registerInitializers(initializers: MutableList<Initializer>) { initializers += tasks }
        override suspend fun initBusinessLogic(context: Context) = business()
    }

    @Test
    fun initRunsTasksInRegistrationOrderBeforeBusinessLogic() {
        val container = TestContainer(listOf(sync("a"), suspending("b"), task("c"), sync("d")))
        container.init(context)
        // init returns only after every task, the suspending ones included, has finished (the
        // business logic may already be running in the background)
        assertEquals(listOf("a", "b", "c", "d"), ran.toList().take(4))
        // Waits up to five seconds for the initialized flag to turn true before the full list,
        // business included, is compared.
        runBlocking { withTimeout(5_000) { container.observeInitialized().first { it } } }
        assertEquals(listOf("a", "b", "c", "d", "business"), ran.toList())
    }

    @Test
    fun failingTaskStopsTheStart() {
        val failing = object : ContextInitializer {
            override fun initialize(context: Context) = throw IllegalStateException("boom")
        }
        val container = TestContainer(listOf(sync("a"), failing, sync("c")))
        assertThrows(IllegalStateException::class.java) { container.init(context) }
        // Only a ran: the exception escapes init before c, and the failing task itself records
        // nothing.
        assertEquals(listOf("a"), ran.toList())
        assertFalse(container.observeInitialized().value)
    }

    @Test
    fun failingBusinessLogicLeavesContainerUninitialized() {
        val container = TestContainer(listOf(sync("a")), business = { throw IllegalStateException("down") })
        container.init(context)
        // The business step fails in the background, so the test polls until the handler has
        // stored the error and gives up after five seconds.
        runBlocking { withTimeout(5_000) { while (container.failures.isEmpty()) delay(10) } }
        assertEquals("down", container.failures.single().message)
        assertFalse(container.observeInitialized().value)
    }
}
