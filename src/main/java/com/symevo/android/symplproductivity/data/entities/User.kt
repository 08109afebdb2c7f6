/*
 * Room entity for the user table; email is the primary key, so one row per email.
 */
package com.symevo.android.symplproductivity.data.entities

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "user")
data class User(
    @PrimaryKey val email: String,
    val name: String,
    val photoUrl: String,
    val lastActive: Long
)
