/*
 * Stores each uid's expression lists, grouped by type, in SQLite and returns them as JSON.
 * initDatabase opens the database through DatabaseHelper, which runs the DDL built here. Each
 * query reads the current uid from WeSign at call time. updateExpression inserts a new emoji or
 * adds to the count of an existing one, and evicts the least recently updated row once a type is
 * full. It then returns the refreshed list in the same JSON shape as queryExpressionByType.
 */
package im.weshine.plugin.memestore.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import im.weshine.plugin.memestore.core.WeSign
import org.json.JSONArray
import org.json.JSONObject

object WeDao {
    /**
     * lateinit means any query before initDatabase throws UninitializedPropertyAccessException.
     */
    private lateinit var db: SQLiteDatabase
    private lateinit var helper: DatabaseHelper
    private var DB_NAME = "weshine"
    private var DB_VERSION = 1

    private var TABLE_AUTHOR = "author"
    private var TABLE_EXPRESSION = "expression"

    /**
     * These positions follow the column order in createTableExpression: Id 0, type 1, emoji_id 2,
     * content 3, is_recent 4, count 5, video_cover 6, video_url 7, title 8. Reordering the columns
     * breaks every read.
     */
    private var INDEX_COUNT = 5
    private var INDEX_EMOJI_ID = 2
    private var INDEX_EMOJI_CONTENT = 3
    private var INDEX_VIDEO_COVER = 6
    private var INDEX_VIDEO_URL = 7
    private var INDEX_TITLE = 8

    fun initDatabase(context: Context) {
        helper = DatabaseHelper(context, DB_NAME, null, DB_VERSION)
        db = helper.writableDatabase
    }

    fun createTableAuthor(): String {
        return "create table if not exists $TABLE_AUTHOR (Id integer primary key autoincrement" +
                ", name text not null" +
                ",  avatar text" +
                ",  product_id text not null" +
                ",  product text" +
                ",  update_time text" +
                ",  create_time text)"
    }

    fun createTableExpression(): String {
        return "create table if not exists $TABLE_EXPRESSION (Id integer primary key autoincrement" +
                ", type text not null" +
                ",  emoji_id text not null" +
                ",  content text not null" +
                ",  is_recent text" +
                ",  count integer not null" +
                ",  video_cover text" +
                ",  video_url text" +
                ",  title text" +
                ",  uid text" +
                ",  update_time text not null, create_time text)"
    }


    /**
     * Returns {"data":[...]} with rows for the current uid, newest update_time first. If nothing
     * matches, it returns {"data":[]}.
     */
    fun queryExpressionByType(type: String): String {
        db.beginTransaction()
        val cursor = db.rawQuery(
            "select * from $TABLE_EXPRESSION where type = ? and uid = ? order by update_time desc ",
            arrayOf(type, WeSign.uid)
        )
        val o = JSONObject()
        val array = JSONArray()
        while (cursor.moveToNext()) {
            val emojiId = cursor.getString(INDEX_EMOJI_ID)
            val content = cursor.getString(INDEX_EMOJI_CONTENT)
            val videoCover = cursor.getString(INDEX_VIDEO_COVER)
            val videoUrl = cursor.getString(INDEX_VIDEO_URL)
            val title = cursor.getString(INDEX_TITLE)
            val data = JSONObject()
            data.put("emoji_id", emojiId)
            data.put("content", content)
            data.put("video_cover", videoCover)
            data.put("video_url", videoUrl)
            data.put("title", title)
            // The cursor position is 0-based and grows by one per row, so the array keeps the
            // query's order with no gaps.
            array.put(cursor.position, data)
        }
        o.put("data", array)
        cursor.close()
        db.setTransactionSuccessful()
        db.endTransaction()
        return o.toString()
    }

    private fun insertExpression(
        type: String,
        emojiId: String,
        content: String,
        count: Int,
        videoCover: String,
        videoUrl: String,
        title: String
    ) {
        val values = ContentValues()
        values.put("type", type)
        values.put("emoji_id", emojiId)
        values.put("content", content)
        values.put("count", count)
        values.put("video_cover", videoCover)
        values.put("video_url", videoUrl)
        values.put("title", title)
        values.put("uid", WeSign.uid)
        // Both timestamps get the same millisecond value. Because update_time is text, ordering on
        // it is string ordering of these numbers.
        val time = System.currentTimeMillis()
        values.put("update_time", time)
        values.put("create_time", time)
        db.insert(TABLE_EXPRESSION, null, values)
    }

