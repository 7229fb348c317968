/*
 * Queries PackageManager to list installed packages as Installed records, look up one package's
 * version name, start a package's launch activity, and compare two version strings numerically.
 * Each call works on its own and keeps no state.
 */
package com.taldaza.store.data

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat

/** Reads user-installed and updated system packages via PackageManager
 *  (getInstalledPackages), excluding this app itself. */
object InstalledApps {
    fun list(ctx: Context): List<Installed> {
        val pm = ctx.packageManager
        return pm.getInstalledPackages(0).mapNotNull { pi ->
            val ai = pi.applicationInfo ?: return@mapNotNull null
            // A package qualifies if it lacks the system flag, or is a system app that has been
            // updated.
            val isUserOrUpdatedSystem = (ai.flags and ApplicationInfo.FLAG_SYSTEM) == 0 ||
                    (ai.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
            if (!isUserOrUpdatedSystem) return@mapNotNull null
            if (pi.packageName == ctx.packageName) return@mapNotNull null
            Installed(
                pi.packageName,
                ai.loadLabel(pm).toString(),
                pi.versionName.orEmpty(),
                PackageInfoCompat.getLongVersionCode(pi),
            )
        }
    }

    fun versionOf(ctx: Context, pkg: String): String? =
        if (pkg.isEmpty()) null else try {
            ctx.packageManager.getPackageInfo(pkg, 0).versionName.orEmpty()
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

    fun launch(ctx: Context, pkg: String): Boolean {
        // Returns false when the package has no launcher entry; NEW_TASK lets the start work from
        // a non-activity context.
        val i = ctx.packageManager.getLaunchIntentForPackage(pkg) ?: return false
        ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true
    }

    /** site version > installed version (version-string decomposition). */
    fun isNewer(site: String, installed: String): Boolean {
        val regex = Regex("""\d+(\.\d+)*""")
        // Uses only the first dotted digit run, so "v2.10-beta" gives [2, 10]; a part too large
        // for Long counts as 0.
        fun nums(s: String) = regex.find(s)?.value?.split('.')?.map { it.toLongOrNull() ?: 0L }
        val a = nums(site) ?: return false; val b = nums(installed) ?: return false
        for (i in 0 until maxOf(a.size, b.size)) {
            // Missing parts count as 0, so 1.2 equals 1.2.0 and returns false, while 1.10 beats
            // 1.9.
            val x = a.getOrElse(i) { 0 }; val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }
}
