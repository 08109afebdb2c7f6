/*
 * Syncs a user's finished tasks between the local Room database and the Firestore collection
 * Users/<userId>/tasks, and runs read and rename queries on that collection. Uploading starts in
 * addTasksToFirestore, which reads the last uploaded date from shared preferences and fetches the
 * newer cloud documents. On the handler's thread it then compares them with local tasks and
 * uploads the missing ones in sequence through addTaskToFirestore, which moves the stored date
 * forward after each success. Tasks are matched by their date, both when uploading and when
 * renaming. The query methods return pending Firestore tasks for callers to listen on.
 */
package com.symevo.android.symplproductivity.data

import android.os.Handler
import android.preference.PreferenceManager
import com.symevo.android.symplproductivity.App
import com.symevo.android.symplproductivity.R
import com.symevo.android.symplproductivity.ui.activities.StatisticsActivity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import org.jetbrains.anko.bundleOf

/**
 * A class for sending data to and from Firestore
 */

class FirestoreCloud(private val app: App, private val userId: String, private val handler: Handler) {

    /**
     * Built on first use, so offline persistence is set before any query made through this
     * property; Firestore accepts settings only before the instance is first used.
     */
    private val firestore by lazy {
        val settings = FirebaseFirestoreSettings.Builder().setPersistenceEnabled(true).build()
        FirebaseFirestore.getInstance().also {
            it.firestoreSettings = settings
        }
    }

