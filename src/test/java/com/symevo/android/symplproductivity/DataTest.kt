/*
 * Checks that older database files open with their tasks, and that the content provider hands the
 * tasks out. oldDatabase closes the app's open database, deletes its file, and writes a raw SQLite
 * file with the old table name and version number, so the next open has to migrate it. The
 * provider test inserts tasks through the DAO and reads them back through the content resolver,
 * column by column.
 */
package com.symevo.android.symplproductivity

import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import com.symevo.android.symplproductivity.data.DataManager
import com.symevo.android.symplproductivity.data.TaskDbInfo
import com.symevo.android.symplproductivity.data.entities.Task
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The local data: Room's migrations and the content provider that hands the tasks on. */
@RunWith(RobolectricTestRunner::class)
class DataTest {

    @Before
    fun reset() = resetAppState()

    /** Replaces the app's database file with one of an older version, holding two tasks. */
    private fun oldDatabase(version: Int) {
        // The live database is closed on the data thread before its file is deleted, so nothing
        // still holds the old file.
        onDataThread { app.dataManager.db.close() }
        app.deleteDatabase(TaskDbInfo.DB_NAME)
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(TaskDbInfo.DB_NAME), null).apply {
            // Version 1 names the table TasksDone, and version 2 names it task.
            val table = if (version == 1) "TasksDone" else "task"
            execSQL("CREATE TABLE $table(_id INTEGER PRIMARY KEY NOT NULL, name TEXT NOT NULL, length INTEGER NOT NULL, date INTEGER NOT NULL)")
            execSQL("INSERT INTO $table VALUES (1, 'Read', 1500000, 100), (2, 'Write', 600000, 200)")
            // The SQLite user version is what marks the file as old, so that opening it runs the
            // migrations.
            this.version = version
            close()
        }
    }

    @Test
    fun versionOneAndTwoDatabasesOpenAsVersionThreeWithTheirTasks() {
        oldDatabase(1)
        // A new DataManager is built over the version 1 file, so its tasks are read back after
        // migration.
        val migrated = DataManager(app)
        val tasks = onDataThread { migrated.db.taskDao().getTasksAfterAsc(0) }
        assertEquals(listOf(Task(1, "Read", 1500000, 100), Task(2, "Write", 600000, 200)), tasks)
        // The migrated database also has a user table, and it is empty.
        assertEquals(emptyList<Any>(), onDataThread { migrated.db.userDao().getUsers() })
        onDataThread { migrated.db.close() }

        oldDatabase(2)
        // The version 2 file is opened through the provider, and the count of 2 matches the two
        // inserted rows.
        val provider = Robolectric.setupContentProvider(TasksDoneContentProvider::class.java)
        val cursor = provider.query(Uri.EMPTY, null, null, null, null)
        assertEquals(2, cursor.count)
        cursor.close()
    }

    @Test
    fun providerReturnsEveryTaskAsTheFirstLaunchImportReadsThem() {
        onDataThread {
            app.dataManager.db.taskDao().insert(Task(name = "Read", length = 1500000, date = 100))
            app.dataManager.db.taskDao().insert(Task(name = "Write", length = 600000, date = 200))
        }
        val cursor = app.contentResolver.query(Uri.parse("content://com.symevo.android.symplproductivity.provider"),
                null, null, null, null)!!
        val rows = mutableListOf<Task>()
        // Columns are read by position: id, name, length, then date.
        while (cursor.moveToNext()) rows.add(Task(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getLong(3)))
        cursor.close()
        assertEquals(listOf(Task(1, "Read", 1500000, 100), Task(2, "Write", 600000, 200)), rows)
    }
}
