/*
 * Calls FirestoreCloud directly, through the Firestore replacement, for uploads, renames and
 * queries. Each test gets a new cloud object under a random uid, and the last query test shows
 * that another uid sees none of its documents. Tasks are written as maps with name, length, date
 * and added fields. The tests read each query's result straight away, so they rely on these
 * queries being complete when they return. settle runs work posted both ways between the main
 * looper and the data thread before checking the outcome.
 */
package com.symevo.android.symplproductivity

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.QuerySnapshot
import com.symevo.android.symplproductivity.data.FirestoreCloud
import com.symevo.android.symplproductivity.data.entities.Task
import com.symevo.android.symplproductivity.ui.activities.StatisticsActivity
import com.symevo.android.symplproductivity.ui.viewmodels.StatisticsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.UUID

/** The cloud code behind the pro check, called directly, through the Firestore replacement. */
@RunWith(RobolectricTestRunner::class)
class CloudTest {
    /**
     * A new random uid for each test instance keeps each test's cloud documents apart.
     */
    private val uid = UUID.randomUUID().toString()
    private lateinit var cloud: FirestoreCloud

    @Before
    fun connect() {
        resetAppState()
        cloud = FirestoreCloud(app, uid, app.dataManager.handler)
    }

    /**
     * Idles the main looper, waits on an empty data-thread block, then idles again. Callbacks that
     * the data work posts back to the main thread therefore also run.
     */
    private fun settle() {
        ShadowLooper.idleMainLooper()
        onDataThread { }
        ShadowLooper.idleMainLooper()
    }

    /**
     * The date and added fields get the same value, and length is fixed at 60_000.
     */
    private fun task(name: String, date: Long) = hashMapOf<String, Any>("name" to name, "length" to 60_000, "date" to date, "added" to date)

    private fun QuerySnapshot.dates() = documents.map { it.getLong("date") }

    /**
     * getTasksAfter includes its bound, as the 200 case below shows, so 0 takes every task with a
     * non-negative date.
     */
    private fun cloudTasks() = cloud.getTasksAfter(0).result!!

    @Test
    fun addsATask() {
        cloud.addTaskToFirestore(task("Read", 100))
        assertEquals(listOf("Read"), cloudTasks().documents.map { it["name"] })
    }

    @Test
    fun uploadsTheLocalTasksTheCloudLacksAndRecordsWhen() {
        onDataThread {
            app.dataManager.db.taskDao().insert(Task(name = "Read", length = 60_000, date = 100))
            app.dataManager.db.taskDao().insert(Task(name = "Write", length = 60_000, date = 200))
        }
        // The cloud already holds the 200 task, so only the 100 one should be uploaded. The
        // expected dates, newest first, contain no duplicate 200.
        cloud.addTaskToFirestore(task("Write", 200))
        cloud.addTasksToFirestore()
        settle()
        assertEquals(listOf(200L, 100L), cloudTasks().dates())
        // An upload time is stored, and the fetch time is expected to be set to the very same
        // value.
        val uploaded = prefs().getLong(key(R.string.pref_key_cloud_last_task_upload), 0)
        assertTrue(uploaded > 0)
        assertEquals(uploaded, prefs().getLong(key(R.string.pref_key_cloud_last_task_fetch), 0))
    }

    @Test
    fun renamesTheTasksOfTheGivenDatesAndTellsTheStatisticsScreen() {
        val now = System.currentTimeMillis()
        onDataThread { app.dataManager.db.taskDao().insert(Task(name = "Read", length = 60_000, date = now)) }
        val statistics = Robolectric.buildActivity(StatisticsActivity::class.java).setup().get()
        settle()
        // Renames the locally stored task, with id 1 expected to be the row just inserted, before
        // the cloud rename runs.
        onDataThread { app.dataManager.db.taskDao().updateTaskName(1, "Study") }
        cloud.addTaskToFirestore(task("Read", now))
        cloud.addTaskToFirestore(task("Read", 100))

        // Only documents whose date is in the list are renamed: the one dated 100 keeps its name.
        // The open statistics screen's first bullet row then shows the new name.
        cloud.renameTask(statistics, listOf(now), "Study")
        settle()
        assertEquals(listOf("Study", "Read"), cloudTasks().documents.map { it["name"] })
        val row = statistics.findViewById<LinearLayout>(R.id.layout_statistics_bullet_list).getChildAt(0) as ViewGroup
        assertEquals("Study", (row.getChildAt(1) as TextView).text)
    }

    @Test
    fun queriesTasksAfterBetweenTheFirstDateAndNames() {
        // The empty name at date 100 makes that task both the earliest and one that the
        // distinct-names query leaves out.
        for ((name, date) in listOf("a" to 300L, "" to 100L, "b" to 400L, "c" to 200L)) cloud.addTaskToFirestore(task(name, date))
        // Results come newest first, and the bound is included: after 200 gives 400, 300 and 200.
        assertEquals(listOf(400L, 300L, 200L), cloud.getTasksAfter(200).result!!.dates())
        // Both ends of the range are included.
        assertEquals(listOf(300L, 200L), cloud.getTasksBetween(200, 300).result!!.dates())
        assertEquals(listOf(100L), cloud.getFirstRecordDate().result!!.dates())
        assertEquals(setOf("a", "b", "c"), cloud.getDistinctTaskNames().result!!.documents.map { it["name"] }.toSet())
        // A FirestoreCloud under a different uid finds none of these documents.
        assertTrue(FirestoreCloud(app, "someone else", app.dataManager.handler).getTasksAfter(0).result!!.documents.isEmpty())
    }

    @Test
    fun statisticsTakeCloudDocumentsAsTasksSkippingMalformedOnes() {
        cloud.addTaskToFirestore(task("Read", 100))
        // A string length makes this document malformed. It must be skipped and logged as an
        // Invalid document under the FirebaseAnalytics tag.
        cloud.addTaskToFirestore(hashMapOf("name" to "Broken", "length" to "long", "date" to 200L))
        val viewModel = StatisticsViewModel(app)
        assertEquals(listOf(Task(name = "Read", length = 60_000, date = 100)), viewModel.getTasksFromSnapshot(cloud.getTasksAfter(0)))
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { "Invalid document" in it.msg })

        // A failed query gives an empty list instead of throwing.
        assertEquals(emptyList<Task>(), viewModel.getTasksFromSnapshot(Tasks.forException(IllegalStateException("offline"))))
    }
}
