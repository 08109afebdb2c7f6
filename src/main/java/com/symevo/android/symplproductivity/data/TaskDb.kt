/*
 * Declares the Room database over the Task and User entities at version TaskDbInfo.DB_VERSION,
 * which is 3, and exposes a DAO for each of them; Room generates the implementation.
 */
package com.symevo.android.symplproductivity.data

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase
import com.symevo.android.symplproductivity.data.dao.TaskDao
import com.symevo.android.symplproductivity.data.dao.UserDao
import com.symevo.android.symplproductivity.data.entities.Task
import com.symevo.android.symplproductivity.data.entities.User

/**
 * Class that builds the database.
 **/


@Database(entities = [Task::class, User::class], version = TaskDbInfo.DB_VERSION)
abstract class TaskDb : RoomDatabase() {
    abstract fun taskDao(): TaskDao

    abstract fun userDao(): UserDao
}
