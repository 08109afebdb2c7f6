package com.symevo.android.symplproductivity

import android.app.Activity
import android.arch.lifecycle.ViewModelProvider
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import com.symevo.android.symplproductivity.timer.TimerService
import com.symevo.android.symplproductivity.utils.TaskType
import com.symevo.android.symplproductivity.utils.ThemeManager
import com.symevo.android.symplproductivity.utils.TimerState
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/** The app's state that outlives a test in Robolectric's sandbox, and the parts Android plays. */
val app: App get() = RuntimeEnvironment.getApplication() as App

fun prefs() = PreferenceManager.getDefaultSharedPreferences(app)

fun key(id: Int): String = app.getString(id)

fun resetAppState() {
    TimerService.sState = TimerState.NOT_RUNNING
    TimerService.sTaskType = TaskType.WORK_SESSION
    TimerService.sTaskName = ""
    TimerService::class.java.getDeclaredField("sNumConsecutiveTasks").apply { isAccessible = true }.setInt(null, 0)
    ThemeManager.currentTheme = -1
    ThemeManager.themeChanged = false
    launched = false
    // Architecture Components keep the first Application for every later ViewModel: one per process on a phone.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
}

/** [root] and every view below it. */
fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

/** Runs [block] on DataManager's data thread, after everything posted there before it. */
fun <T> onDataThread(block: () -> T): T {
    val task = FutureTask(block)
    app.dataManager.handler.post(task)
    return task.get(10, TimeUnit.SECONDS)
}

/** Android's part for TimerService: it starts, restarts and destroys it as the activity asks. */
class ServiceHost(private val activity: Activity) {
    var controller: ServiceController<TimerService>? = null

    fun serve() {
        val current = controller
        if (shadowOf(activity).nextStoppedService != null ||
                (current != null && shadowOf(current.get()).isStoppedBySelf)) {
            current?.destroy()
            controller = null
        }
        shadowOf(activity).nextStartedService?.let {
            controller = (controller ?: Robolectric.buildService(TimerService::class.java, it).create()).startCommand(0, 1)
        }
    }
}
