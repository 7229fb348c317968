package com.taldaza.store.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taldaza.store.data.Prefs

/**
 * ⚠️ الـ APK متحمّل هنا محلياً بالفعل — نعرض بصمة SHA-256 المحفوظة
 * للملف اللي اتحمّل، مع تنبيه إن البصمة لوحدها مش دليل إن الملف آمن.
 */
internal class LibrarySavedHistoryItem(
    private val h: Prefs.HistoryEntry,
) {
    @Composable
    operator fun invoke() {
        // The column's contents sit inside 10 dp of padding on every side.
        // With Top arrangement and Start alignment, the three texts stack top-down and
        // start-aligned.
        Column(Modifier.padding(10.dp), Arrangement.Top, Alignment.Start) {
            // Each Text fetches labelSmall on its own, and all three share that style.
            Text(
                "بصمة SHA-256 للملف اللي اتحمّل:",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
            )
            // The hash is shown exactly as stored in h.sha256, with no formatting or validation
            // here.
            Text(
                h.sha256,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                "دي البصمة المحسوبة للملف اللي نزّل على جهازك. تقدر تقارنها ببصمة منشورة من مصدر مستقل لو متوفرة. وجود البصمة لوحده مش دليل إن الملف آمن.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