    /**
     * Runs the lookup, eviction, insert or count update, and the re-read inside one transaction.
     * It returns the new list for the type.
     */
    fun updateExpression(
        type: String,
        emojiId: String,
        content: String,
        count: Int,
        videoCover: String,
        videoUrl: String,
        title: String
    ): String {
        db.beginTransaction()
        // An empty result means this emoji is new for this type and uid. That decides both
        // eviction and insertion.
        val cursor = db.rawQuery(
            "select * from $TABLE_EXPRESSION where emoji_id = ? and type = ? and uid = ? ",
            arrayOf(emojiId, type, WeSign.uid)
        )
        // Sorted ascending by update_time, so the first row is the least recently updated one.
        val cursorDelete = db.rawQuery(
            "select * from $TABLE_EXPRESSION where type = ? and uid = ?order by update_time",
            arrayOf(type, WeSign.uid)
        )
        // Once the per-type limit is reached, drop the least recently updated entry
        if (type == "emoji-hot") {
            // At most one row is dropped per call, and only for a new emoji. A full list of 7 loses
            // its oldest row before the new one is added.
            if (cursorDelete.count >= 7 && cursor.count == 0) {
                cursorDelete.moveToFirst()
                deleteExpression(type, cursorDelete.getString(INDEX_EMOJI_ID))
            }
        } else {
            // Types other than "emoji-hot" share a limit of 100 rows per uid.
            if (cursorDelete.count >= 100 && cursor.count == 0) {
                cursorDelete.moveToFirst()
                deleteExpression(type, cursorDelete.getString(INDEX_EMOJI_ID))
            }
        }
        cursorDelete.close()
        var stored = 0
        if (cursor.count > 0) {
            cursor.moveToNext()
            // Reads the stored total. For a new row stored stays 0, so the update below writes count
            // unchanged.
            stored = cursor.getInt(INDEX_COUNT)
        } else {
            insertExpression(type, emojiId, content, count, videoCover, videoUrl, title)
        }
        cursor.close()
        val values = ContentValues()
        // Adds to the stored total. For example, stored 3 and count 2 gives 5. A freshly inserted
        // row is overwritten with 0 + count, which is the same value.
        values.put("count", stored + count)
        // Refreshing update_time moves this emoji to the front of the newest-first list.
        values.put("update_time", System.currentTimeMillis())
        db.update(TABLE_EXPRESSION, values, "emoji_id = ? and type = ? and uid = ?", arrayOf(emojiId, type, WeSign.uid))
        // Re-read after the changes, so the returned list reflects the eviction, insert and
        // update.
        val cursorN = db.rawQuery(
            "select * from $TABLE_EXPRESSION where type = ? and uid = ? order by update_time desc ",
            arrayOf(type, WeSign.uid)
        )
        val o = JSONObject()
        val array = JSONArray()
        while (cursorN.moveToNext()) {
            val emojiId = cursorN.getString(INDEX_EMOJI_ID)
            val content = cursorN.getString(INDEX_EMOJI_CONTENT)
            val videoCover = cursorN.getString(INDEX_VIDEO_COVER)
            val videoUrl = cursorN.getString(INDEX_VIDEO_URL)
            val title = cursorN.getString(INDEX_TITLE)
            val data = JSONObject()
            data.put("emoji_id", emojiId)
            data.put("content", content)
            data.put("video_cover", videoCover)
            data.put("video_url", videoUrl)
            data.put("title", title)
            array.put(cursorN.position, data)
        }
        o.put("data", array)
        cursorN.close()
        // Commits every step above together. If an exception skips this line, nothing is marked
        // successful.
        db.setTransactionSuccessful()
        db.endTransaction()
        return o.toString()
    }

    /**
     * Removes the emoji from the current uid's list of this type only.
     */
    fun deleteExpression(type: String, emojiId: String) {
        // It opens no transaction of its own. When updateExpression calls it, the delete belongs
        // to that method's transaction.
        db.delete(TABLE_EXPRESSION, "emoji_id = ? and type = ? and uid = ?", arrayOf(emojiId, type, WeSign.uid))
    }
}
