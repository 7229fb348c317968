package com.taldaza.store.install

/**
 * Pre-install compatibility checks against the device's Android API level and
 * supported ABIs.
 */
object Compat {

    sealed class Problem(val message: String) {
        class OlderSdk(val required: Int, val device: Int) : Problem(
            "الملف ده محتاج أندرويد API $required على الأقل (${androidName(required)}) " +
                "وموبايلك على API $device (${androidName(device)})"
        )
        class NoMatchingAbi(val fileAbis: Set<String>, val deviceAbis: List<String>) : Problem(
            "الملف ده مبني لمعالج ${fileAbis.sorted().joinToString("، ")} " +
                "وموبايلك بيدعم ${deviceAbis.joinToString("، ")}"
        )
    }

    fun check(minSdk: Int?, fileAbis: Set<String>, deviceSdk: Int, deviceAbis: List<String>): Problem? {
        // A null minSdk skips the SDK check. A device on exactly the required level passes.
        if (minSdk != null && minSdk > deviceSdk) return Problem.OlderSdk(minSdk, deviceSdk)
        // Pure-Java/Kotlin apks have no lib/ folder → fileAbis is empty → fine everywhere.
        if (fileAbis.isNotEmpty() && deviceAbis.none { abi -> fileAbis.any { it.equals(abi, ignoreCase = true) } }) {
            return Problem.NoMatchingAbi(fileAbis, deviceAbis)
        }
        return null
    }

    /** Extract the set of lib/<abi>/ directories from a zip's entry names. */
    fun abisFromEntries(names: List<String>): Set<String> {
        // Insertion order keeps ABIs in first-seen order and drops duplicates.
        val abis = LinkedHashSet<String>()
        for (name in names) {
            val parts = name.split('/')
            // Needs a file under the folder: "lib/arm64-v8a/x.so" counts, while "lib/x.so" and
            // "lib//x.so" don't.
            if (parts.size >= 3 && parts[0] == "lib" && parts[1].isNotBlank()) abis.add(parts[1])
        }
        return abis
    }

    /** Minimum SDK from an .xapk manifest.json (keys: min_sdk_version). */
    fun xapkMinSdk(manifestJson: String): Int? =
        Regex("\"min_sdk_version\"\\s*:\\s*\"?(\\d+)\"?").find(manifestJson)
            ?.groupValues?.get(1)?.toIntOrNull()

    /**
     * Turn a raw Android installer failure message into a clear Arabic reason
     * plus the device's own specs for reference.
     */
    fun describeIncompatible(systemMessage: String?, deviceSdk: Int, deviceAbis: List<String>): String {
        // A null message behaves like an empty one, so the fallback reason is used and no raw
        // system line is added.
        val msg = systemMessage.orEmpty()
        // The first matching code wins.
        val reason = when {
            msg.contains("OLDER_SDK") ->
                "إصدار أندرويد عندك أقدم من اللي التطبيق محتاجه"
            msg.contains("NO_MATCHING_ABIS") ->
                "المعالج بتاع موبايلك مش مدعوم في الملف ده"
            msg.contains("MISSING_SHARED_LIBRARY") ||
            msg.contains("MISSING_FEATURE") ->
                "الملف محتاج مكتبة أو ميزة مش موجودة على موبايلك"
            msg.contains("NEWER_SDK") ->
                "التطبيق ده مش مصمم لإصدار أندرويد بتاعك"
            else -> "النظام رفض الملف ده ومعطاش سبب أدق"
        }
        val raw = if (msg.isNotBlank()) "\nرد النظام: $msg" else ""
        return "النسخة دي مش متوافقة مع موبايلك: $reason.\n" +
            "موبايلك: أندرويد ${androidName(deviceSdk)} (API $deviceSdk)، " +
            "معالج ${deviceAbis.firstOrNull() ?: "؟"}.$raw"
    }

    /** Marketing name for the common Android API levels. */
    fun androidName(sdk: Int): String = when (sdk) {
        24 -> "7.0"
        25 -> "7.1"
        26 -> "8.0"
        27 -> "8.1"
        28 -> "9"
        29 -> "10"
        30 -> "11"
        31 -> "12"
        32 -> "12L"
        33 -> "13"
        34 -> "14"
        35 -> "15"
        36 -> "16"
        else -> if (sdk < 24) "أقدم من 7" else "أحدث"
    }
}
