/*
 * Stores the signing credentials and uid, then opens the local database; call init before any
 * signing or database use.
 */
package im.weshine.plugin.memestore.core

import android.content.Context
import im.weshine.plugin.memestore.database.WeDao

object WeSdk {
    fun init(context: Context, appId: String, appKey: String, appSecret: String, uid: String) {
        WeSign.init(appId, appKey, appSecret, uid)
        WeDao.initDatabase(context)
    }
}
