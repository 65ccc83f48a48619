/*
 * Reads app and device identifiers from a Context, returning an empty string whenever the value
 * cannot be obtained.
 */
package im.weshine.plugin.memestore.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

fun getVersionName(context: Context): String {
    val packageManager = context.packageManager
    try {
        val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
        return packageInfo.versionName
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    // Reached only when the lookup of the app's own package throws NameNotFoundException.
    return ""
}

fun getAndroidId(context: Context): String {
    // Without READ_PHONE_STATE granted, the id is not read at all.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) { // android侧读权限
        return Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
    return ""
}

fun getImei(context: Context): String {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) { // android侧读权限
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        if (telephonyManager != null) {
            // From Android Q up the IMEI is never read and "" is returned; only versions from O up
            // to below Q read it, and older versions also get "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return ""
            }
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (telephonyManager.imei != null) {
                    telephonyManager.imei
                } else ""
            } else ""
        }
    }
    return ""
}
