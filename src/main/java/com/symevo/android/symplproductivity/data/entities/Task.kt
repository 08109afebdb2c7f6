package com.symevo.android.symplproductivity.data.entities

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "task")
data class Task(
    @PrimaryKey(autoGenerate = true) val _id: Int = 0,
    val name: String,
    val length: Int,
    val date: Long
)
