package com.symevo.android.symplproductivity.data

import android.arch.persistence.room.Room
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.preference.PreferenceManager
import com.symevo.android.symplproductivity.App
import com.symevo.android.symplproductivity.R
import com.symevo.android.symplproductivity.data.entities.User
import com.symevo.android.symplproductivity.ui.activities.StatisticsActivity
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.QuerySnapshot
import org.jetbrains.anko.bundleOf

/**
 * A class that handles interactions with
 * the local Room SQL database and the
 * remote FireStore cloud database.
 */
class DataManager(val app: App) {
    private val resources: Resources by lazy { app.resources }
    private val preferences: SharedPreferences by lazy { app.preferences }
    private val firebaseAuth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }

    val db: TaskDb by lazy {
        Room.databaseBuilder(app, TaskDb::class.java, TaskDbInfo.DB_NAME)
                .addMigrations(Migrations.MIGRATION_1_2, Migrations.MIGRATION_1_3, Migrations.MIGRATION_2_3)
                .build()
    }
    val handler: Handler by lazy {
        // A single HandlerThread runs posted blocks one at a time in posting order, so all Room
        // and cloud work here happens in the order it was posted. The 5 is passed as the thread
        // priority.
        val handlerThread = HandlerThread("DataAccessThread", 5)
        handlerThread.start()
        Handler(handlerThread.looper)
    }

    private lateinit var mFirestoreCloud: FirestoreCloud
    /**
     * -1 means the row count has not been loaded yet.
     */
    var numTasks = -1
        private set
    var firstDbRecordDate: Long = -1
        private set

    private var lastSync: Long = 0
    lateinit var taskNames: MutableList<String>
        private set

    fun onApplicationStart() {
        handler.post {
            getFirstRecordDate()
            numTasks = db.taskDao().getNumberOfRows()
            updateCompletedTaskNames()
        }

        // Posted after the startup block, so the import below runs only after the first date, the
        // row count and the names are read. It may then replace firstDbRecordDate.
        if (app.isProVersion) {
            handler.post {
                syncProVersionDatabase()
            }
        }
    }

    /**
     * Get the date when the first task was ever completed from local or remote database depending
     * on the current account status - guest or user. Important note - should only be called
     * from the background thread!
     */
    private fun getFirstRecordDate() {
        when {
            isUser(firebaseAuth.currentUser) -> {
                if (!::mFirestoreCloud.isInitialized) initFirestoreCloudInstance(firebaseAuth.currentUser)

                // The result arrives asynchronously, so firstDbRecordDate keeps its previous value
                // until a listener runs. -1 means unknown.
                mFirestoreCloud.getFirstRecordDate().addOnCompleteListener { query ->
                    if (!query.isSuccessful) {
                        app.logFirebaseEvent("error_getting_first_record_date", bundleOf(
                                "msg" to "Unsuccessful query when getting first database record from the cloud"))
                        // A failed task has no result to read; the failure listener sets -1.
                        return@addOnCompleteListener
                    }
                    val documents = query.result?.documents
                    if (documents != null && documents.size != 0) {
                        // Takes the date of the first returned document. A missing "date" field
                        // gives -1.
                        firstDbRecordDate = documents[0].getLong("date") ?: -1
                        return@addOnCompleteListener
                    }
                    app.logFirebaseEvent("error_getting_tasks_from_cloud", bundleOf(
                            "msg" to "query.result.documents is null"))
                    firstDbRecordDate = -1
                }.addOnFailureListener {
                    firstDbRecordDate = -1
                }
            }
            else -> firstDbRecordDate = db.taskDao().getFirstRecordDate()
        }
    }

    fun initFirestoreCloudInstance(currentUser: FirebaseUser?) {
        // For non-users mFirestoreCloud stays uninitialized, and later use of it throws
        // UninitializedPropertyAccessException.
        if(!isUser(currentUser)) return
        // isUser has already checked that currentUser is non-null.
        mFirestoreCloud = FirestoreCloud(app, currentUser!!.uid, handler)
    }

    /**
     * Sync the local and remote completed tasks databases
     * @param currentUser Current user object
     * @param forceUpdate Set to true if the update should happen immediately
     * to sync the db regardless of the time since the last sync
     */
    fun syncWithDatabase(currentUser: FirebaseUser?, forceUpdate: Boolean = false) {
        // only sync with the database if the current account is the default one
        if (isDefaultUser(currentUser)) {
            // Syncs at most once per 120000 ms (2 minutes) unless forced. lastSync is set only
            // when the posted block runs, so calls made before it runs still see the old time.
            if (forceUpdate || System.currentTimeMillis() - this.lastSync >= 120000) {
                if (!::mFirestoreCloud.isInitialized) initFirestoreCloudInstance(currentUser)

                handler.post {
                    mFirestoreCloud.addTasksToFirestore()
                    lastSync = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * Add a newly completed Pomodoro to the database.
     * @param task A completed Task object
     */
    fun addTask(task: com.symevo.android.symplproductivity.data.entities.Task) {
        handler.post {
            // taskNames is lateinit and is first set by the startup block. This relies on
            // onApplicationStart having posted that block earlier on the same thread.
            if (!taskNames.contains(task.name)) taskNames.add(task.name)

            if (!isUser(firebaseAuth.currentUser)) {
                db.taskDao().insert(task)
            } else if (isUser(firebaseAuth.currentUser)) {
                val firestoreSessionInfo = hashMapOf<String, Any>(
                        "name" to task.name,
                        "length" to task.length,
                        "date" to task.date,
                        "added" to System.currentTimeMillis())

                // The "added" field records the upload time, separate from the task's own date.
                if (!::mFirestoreCloud.isInitialized) initFirestoreCloudInstance(firebaseAuth.currentUser)
                mFirestoreCloud.addTaskToFirestore(firestoreSessionInfo)
            }

            // The default user's tasks are also kept in the local database
            if (isDefaultUser(firebaseAuth.currentUser)) {
                // Tasks of the default user go to both Firestore and Room.
                db.taskDao().insert(task)
            }
        }
    }

    fun getTasksFromCloud(from: Long, to: Long = -1): Task<QuerySnapshot> {

        if (!::mFirestoreCloud.isInitialized) initFirestoreCloudInstance(FirebaseAuth.getInstance().currentUser)
        return when {
            // Uses a range only when to is set and after from. For example, from=100, to=50 falls
            // back to tasks after 100.
            to != -1L && to > from -> mFirestoreCloud.getTasksBetween(from, to)
            else -> mFirestoreCloud.getTasksAfter(from)
        }
    }

    /**
     * Gets task names for completed Pomodoro sessions. Important
     * note - should only be called from the background thread!
     */
    private fun updateCompletedTaskNames() {
        // Trim existing task names from the Room database
        val names = db.taskDao().getExistingTaskNames().toMutableList().run {
            // Trims each name in place, so "Read " and "Read" collapse into one entry after
            // distinct().
            listIterator().run {
                while (hasNext()) set(next().trim())
            }
            this
        }
        taskNames = names.distinct().toMutableList()

        when {
            isUser(firebaseAuth.currentUser) -> {
                if (!::mFirestoreCloud.isInitialized) initFirestoreCloudInstance(firebaseAuth.currentUser)

                mFirestoreCloud.getDistinctTaskNames().addOnCompleteListener { query ->
                    if (!query.isSuccessful) {
                        return@addOnCompleteListener
                    }

                    val cloudTaskNames = query.result?.documents?.let {
                        ArrayList<String>().apply {
                            for (document in it) {
                                try {
                                    // The string template turns a missing "name" field into the
                                    // text "null".
                                    add("${document.get("name")}")
                                } catch (e: Exception) {
                                    logDocumentException(document.id, e)
                                }
                            }
                        }
                    } ?: return@addOnCompleteListener

                    // Appends the cloud names after the local ones, keeps the first occurrence of
                    // each and stores a new list, on the data thread, where addTask changes it too.
                    handler.post {
                        taskNames = taskNames.toMutableList().apply {
                            addAll(cloudTaskNames)
                        }.distinct().toMutableList()
                    }
                }
            }
        }
    }

    fun updateTaskName(statisticsActivity: StatisticsActivity, taskIdsToChange: List<Int>,
                       dateTimestamps: List<Long>?, oldName: String, newName: String) {
        handler.post {
            // if dateTimestamps is null, something's very wrong
            if (dateTimestamps == null) return@post

            for (id in taskIdsToChange) {
                // First update the names in the local Room database
                db.taskDao().updateTaskName(id, newName)
            }

            // Then update the remote Firestore cloud database
            if (!::mFirestoreCloud.isInitialized) initFirestoreCloudInstance(firebaseAuth.currentUser)

            try {
                mFirestoreCloud.renameTask(statisticsActivity, dateTimestamps, newName)
            } catch (e: UninitializedPropertyAccessException) {
                val firebaseUser = firebaseAuth.currentUser
                if (!isUser(firebaseUser)) {
                    app.logFirebaseEvent("DataManager238", bundleOf())
                } else {
                    mFirestoreCloud = FirestoreCloud(app, firebaseUser!!.uid, handler)
                    mFirestoreCloud.renameTask(statisticsActivity, dateTimestamps, newName)
                }
            }

            // Finally, update the existing data in the current task names
            if (taskNames.contains(oldName)) {
                taskNames.remove(oldName)
                taskNames.add(newName)
            }
        }
    }

    fun insertUser(user: User) { handler.post { db.userDao().insert(user) } }
    fun deleteUser(email: String) { handler.post { db.userDao().delete(email) } }
    fun deleteUser(user: User) { handler.post { db.userDao().delete(user) } }

    private fun syncProVersionDatabase() {
        val appIsFirstLaunch = !PreferenceManager
                .getDefaultSharedPreferences(app)
                .getBoolean("appLaunchedBefore", false)

        // Column order read below is id, name, length, date.
        if (appIsFirstLaunch) {
            val cursor = app.contentResolver.query(Uri.parse("content://com.symevo.android.symplproductivity.provider"),
                    null, null, null, null)
            cursor?.use { it.takeIf { it.moveToFirst() }?.let {
                do {
                    val task = com.symevo.android.symplproductivity.data.entities.Task(it.getInt(0),
                            it.getString(1),
                            it.getInt(2),       // length
                            it.getLong(3))

                    db.taskDao().insert(task)
                } while (it.moveToNext())
                // Recomputed because the imported rows may be older than any existing record.
                firstDbRecordDate = db.taskDao().getFirstRecordDate()

                // The first-launch flag is written only when the provider returned at least one
                // row. An empty or null cursor means the import is tried again on the next launch.
                PreferenceManager
                        .getDefaultSharedPreferences(app)
                        .edit()
                        .putBoolean("appLaunchedBefore", true)
                        .apply()
            } }
        }
    }

    /**
     * Checks if the current user is anyone remotely associated with Symplicity Productivity Pro.
     * @param currentUser Current user object
     * @return True if Pro version running and there's an associated user is signed in, otherwise false
     */
    fun isUser(currentUser: FirebaseUser?) = app.isProVersion && currentUser != null

    /**
     * Checks if the current user is the default Pro user, configured in the preferences.
     * @param currentUser Current user object
     * @return True if isUser and current email is same as default, otherwise false
     */
    private fun isDefaultUser(currentUser: FirebaseUser?) = isUser(currentUser) &&
            preferences.getString(resources
                    .getString(R.string.pref_key_default_account_email), "") == currentUser?.email

    fun logDocumentException(documentId: String, e: Exception) {
        e.printStackTrace()
        app.logFirebaseEvent("error_getting_tasks_from_cloud", bundleOf(
                "msg" to "Invalid document with id: $documentId\n$e"
        ))
    }
}
