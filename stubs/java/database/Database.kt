// Stand-in: a database that runs SQL on SQLite.
package database

import android.database.sqlite.SQLiteDatabase

class Database(val db: SQLiteDatabase) {
    fun execSql(sql: String) = db.execSQL(sql)
}
