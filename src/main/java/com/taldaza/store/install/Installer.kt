/*
 * Checks a downloaded file, writes it into a PackageInstaller session and commits that session
 * with a broadcast callback. A zip with AndroidManifest.xml at its root is streamed whole as one
 * APK. Any other zip has its .apk entries filtered by pickSplits and written as numbered splits,
 * while its OBB entries are extracted to a folder per appId and listed in pendingObb. preflight
 * runs before anything is written, and any throw after the session exists abandons that session.
 */
package com.taldaza.store.install

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

/**
 * محرّكي التثبيت — ننشئ جلسة PackageInstaller ونكتب الملفات فيها.
 */
object Installer {

    /**
     * Carries the message shown to the user; a problem from preflight is rethrown as this type.
     */
    class InstallError(msg: String) : Exception(msg)

    /**
     * ملف OBB اتفك مؤقتاً من الحزمة، مع اسمه واسم الحزمة المستخرج منه (لو موجود).
     */
    data class StagedObb(
        val file: File,
        val fileName: String,
        val pkg: String?
    )

    /** ملفات الـ OBB المتجهّزة لكل appId أثناء التثبيت. */
    val pendingObb = ConcurrentHashMap<Int, List<StagedObb>>()

    /**
     * Keeps the path after the last "/obb/" (case-insensitive), or else only the file name. For
     * example, "Android/obb/com.x/main.1.com.x.obb" gives "com.x/main.1.com.x.obb" and
     * "data/a.obb" gives "a.obb". It returns null for a blank result, a result over 200
     * characters, or any segment that is empty, ".", ".." or holds a backslash.
     */
    internal fun obbRelativePath(entryName: String): String? {
        val le = entryName.lowercase()
        /**
         * The 5 skips the length of "/obb/" itself.
         */
        val rest = if ("/obb/" in le) entryName.substring(entryName.lastIndexOf("/obb/", ignoreCase = true) + 5)
                   else entryName.substringAfterLast('/')
        if (rest.isBlank() || rest.length > 200) return null
        val parts = rest.split('/')
        for (p in parts) if (p.isBlank() || p == "." || p == ".." || '\\' in p) return null
        return parts.joinToString("/")
    }

    // main.<version>.<package>.obb أو patch.<version>.<package>.obb بدون أي مسارات.
    internal fun obbPackage(fileName: String): String? =
        Regex("^(?:main|patch)\\.\\d+\\.([A-Za-z0-9_.]+)\\.obb$").matchEntire(fileName)?.groupValues?.get(1)

