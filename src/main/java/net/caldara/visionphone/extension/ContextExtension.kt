/*
 * Reads and writes the system's automatic time zone and automatic date/time settings in
 * Settings.Global, storing 1 for on and 0 for off. The readers treat any value above 0 as on and a
 * missing setting as off.
 */
package net.caldara.visionphone.extension

import android.content.Context
import android.provider.Settings

/**
 * 检查时区是否是系统自动
 */
fun Context.isTimeZoneAuto() = try {
    Settings.Global.getInt(this.contentResolver, Settings.Global.AUTO_TIME_ZONE) > 0
} catch (e: Settings.SettingNotFoundException) {
    e.printStackTrace()
    false
}

/**
 * 设置时区自动设置
 */
fun Context.setAutoTimeZone(auto: Boolean) =
        Settings.Global.putInt(this.contentResolver, Settings.Global.AUTO_TIME_ZONE, if (auto) 1 else 0)

/**
 * 检查日期是否自动设置
 */
fun Context.isDateTimeAuto() =
        try {
            // Follows the same rule as the time zone check, so a stored 2 also counts as on.
            Settings.Global.getInt(this.contentResolver, Settings.Global.AUTO_TIME) > 0
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
            false
        }

/**
 * 设置日期自动设置
 */
fun Context.setAutoDateTime(auto: Boolean) =
        Settings.Global.putInt(this.contentResolver, Settings.Global.AUTO_TIME, if (auto) 1 else 0)
