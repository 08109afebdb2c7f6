package com.symevo.android.symplproductivity.data

/**
 * TaskDb static data.
 * New versions must also have migrations from previous ones (see Migrations)
 */

object TaskDbInfo {
    /**
     * Raising this needs a Migration ending at the new version.
     */
    const val DB_VERSION = 3
    /**
     * Renaming the file opens a separate, empty database.
     */
    const val DB_NAME = "symplpomodoro.db"
}
