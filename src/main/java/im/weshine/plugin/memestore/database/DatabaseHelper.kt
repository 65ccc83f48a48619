/*
 * Opens the database and runs both CREATE TABLE statements built by WeDao on first creation. The
 * version upgrade hook does nothing.
 */
package im.weshine.plugin.memestore.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHelper(
    context: Context,
    databaseName: String,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(
    context,
    databaseName,
    factory, version
) {
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(WeDao.createTableAuthor())
        db?.execSQL(WeDao.createTableExpression())
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }
}
