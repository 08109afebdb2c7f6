/*
 * Room schema migrations for the local database. Version 1 to 2 moves task rows into a new task
 * table, and 2 to 3 adds a user table keyed by email. Version 1 to 3 runs both steps in that
 * order, so a version 1 database reaches version 3 in one migration.
 */
package com.symevo.android.symplproductivity.data

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.migration.Migration

/**
 * Class that contains migrations for different database versions.
 * Migration 1 to 2
 * Migration 2 to 3
 * Migration 1 to 3 combines migrations 1 to 2 and 2 to 3 so users don't have to upgrade to each sequentially.
 */

object Migrations {
    val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("""
                CREATE TABLE IF NOT EXISTS task(
                     _id INTEGER PRIMARY KEY NOT NULL,
                     name TEXT NOT NULL,
                     length INTEGER NOT NULL,
                     date INTEGER NOT NULL
                 )
            """.trimMargin())
            // SELECT * copies columns by position, so the columns of TasksDone must line up with
            // _id, name, length and date. A row whose _id already exists in task is replaced.
            database.execSQL("INSERT OR REPLACE INTO task SELECT * FROM TasksDone")
            database.execSQL("DROP TABLE IF EXISTS TasksDone")
        }
    }

    val MIGRATION_2_3 = object: Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("""
                CREATE TABLE IF NOT EXISTS user(
                     name TEXT NOT NULL,
                     photoUrl TEXT NOT NULL,
                     lastActive INTEGER NOT NULL,
                     email TEXT PRIMARY KEY NOT NULL
                 )
            """.trimMargin())
        }
    }

    val MIGRATION_1_3 = object: Migration(1, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            MIGRATION_1_2.migrate(database)
            MIGRATION_2_3.migrate(database)
        }
    }
}
