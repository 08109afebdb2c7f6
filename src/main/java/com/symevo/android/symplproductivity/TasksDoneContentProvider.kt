/*
 * Serves the Room task database to other apps as a content provider. Query returns every row from
 * the task DAO as a cursor, while insert, update and delete change nothing and return -1 or an
 * empty URI. The database and DAO open lazily, so onCreate's row count is what first builds them.
 */
package com.symevo.android.symplproductivity

import android.arch.persistence.room.Room
import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import com.symevo.android.symplproductivity.data.Migrations
import com.symevo.android.symplproductivity.data.TaskDb
import com.symevo.android.symplproductivity.data.TaskDbInfo
import com.symevo.android.symplproductivity.data.dao.TaskDao

class TasksDoneContentProvider : ContentProvider() {

    companion object {
        /* TODO change to the appropriate URI */
        private const val PROVIDER_NAME = "com.symevo.android.symplpomodoro.provider"

        private const val TASKS_DONE = 1

        private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(PROVIDER_NAME, "task", TASKS_DONE)
        }
    }

    private val taskDao: TaskDao by lazy { db.taskDao() }
    /**
     * Main-thread queries are allowed because onCreate and query call the DAO synchronously and
     * return its result directly.
     */
    private val db: TaskDb by lazy {
        Room.databaseBuilder(context, TaskDb::class.java, TaskDbInfo.DB_NAME)
            .addMigrations(Migrations.MIGRATION_1_2)
            .addMigrations(Migrations.MIGRATION_1_3)
            .addMigrations(Migrations.MIGRATION_2_3)
            .allowMainThreadQueries()
            .build()
    }

    override fun onCreate(): Boolean {

        // Reports success only when the table already holds at least one row, so an empty database
        // returns false.
        return taskDao.getNumberOfRows() > 0
    }

    override fun getType(uri: Uri?): String {

        return ""
    }

    override fun update(
        uri: Uri?,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {

        return -1
    }

    override fun insert(uri: Uri?, values: ContentValues?): Uri {

        return Uri.EMPTY
    }

    override fun query(
        uri: Uri?,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor {

        // The URI, projection, selection and sort order are ignored, so every row comes back.
        return taskDao.selectAll()
    }

    override fun delete(uri: Uri?, selection: String?, selectionArgs: Array<String>?): Int {

        return -1
    }
}
