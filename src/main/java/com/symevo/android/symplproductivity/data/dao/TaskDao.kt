/*
 * Room data access for the task table. It offers range queries on the date column, counts,
 * timestamp and name lookups, a raw cursor over every row, and a name update by primary key.
 */
package com.symevo.android.symplproductivity.data.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.database.Cursor

import com.symevo.android.symplproductivity.data.entities.Task

@Dao
interface TaskDao {

  @Query("SELECT * FROM task WHERE date > :timestamp ORDER BY date ASC")
  fun getTasksAfterAsc(timestamp: Long): List<Task>

  @Query("SELECT * FROM task WHERE date > :timestamp ORDER BY date DESC")
  fun getTasksAfterDesc(timestamp: Long): List<Task>

  /**
   * Both bounds are exclusive, so a task dated exactly at from or at to is not returned.
   */
  @Query("SELECT * FROM task WHERE date > :from AND date < :to")
  fun getTasksBetween(from: Long, to: Long): List<Task>

  /**
   * IGNORE skips a row whose primary key already exists; leaving _id at 0 lets Room generate a new
   * key.
   */
  @Insert(onConflict = OnConflictStrategy.IGNORE)
  fun insert(task: Task)

  @Query("SELECT * FROM task")
  fun selectAll(): Cursor

  @Query("SELECT Count(*) FROM task")
  fun getNumberOfRows(): Int

  @Query("SELECT date FROM task ORDER BY date ASC LIMIT 1")
  fun getFirstRecordDate(): Long

  @Query("SELECT date FROM task ORDER BY date ASC")
  fun getTaskTimestamps(): List<Long>

  @Query("SELECT DISTINCT name FROM task")
  fun getExistingTaskNames(): List<String>

  @Query("UPDATE task SET name = :name WHERE _id = :id")
  fun updateTaskName(id: Int, name: String)
}
