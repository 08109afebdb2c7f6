/*
 * Supplies statistics screens with tasks for a line graph and with pie-chart slices that group
 * tasks by name, both published through LiveData. setPeriod drives both: it computes a first day
 * for the line graph and passes a day count to the pie chart. updatePieChartTasks can also be
 * called alone for a single day. Each fetch is posted to the data manager's handler and reads from
 * the cloud when isUser accepts the current Firebase user, or from the local task DAO otherwise or
 * when the query fails. Cloud documents are converted by getTasksFromSnapshot, and
 * postPieChartElements merges the tasks into per-name slices before publishing.
 */
package com.symevo.android.symplproductivity.ui.viewmodels

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import com.symevo.android.symplproductivity.App
import com.symevo.android.symplproductivity.R
import com.symevo.android.symplproductivity.data.DataManager
import com.symevo.android.symplproductivity.data.entities.Task
import com.symevo.android.symplproductivity.ui.statistics.endOfDay
import com.symevo.android.symplproductivity.ui.statistics.startOfDay
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.QuerySnapshot
import org.jetbrains.anko.bundleOf
import java.util.Calendar

class StatisticsViewModel(application: Application) : AndroidViewModel(application) {
    val app = getApplication<App>()
    /**
     * Resolved from the application on first access, not at construction.
     */
    val dataManager: DataManager by lazy { app.dataManager }
    val lineGraphTasks = MutableLiveData<List<Task>>()
    /**
     * Keyed by display name; each value sums durations and lists the ids and dates of the tasks
     * merged into it.
     */
    val pieChartTasks = MutableLiveData<Map<String, SliceDurationAndTaskIds>>()
    private fun updateLineGraphTasks(periodFirstDay: Calendar) {
        // postValue is used throughout so results can be published from the handler's thread or
        // from the query listeners.
        dataManager.handler.post {

            if(dataManager.isUser(FirebaseAuth.getInstance().currentUser)) {
                dataManager.getTasksFromCloud(periodFirstDay.timeInMillis)
                        .addOnCompleteListener {
                            // This listener also fires when the query fails; getTasksFromSnapshot
                            // then yields an empty list, and the failure listener below posts
                            // local tasks as well.
                            lineGraphTasks.postValue(getTasksFromSnapshot(it))
                        }.addOnFailureListener {
                            lineGraphTasks.postValue(
                                dataManager.db.taskDao().getTasksAfterDesc(periodFirstDay.timeInMillis))
                        }
            } else {
                lineGraphTasks.postValue(
                    dataManager.db.taskDao().getTasksAfterDesc(periodFirstDay.timeInMillis))
            }

        }
    }

    fun setPeriod(numDays: Int) {
        Calendar.getInstance().run {
            // Moves back numDays - 1 days so that today counts as one: numDays = 7 starts at the
            // start of the day six days ago.
            add(Calendar.DATE, (numDays - 1) * -1)
            updateLineGraphTasks(startOfDay(timeInMillis))
        }
        updatePieChartTasks(numDays)
    }
    /**
     * With a timestamp, this covers that one calendar day. Otherwise it covers numDays back from
     * now up to now, keeping the current time of day rather than midnight.
     */
    fun updatePieChartTasks(numDays: Int = -1, timestamp: Long = -1) {
        val fromTimestamp: Long
        val toTimestamp: Long
        if(timestamp == -1L) {
            fromTimestamp = Calendar.getInstance().run {
                add(Calendar.DATE, numDays * -1)
                timeInMillis
            }
            toTimestamp = Calendar.getInstance().timeInMillis
        } else {
            fromTimestamp = startOfDay(timestamp).timeInMillis
            toTimestamp = endOfDay(timestamp).timeInMillis
        }
        dataManager.handler.post {

            if(dataManager.isUser(FirebaseAuth.getInstance().currentUser)) {
                dataManager.getTasksFromCloud(fromTimestamp, toTimestamp)
                        .addOnCompleteListener {
                            postPieChartElements(getTasksFromSnapshot(it))
                        }
                        .addOnFailureListener {
                            postPieChartElements(
                                    dataManager.db.taskDao().getTasksBetween(fromTimestamp, toTimestamp))
                        }
            } else {
                postPieChartElements(dataManager.db.taskDao().getTasksBetween(fromTimestamp, toTimestamp))
            }

        }
    }
    internal fun postPieChartElements(tasks: List<Task>) {
        val pieChartElements = mutableMapOf<String, SliceDurationAndTaskIds>()
        tasks.forEach { task ->
            var found = false
            // An empty name falls back to the localized default; other names are trimmed.
            val name = if (task.name == "") {
                getApplication<Application>()
                        .resources
                        .getString(R.string.task_default_name)
            } else {
                task.name.trim()
            }
            // Integer division truncates: a length of 2500 contributes 2.
            val length = task.length / 1000
            // Names differing only in case are merged into one slice
            pieChartElements.forEach { (t, slice) ->
                if (name.toLowerCase() == t.toLowerCase()) {
                    // Keys never collide case-insensitively, because a new key is added only when
                    // nothing matched. So at most one entry is updated, and it keeps the
                    // first-seen spelling.
                    found = true
                    pieChartElements[t]?.duration = slice.duration + length
                    pieChartElements[t]?.taskIds?.add(task._id)
                    pieChartElements[t]?.dates?.add(task.date)
                }
            }
            if (!found) {
                // A new slice starts from this task's length; its first id and date are appended
                // next.
                pieChartElements[name] = SliceDurationAndTaskIds(length)
                pieChartElements[name]?.taskIds?.add(task._id)
                pieChartElements[name]?.dates?.add(task.date)
            }
        }
        // toMap publishes a read-only copy of the built map.
        pieChartTasks.postValue(pieChartElements.toMap())
    }
    internal fun getTasksFromSnapshot(query: com.google.android.gms.tasks.Task<QuerySnapshot>): List<Task> {
        val tasks = mutableListOf<Task>()
        if(!query.isSuccessful) {
            app.logFirebaseEvent(
                    "error_getting_tasks_from_cloud",
                    bundleOf(
                            "msg" to "Unsuccessful query when retrieving tasks from cloud for the line graph."
                    )
            )
            return emptyList()
        }
        // A null result or a null document list is reported and treated as no tasks.
        val snapshot = query.result?.documents
        if(snapshot == null) {
            app.logFirebaseEvent(
                    "error_getting_tasks_from_cloud",
                    bundleOf("msg" to "query.result.documents is null")
            )
            return emptyList()
        }

        snapshot.forEach {
            try {
                // A missing field renders as the text null: the name becomes that text, while
                // length or date then fail to parse, and the document is logged and skipped.
                tasks.add(
                        Task(
                                name = "${it["name"]}",
                                length = "${it["length"]}".toInt(),
                                date = "${it["date"]}".toLong()
                        )
                )
            } catch(e: Exception) {
                dataManager.logDocumentException(it.id, e)
            }
        }
        return tasks
    }

}
