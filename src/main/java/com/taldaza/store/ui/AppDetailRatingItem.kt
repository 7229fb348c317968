package com.taldaza.store.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taldaza.store.data.AppDetail
import com.taldaza.store.data.RateResult
import kotlinx.coroutines.launch

class AppDetailRatingItem(
    private val app: AppDetail,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val rateScope = rememberCoroutineScope()
        val ratingResult = remember { mutableStateOf<RateResult?>(null) }
        val alreadyRated = remember { mutableStateOf(false) }
        val rateAvailable = remember { mutableStateOf(false) }
        // Loads the visitor rating whenever the shown app changes
        LaunchedEffect(app.id) {
            // A NotFoundException hides the star controls. Any other failure still shows them,
            // with the rating at zero.
            runCatching { Api.create(ApiRateKey).getRating(app.id) }.onSuccess { r ->
                ratingResult.value = r
                rateAvailable.value = true
            }.onFailure { e -> rateAvailable.value = e !is NotFoundException }
        }
        val rateSubmitting = remember { mutableStateOf(false) }
        // With no result yet, the rating shows as zero.
        val rating = ratingResult.value?.rating ?: 0f
        val count = ratingResult.value?.ratingsCount ?: 0L
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("تقييم زوار المتجر", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.width(8.dp))
                Rating(rating)
                // The count label is hidden until at least one rating exists.
                if (count > 0) {
                    Text(
                        " (" + count + " تقييم)",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Unavailability is checked first, so it overrides the already-rated message.
            if (!rateAvailable.value) {
                Text(
                    "تقييم الزوار مش متاح دلوقتي. محتاج تفعيل الإضافة الجديدة واتصال بالموقع.",
                    style = MaterialTheme.typography.labelSmall,
                )
            } else if (alreadyRated.value) {
                Text(
                    "تقييمك اتسجل. التقييم القديم على الموقع منفصل وماتغيّرش.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            } else {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    for (i in 1..5) {
                        // The lambda is remembered per star. It only reads and writes the state
                        // holders, which stay the same across recompositions.
                        val onStarClick =
                            remember(rateScope, app, i, ctx) {
                                {
                                    // This guard plus the disabled buttons keep a second tap from
                                    // sending another vote while one is in flight. Both read the
                                    // same flag.
                                    if (!rateSubmitting.value) {
                                        rateSubmitting.value = true
                                        rateScope.launch {
                                            runCatching {
                                                val id = Installation.getOrCreate(ctx)
                                                // A blank per-installation key falls back to the
                                                // shared rate key, so the vote is still sent.
                                                val key = id.key.ifBlank { ApiRateKey }
                                                // The star index 1..5 is sent as the score. For
                                                // example, the third star sends 3.
                                                Api.create(key).rate(app.id, id.id, i.toLong())
                                            }.onSuccess { sent ->
                                                if (sent.ok) {
                                                    alreadyRated.value = true
                                                    // The refresh runs in its own runCatching. Its
                                                    // failure is swallowed, so the vote still counts as
                                                    // recorded and the thanks toast still shows.
                                                    runCatching {
                                                        // The refresh uses the configured rate key, not the
                                                        // installation key. If that key is blank, the
                                                        // previously loaded rating stays on screen.
                                                        val key2 = ctx.readConfig()[PrefsKeys.RATE_KEY].orEmpty()
                                                        if (key2.isNotBlank()) {
                                                            ratingResult.value = Api.create(key2).getRating(app.id)
                                                        }
                                                    }
                                                    Toast.makeText(ctx, "شكرًا على التقييم", Toast.LENGTH_SHORT).show()
                                                } else if (sent.alreadyRated) {
                                                    Toast.makeText(ctx, "التقييم سُجّل من هذا الجهاز قبل كده", Toast.LENGTH_SHORT).show()
                                                    alreadyRated.value = true
                                                } else if (sent.rateLimited) {
                                                    Toast.makeText(ctx, "التقييم مسموح كل ٢٤ ساعة. جرّب بعدين", Toast.LENGTH_SHORT).show()
                                                }
                                            }.onFailure {
                                                Toast.makeText(ctx, "تعذّر إرسال التقييم دلوقتي", Toast.LENGTH_SHORT).show()
                                            }
                                            // This reset runs after every outcome, because both
                                            // the success and failure branches return here.
                                            rateSubmitting.value = false
                                        }
                                    }
                                }
                            }
                        IconButton(
                            onClick = onStarClick,
                            enabled = !rateSubmitting.value,
                        ) {
                            Icon(
                                imageVector = Icons.Default.Star,
                                contentDescription = "تقييم " + i + " نجوم",
                            )
                        }
                    }
                    if (rateSubmitting.value) Text("بيسجّل…", style = MaterialTheme.typography.labelSmall)
                }
                Text(
                    "دوس على عدد النجوم. صوت واحد لكل عنوان اتصال خلال ٢٤ ساعة. التقييم منفصل عن تقييم الموقع القديم.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
