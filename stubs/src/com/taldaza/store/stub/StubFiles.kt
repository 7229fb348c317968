package com.taldaza.store.stub

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/*
 * The files the stub site serves, built in code from its data: small but real zips (a plain APK,
 * an XAPK with split APKs per ABI and an OBB), each at least 1 KiB, and solid-colour PNGs.
 * Entry times are fixed, so one name always gives the same bytes (and the same sha256).
 */
internal object StubFiles {
    private const val TIME = 1_735_689_600_000L // 2025-01-01, fixed for stable bytes

    /** "1.6.0" → 10600. */
    fun versionCode(version: String): Int =
        version.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
            .let { (it + listOf(0, 0, 0)).take(3) }.let { (a, b, c) -> a * 10000 + b * 100 + c }

    private fun zip(entries: List<Pair<String, ByteArray>>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { z ->
            for ((name, data) in entries) { z.putNextEntry(ZipEntry(name).apply { time = TIME }); z.write(data); z.closeEntry() }
            // A stored (uncompressed) filler keeps every file at 1 KiB or more.
            val filler = ByteArray(1100) { (it % 251).toByte() }
            z.putNextEntry(ZipEntry("assets/filler.bin").apply {
                time = TIME; method = ZipEntry.STORED; size = filler.size.toLong()
                compressedSize = filler.size.toLong(); crc = CRC32().apply { update(filler) }.value
            })
            z.write(filler); z.closeEntry()
        }
        return bytes.toByteArray()
    }

    private fun manifest(pkg: String, version: String, minSdk: Int, split: String? = null) = ("""
        <?xml version="1.0" encoding="utf-8"?>
        <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
            android:versionCode="${versionCode(version)}" android:versionName="$version"${split?.let { " split=\"$it\"" } ?: ""}>
            <uses-sdk android:minSdkVersion="$minSdk" />
        </manifest>
    """.trimIndent() + "\n").toByteArray()

    private fun so(abi: String) = "\u007fELF stub library for $abi\n".toByteArray()

    /** A plain APK: AndroidManifest.xml and lib/<abi>/libx.so for each ABI. */
    fun apk(pkg: String, version: String, minSdk: Int, abis: List<String>): ByteArray =
        zip(listOf("AndroidManifest.xml" to manifest(pkg, version, minSdk)) +
            abis.map { "lib/$it/libx.so" to so(it) })

    /** An XAPK: manifest.json, base.apk, config.<abi>.apk per ABI and Android/obb/<pkg>/main.<vc>.<pkg>.obb. */
    fun xapk(pkg: String, title: String, version: String, minSdk: Int, abis: List<String>): ByteArray {
        val vc = versionCode(version)
        val splits = abis.ifEmpty { listOf("arm64-v8a", "armeabi-v7a", "x86_64", "x86") }
            .map { abi -> abi.replace('-', '_').let { "config.$it" } to abi }
        val obb = "Android/obb/$pkg/main.$vc.$pkg.obb"
        val json = buildString {
            append("{\"xapk_version\":2,\"package_name\":\"$pkg\",\"name\":\"$title\",\"version_code\":\"$vc\",")
            append("\"version_name\":\"$version\",\"min_sdk_version\":\"$minSdk\",\"split_apks\":[{\"file\":\"base.apk\",\"id\":\"base\"}")
            splits.forEach { (id, _) -> append(",{\"file\":\"$id.apk\",\"id\":\"$id\"}") }
            append("],\"expansions\":[{\"file\":\"$obb\",\"install_location\":\"EXTERNAL_STORAGE\",\"install_path\":\"$obb\"}]}")
        }
        return zip(listOf("manifest.json" to json.toByteArray(), "base.apk" to apk(pkg, version, minSdk, emptyList())) +
            splits.map { (id, abi) -> "$id.apk" to zip(listOf("AndroidManifest.xml" to manifest(pkg, version, minSdk, id),
                "lib/$abi/libx.so" to so(abi))) } +
            listOf(obb to ByteArray(2048) { (it * 7 % 256).toByte() }))
    }

    /** A solid size×size PNG of one colour, picked from [seed] (an app id). */
    fun png(seed: Int, size: Int = 48): ByteArray {
        val hue = (seed * 47 % 360) / 60.0
        val x = ((1 - Math.abs(hue % 2 - 1)) * 200).toInt() + 40
        val (r, g, b) = when (hue.toInt()) { 0 -> Triple(240, x, 40); 1 -> Triple(x, 240, 40); 2 -> Triple(40, 240, x)
            3 -> Triple(40, x, 240); 4 -> Triple(x, 40, 240); else -> Triple(240, 40, x) }
        val raw = ByteArrayOutputStream()
        repeat(size) { raw.write(0); repeat(size) { raw.write(r); raw.write(g); raw.write(b) } }
        val out = ByteArrayOutputStream()
        fun chunk(type: String, data: ByteArray) {
            val t = type.toByteArray()
            out.write(int(data.size)); out.write(t); out.write(data)
            out.write(int(CRC32().apply { update(t); update(data) }.value.toInt()))
        }
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", int(size) + int(size) + byteArrayOf(8, 2, 0, 0, 0))
        val deflater = Deflater()
        deflater.setInput(raw.toByteArray()); deflater.finish()
        val buf = ByteArray(65536); val z = ByteArrayOutputStream()
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf))
        chunk("IDAT", z.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun int(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
}
