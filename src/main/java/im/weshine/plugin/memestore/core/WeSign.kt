/*
 * Holds the credentials that init sets and builds request signatures from them. Parameters are
 * sorted by key, joined as k=v pairs with &, MD5-hashed, wrapped as key#hash#secret, and hashed
 * again. The key and secret stay private, while id and uid are readable by other code.
 */
package im.weshine.plugin.memestore.core

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object WeSign {
    var id = ""
    private var key = ""
    private var secret = ""
    var uid = ""

    fun init(appId: String, appKey: String, appSecret: String, uid: String) {
        this.id = appId
        this.key = appKey
        this.secret = appSecret
        this.uid = uid
    }

    // Signature: upper-case MD5 of "key#MD5(sorted k=v&k=v...)#secret"
    fun getSign(hashMap: HashMap<String, Any>): String {
        // Sorting makes the signature independent of insertion order. For example, {b=2, a=1}
        // always yields "a=1&b=2".
        val map = hashMap.toSortedMap()
        val builder = StringBuilder()
        var i = 0
        for ((k, v) in map) {
            builder.append(k).append("=").append(v)
            i++
            if (i != map.size) {
                builder.append("&")
            }
        }
        val result = md5Encode(builder.toString())
        return md5Encode("${this.key}#${result}#${this.secret}").toUpperCase()
    }

    private fun md5Encode(text: String): String {
        try {
            val md = MessageDigest.getInstance("MD5")
            val b = md.digest(text.toByteArray())
            val buf = StringBuffer()
            for (i in b.indices) {
                // The mask turns negative bytes into 0–255. Without it, -1 would render as
                // "ffffffff" instead of "ff".
                var hex = Integer.toHexString(0xff and b[i].toInt())
                // Pads single-digit values so each byte takes exactly two characters. For example,
                // 0x0a gives "0a", not "a".
                if (hex.length < 2) {
                    hex = "0" + hex
                }
                buf.append(hex)
            }
            return buf.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        // Reached only when MD5 is unavailable. The caller then hashes or returns an empty string
        // with no error raised.
        return ""
    }
}
