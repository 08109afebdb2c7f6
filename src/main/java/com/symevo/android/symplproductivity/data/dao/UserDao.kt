/*
 * Room access to the user table, keyed by email: inserting replaces any row with the same email,
 * and reads order users by lastActive.
 */
package com.symevo.android.symplproductivity.data.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

import com.symevo.android.symplproductivity.data.entities.User

@Dao
interface UserDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insert(user: User)

  @Query("SELECT * FROM user ORDER BY lastActive ASC")
  fun getUsers(): List<User>

  /**
   * Returns null when the table is empty; otherwise the row with the largest lastActive.
   */
  @Query("SELECT * FROM user ORDER BY lastActive DESC LIMIT 1")
  fun getLastActive(): User?

  @Query("DELETE FROM user WHERE email = :email")
  fun delete(email: String)

  @Delete
  fun delete(user: User)
}
