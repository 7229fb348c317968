/*
 * Reads an APK's package, version name and minimum SDK via PackageManager and compares that
 * minimum with the device SDK to build a compatibility message; the other helpers convert between
 * version text and API levels.
 */
package com.taldaza.store.util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

import java.io.File

object Compat {
    data class Result(
        val pkg: String = "", val versionName: String = "", val minSdk: Int? = null,
        val deviceSdk: Int = Build.VERSION.SDK_INT,
        val deviceAbis: List<String> = Build.SUPPORTED_ABIS.toList(),
    ) {
        /**
         * Null when minSdk is unknown; e.g. minSdk 26 on device SDK 24 gives false.
         */
        val sdkCompatible: Boolean? get() = minSdk?.let { deviceSdk >= it }
        fun message(): String = when (sdkCompatible) {
            true -> "متوافق مع جهازك (أندرويد ${sdkToName(deviceSdk)})"
            // minSdk!! holds here because false arises only when minSdk is non-null.
            false -> "اللعبة دي محتاجة أندرويد ${sdkToName(minSdk!!)} أو أحدث، وجهازك على أندرويد ${sdkToName(deviceSdk)}"
            null -> "تعذّر التأكد من الحد الأدنى لإصدار أندرويد من الملف"
        }
    }

    /**
     * Levels outside the table, e.g. 37, show as "API 37".
     */
    fun sdkToName(sdk: Int): String = when (sdk) {
        21 -> "5.0"; 22 -> "5.1"; 23 -> "6.0"; 24 -> "7.0"; 25 -> "7.1"; 26 -> "8.0";
        27 -> "8.1"; 28 -> "9"; 29 -> "10"; 30 -> "11"; 31 -> "12"; 32 -> "12L";
        33 -> "13"; 34 -> "14"; 35 -> "15"; 36 -> "16"
        else -> "API $sdk"
    }

    fun requiresToSdk(requires: String): Int? {
        // Takes the first number, with optional minor, anywhere in the text; "Android 7.1 and up"
        // gives major 7, minor 1, so 25.
        val m = Regex("""(\d+)(?:\.(\d+))?""").find(requires) ?: return null
        val major = m.groupValues[1].toIntOrNull() ?: return null
        val minor = m.groupValues[2].toIntOrNull() ?: 0
        return when (major) {
            4 -> 21
            5 -> if (minor >= 1) 22 else 21
            6 -> 23
            7 -> if (minor >= 1) 25 else 24
            8 -> if (minor >= 1) 27 else 26
            9 -> 28; 10 -> 29; 11 -> 30; 12 -> 31; 13 -> 33; 14 -> 34; 15 -> 35; 16 -> 36
            else -> null
        }
    }

    /** يقرأ الحزمة ورقم الإصدار والحد الأدنى لأندرويد من ملف APK (بدون تثبيت). */
    fun inspect(ctx: Context, file: File): Result? {
        // Missing files and files under 1 KiB are rejected before parsing.
        if (!file.exists() || file.length() < 1024) return null
        val pm = ctx.packageManager
        val pi: PackageInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            pm.getPackageArchiveInfo(file.absolutePath, PackageManager.PackageInfoFlags.of(0))
        else @Suppress("DEPRECATION") pm.getPackageArchiveInfo(file.absolutePath, 0)
        pi ?: return null
        // Without applicationInfo the result keeps package and version but leaves minSdk null, so
        // the message reports it unknown.
        val ai = pi.applicationInfo ?: return Result(pi.packageName ?: "", pi.versionName ?: "")
        // ApplicationInfo.minSdkVersion is available from API 24. Below that, minSdk is
        // unknown.
        val minSdk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ai.minSdkVersion else null
        // A non-positive minSdk is treated as unknown.
        return Result(pi.packageName ?: "", pi.versionName ?: "", minSdk?.takeIf { it > 0 })
    }
}