    /**
     * Returns once commit is called; the install result arrives later at InstallReceiver through
     * the PendingIntent.
     */
    fun install(ctx: Context, file: File, appId: Int, title: String) {
        // Files under 1024 bytes are rejected before a session is created, which also guarantees
        // that isZip can read its two bytes.
        if (!file.exists() || file.length() < 1024)
            throw InstallError("الملف اللي اتحمّل فاضي أو ناقص")

        if (!isZip(file))
            // A downloaded HTML page fails the "PK" check in isZip and lands here.
            throw InstallError("الرابط ده نزّل صفحة مش ملف APK، جرّب رابط تحميل تاني")

        val pi = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val sessionId = pi.createSession(params)
        // This try covers preflight and every write, so a failure in any of them abandons the
        // session.
        try {
        pi.openSession(sessionId).use { session ->
            ZipFile(file).use { zip ->

                val isPlainApk = zip.getEntry("AndroidManifest.xml") != null

                // نفحص التوافق قبل ما نكتب أي حاجة في الجلسة
                preflight(ctx, file, zip, isPlainApk)?.let { throw InstallError(it.message) }

                if (isPlainApk) {
                    // APK عادي
                    file.inputStream().use { input ->
                        session.openWrite("base.apk", 0, file.length()).use { out ->
                            input.copyTo(out); session.fsync(out)
                        }
                    }
                } else {
                    // XAPK أو حزمة split — ندوّر على ملفات .apk جوّا
                    val entries = zip.entries().asSequence().toList()
                    val apks = entries.filter { !it.isDirectory && it.name.endsWith(".apk", true) }
                        .map { it.name }
                    val chosen = pickSplits(apks)
                    if (chosen.isEmpty()) throw InstallError("الملف مش فيه APK يتثبت")
                    // The index makes the session names unique (split_0, split_1, …) in the order
                    // pickSplits returned.
                    chosen.forEachIndexed { i, name ->
                        val e = zip.getEntry(name)
                        zip.getInputStream(e).use { input ->
                            session.openWrite("split_$i.apk", 0, e.size).use { out ->
                                input.copyTo(out); session.fsync(out)
                            }
                        }
                    }
                    // Matches any file under an "/obb/" folder, even without the .obb extension,
                    // as well as any .obb file, case-insensitively.
                    val obbEntries = entries.filter {
                        if (it.isDirectory) return@filter false
                        val n = it.name.lowercase()
                        "/obb/" in n || n.endsWith(".obb")
                    }
                    if (obbEntries.isNotEmpty()) {
                        val obbDir = File(Downloads.dir(ctx), "obb_$appId")
                        try {
                            val base = obbDir.canonicalPath
                            val staged = mutableListOf<StagedObb>()
                            obbEntries.forEach { e ->
                                val rel = obbRelativePath(e.name) ?: return@forEach
                                val out = File(obbDir, rel)
                                out.parentFile?.mkdirs()
                                // حماية ضد zip-slip لو المسار طلع بره المجلد
                                if (!out.canonicalPath.startsWith(base + File.separator)) return@forEach
                                zip.getInputStream(e).use { i ->
                                    out.outputStream().use { o -> i.copyTo(o) }
                                }
                                // pkg is null when the name doesn't fit
                                // main|patch.<digits>.<package>.obb.
                                staged += StagedObb(out, out.name, obbPackage(out.name))
                            }
                            // The map is written only when at least one file was staged, so an
                            // earlier list for this appId survives an empty extraction.
                            if (staged.isNotEmpty()) pendingObb[appId] = staged
                        } catch (e: Throwable) {
                            // لو تجهيز الـ OBB فشل نمسح اللي اتجهّز ونكمّل تثبيت الـ APK
                            pendingObb.remove(appId)
                            // The error is swallowed here, so the splits already written are still
                            // committed.
                            obbDir.deleteRecursively()
                        }
                    }
                }
            }

            val callback = Intent(ctx, InstallReceiver::class.java).apply {
                putExtra(InstallReceiver.EXTRA_APP_ID, appId)
                putExtra(InstallReceiver.EXTRA_TITLE, title)
                putExtra(InstallReceiver.EXTRA_FILE, file.absolutePath)
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // Using sessionId as the request code keeps one PendingIntent per session, so
            // FLAG_UPDATE_CURRENT cannot overwrite another session's extras.
            val pending = PendingIntent.getBroadcast(ctx, sessionId, callback, flags)
            session.commit(pending.intentSender)
        }
        } catch (e: Throwable) {
            // runCatching keeps a failed abandon from hiding the original error, which is
            // rethrown.
            runCatching { pi.abandonSession(sessionId) }
            throw e
        }
    }

    private fun isZip(f: File): Boolean =
        RandomAccessFile(f, "r").use { raf ->
            val sig = ByteArray(2)
            raf.readFully(sig)
            sig[0] == 'P'.code.toByte() && sig[1] == 'K'.code.toByte()
        }

    /**
     * يفحص minSdk والـ ABI قبل التثبيت: من الـ APK نفسه لو عادي، أو من manifest.json لو XAPK.
     */
    internal fun preflight(
        ctx: Context,
        file: File,
        zip: ZipFile,
        isPlainApk: Boolean
    ): Compat.Problem? {
        // Lists the names of the zip's file entries.
        val names = zip.entries().asSequence()
            .filter { !it.isDirectory }
            .map { it.name }
            .toList()
        val sdk = Build.VERSION.SDK_INT
        val abis = Build.SUPPORTED_ABIS.toList()

        if (isPlainApk) {
            // A failed parse or a minSdk of 0 becomes null, which is passed to Compat.check as
            // unknown.
            val minSdk = runCatching {
                ctx.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
                    ?.applicationInfo
                    ?.minSdkVersion
            }.getOrNull()
                ?.takeIf { it > 0 }
            return Compat.check(minSdk, Compat.abisFromEntries(names), sdk, abis)
        }

        val manifestEntry = zip.getEntry("manifest.json")
        val xapkMinSdk = manifestEntry
            ?.let { entry -> runCatching { zip.getInputStream(entry).use { it.readBytes().decodeToString() } }.getOrNull() }
            ?.let(Compat::xapkMinSdk)

        // Bundles pass no ABI set; only the minSdk from manifest.json is checked.
        return Compat.check(xapkMinSdk, emptySet(), sdk, abis)
    }

    /** يختار ملفات الـ split المناسبة للجهاز: كل اللي مش ABI-specific + الـ ABI بتاعة الجهاز. */
    internal fun pickSplits(names: List<String>,
                   deviceAbis: List<String> = Build.SUPPORTED_ABIS.toList()): List<String> {
        val known = listOf("arm64_v8a", "armeabi_v7a", "armeabi", "x86_64", "x86")
        fun abiOf(n: String): String? {
            val b = n.substringAfterLast('/').lowercase().replace('-', '_')
            // For example, "split_config.arm64_v8a.apk" maps to arm64_v8a and "base.apk" maps to
            // null; hyphens were turned into underscores before the match.
            return known.firstOrNull { a -> "config.$a." in b || (b.endsWith("$a.apk") && "config" in b) }
        }
        val devAbi = deviceAbis.map { it.lowercase().replace('-', '_') }
        // Picks the first device ABI, in preference order, that has a split. With a device list of
        // [arm64-v8a, armeabi-v7a] and splits for armeabi_v7a and x86, this is armeabi_v7a.
        val matching = devAbi.firstOrNull { a -> names.any { abiOf(it) == a } }
        // If no device ABI matched, matching is null and every ABI-specific split is dropped.
        return names.filter { n -> val a = abiOf(n); a == null || a == matching }
    }
}