    private val preferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(app)
    }

    /**
     * Parses each document's date through its string form, so a stored 1500 gives 1500. A missing
     * field is skipped, and text that is not a whole number, such as 1500.0, is logged and left
     * out.
     */
    private fun getDocumentsTimestamps(taskDocuments: List<DocumentSnapshot>): List<Long> {
        return mutableListOf<Long>().also { list ->
            taskDocuments.forEach {
                try {
                    it.get("date")?.let { value ->
                        list.add("$value".toLong())
                    }
                }
                catch (e: Exception) {
                    app.logFirebaseEvent("fetch_tasks_from_cloud_error", bundleOf("error_msg" to "Date is not a number: ${it.id}"))
                }
            }
        }.toList()
    }

    /**
     * Returns local tasks dated after the last upload whose date matches no cloud document. With a
     * last upload of 100, local dates 150 and 200 and a cloud date of 150, only the 200 task is
     * returned. The added field is stamped when the list is built.
     */
    private fun getRecordsNotInCloud(taskDocuments: List<DocumentSnapshot>): List<HashMap<String, Any>> {
        return mutableListOf<HashMap<String,Any>>().also { list ->
            val documentDates = getDocumentsTimestamps(taskDocuments)
            val lastUpdate = preferences.getLong(app.resources.getString(R.string.pref_key_cloud_last_task_upload), 0)

            app.dataManager.db.taskDao().getTasksAfterAsc(lastUpdate).forEach { task ->
                if (!documentDates.contains(task.date)) {
                    list.add(hashMapOf("name" to task.name, "length" to task.length, "date" to task.date, "added" to System.currentTimeMillis()))
                }
            }
        }.toList()
    }

    /**
     * The stored date moves only after Firestore reports success, so a failed write leaves it for
     * the next sync to retry.
     */
    fun addTaskToFirestore(record: HashMap<String, Any>, updateLastUpload: Boolean = false): Task<DocumentReference> {
        return firestore.collection("Users/$userId/tasks")
            .add(record)
            .addOnSuccessListener {
                // This stores the uploaded task's date, so the tasks after it are still to upload.
                if (updateLastUpload) {
                    preferences.edit()
                        .putLong(app.resources.getString(R.string.pref_key_cloud_last_task_upload), record["date"] as Long)
                        .apply()
                }
            }
    }

    fun addTasksToFirestore() {
        val lastUpdate = preferences.getLong(app.resources.getString(R.string.pref_key_cloud_last_task_upload), 0)

        firestore.collection("Users/${userId}/tasks")
            .whereGreaterThan("date", lastUpdate)
            .orderBy("date")
            .get()
            .addOnCompleteListener { retrieveTask: Task<QuerySnapshot> ->
                if (!retrieveTask.isSuccessful) {
                    app.logFirebaseEvent("fetch_db_records_from_cloud",
                        bundleOf("error_msg" to "Unsuccessful document snapshot: ${retrieveTask.exception}"))
                    return@addOnCompleteListener
                }

                // The local database read and the upload chain are posted to the handler rather
                // than run inside the Firestore callback.
                retrieveTask.result?.let { snapshot ->
                    handler.post {
                        // Oldest first, each upload starts once the one before it is stored, so the
                        // last upload never passes a task that failed and the next sync retries it.
                        getRecordsNotInCloud(snapshot.documents).fold(Tasks.forResult<DocumentReference>(null)) { previous, newRecord ->
                            previous.onSuccessTask { addTaskToFirestore(newRecord, true) }
                        }
                    }
                }
            }
    }

    /**
     * Fetches the whole collection and renames every document whose date is in dateTimestamps.
     * taskNameChanged runs after a successful fetch, once the updates are issued but before their
     * results arrive; a failed fetch skips it.
     */
    fun renameTask(statisticsActivity: StatisticsActivity, dateTimestamps: List<Long>, newName: String) {
        firestore.collection("Users/$userId/tasks")
            .get()
            .addOnCompleteListener { cloudRecords ->
                if (!cloudRecords.isSuccessful) {
                    app.logFirebaseEvent("fetch_db_records_from_cloud",
                        bundleOf("error_msg" to "Unsuccessful query snapshot: ${cloudRecords.exception}}"))
                    return@addOnCompleteListener
                }

                cloudRecords.result?.let { cloudRecord ->
                    cloudRecord.documents.forEach { document ->
                        try {
                            // A missing date becomes the text null, which fails to parse and goes
                            // to logDocumentException.
                            val date = "${document.get("date")}".toLong()
                            if (dateTimestamps.contains(date)) {
                                document.reference
                                    .update("name", newName)
                                    .addOnSuccessListener {
                                        app.logFirebaseEvent("update_task_name", bundleOf("msg" to "Successful update"))
                                    }
                                    .addOnFailureListener {
                                        val id = document.id
                                        app.logFirebaseEvent("update_task_name",
                                            bundleOf("msg" to "Unsuccessful update of name for document $id (new name: $newName)"))
                                    }
                            }
                        }
                        catch (e: Exception) {
                            app.dataManager.logDocumentException(document.id, e)
                        }
                    }
                }

                statisticsActivity.taskNameChanged()
            }
    }

    /**
     * Filters on the name field only; duplicate names are not removed by this query.
     */
    fun getDistinctTaskNames(): Task<QuerySnapshot> {
        return firestore.collection("Users/$userId/tasks")
            .whereGreaterThan("name", "")
            .get()
    }

    /**
     * Inclusive lower bound, newest first.
     */
    fun getTasksAfter(timestamp: Long): Task<QuerySnapshot> {
        return firestore.collection("Users/$userId/tasks")
            .whereGreaterThanOrEqualTo("date", timestamp)
            .orderBy("date", Query.Direction.DESCENDING)
            .get()
    }

    /**
     * Both bounds are inclusive, so a range from 100 to 200 keeps tasks dated 100 and 200, newest
     * first.
     */
    fun getTasksBetween(from: Long, to: Long): Task<QuerySnapshot> {
        return firestore.collection("Users/$userId/tasks")
            .whereGreaterThanOrEqualTo("date", from)
            .whereLessThanOrEqualTo("date", to)
            .orderBy("date", Query.Direction.DESCENDING)
            .get()
    }

    /**
     * Ascending order with limit 1 gives the earliest-dated document, or an empty snapshot when
     * there are none.
     */
    fun getFirstRecordDate(): Task<QuerySnapshot> {
        return firestore.collection("Users/$userId/tasks")
            .orderBy("date", Query.Direction.ASCENDING)
            .limit(1)
            .get()
    }
}
