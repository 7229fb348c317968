/*
 * Shows the visitor-rating part of an app's detail page and lets the visitor send a one-to-five
 * star vote. When the app id changes, including on first entry, an effect fetches the average and
 * count through Api.visitorRating and decides whether the star controls appear. A star tap
 * launches one coroutine: it checks Prefs.rated, calls Api.rate, records the vote with
 * Prefs.markRated, refetches the average and reports the outcome in a Toast. Compose state flags
 * shared by the effect and the tap handlers choose among three views: the unavailable notice, the
 * recorded-vote note, or the stars.
 */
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
import com.taldaza.store.data.Api
import com.taldaza.store.data.ApiFailure
import com.taldaza.store.data.AppDetail
import com.taldaza.store.data.Prefs
import com.taldaza.store.data.RateResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds the app being shown and the Context used for Prefs storage and Toasts.
 */
class AppDetailRatingItem(
    private val app: AppDetail,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Scope tied to this composable, so a vote still in flight is cancelled if the item leaves
        // composition.
        val rateScope = rememberCoroutineScope()
        // Null until the first successful fetch, so the header shows zero stars and no count until
        // then.
        val ratingResult = remember { mutableStateOf<RateResult?>(null) }
        // Only a tap sets this; it starts false even when Prefs already lists the app, and the tap
        // path handles that case.
        val alreadyRated = remember { mutableStateOf(false) }
        // Starts false, so the stars stay hidden until the fetch ends in success or in any failure
        // but 404.
        val rateAvailable = remember { mutableStateOf(false) }
        // Loads the visitor rating whenever the shown app changes
        LaunchedEffect(app.id) {
            // A 404 hides the star controls. Any other failure still shows them,
            // with the rating at zero.
            runCatching { Api.visitorRating(app.id) }.onSuccess { r ->
                ratingResult.value = r
                rateAvailable.value = true
            }.onFailure { e -> rateAvailable.value = (e as? ApiFailure)?.status != 404 }
        }
        // True while a vote is being sent; it disables every star and shows the progress text.
        val rateSubmitting = remember { mutableStateOf(false) }
        // Example: a result with rating 4.2 and ratingsCount 12 shows 4.2 stars and a count of 12.
        // Before any result, both fall back to zero.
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
                // With a zero count, including before loading, the count suffix is left out.
                if (count > 0) {
                    Text(
                        " (" + count + " تقييم)",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Unavailability is checked first, so a 404 hides the recorded-vote note as well.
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
                    // Each star carries its own score: tapping the third star sends
                    // Api.rate(app.id, 3).
                    for (i in 1..5) {
                        // Remembered per star index, app and context, so the lambda is rebuilt
                        // only when one of them changes.
                        val onStarClick =
                            remember(rateScope, app, i, ctx) {
                                {
                                    // Checking and setting the flag before launching blocks a
                                    // second tap that arrives before recomposition disables the
                                    // buttons.
                                    if (!rateSubmitting.value) {
                                        rateSubmitting.value = true
                                        rateScope.launch(Dispatchers.Main) {
                                            runCatching {
                                                // A device that rated this app before (Prefs.rated)
                                                // sends nothing: null.
                                                if (app.id in Prefs.rated(ctx)) null
                                                else Api.rate(app.id, i)
                                            }.onSuccess { sent ->
                                                if (sent != null) {
                                                    // Set before the refetch, so the stars are replaced
                                                    // by the note even if the refetch fails.
                                                    alreadyRated.value = true
                                                    Prefs.markRated(ctx, app.id)
                                                    runCatching {
                                                        // A failed refetch is swallowed and the previous
                                                        // average stays on screen; the vote still counts as
                                                        // sent.
                                                        ratingResult.value = Api.visitorRating(app.id)
                                                    }
                                                    Toast.makeText(ctx, "شكرًا على التقييم", Toast.LENGTH_SHORT).show()
                                                } else {
                                                    Toast.makeText(ctx, "التقييم سُجّل من هذا الجهاز قبل كده", Toast.LENGTH_SHORT).show()
                                                    // No request was made here, and the local record
                                                    // already exists, so only the view flag changes.
                                                    alreadyRated.value = true
                                                }
                                            }.onFailure {
                                                // 429 / rate_limited: one vote per address and app within 24 hours.
                                                if (it is ApiFailure && (it.status == 429 || it.code == "rate_limited")) {
                                                    // Either the HTTP status or the server error code
                                                    // triggers this message. All other failures,
                                                    // ApiFailure or not, get the generic message below.
                                                    Toast.makeText(ctx, "التقييم مسموح كل ٢٤ ساعة. جرّب بعدين", Toast.LENGTH_SHORT).show()
                                                } else {
                                                    Toast.makeText(ctx, "تعذّر إرسال التقييم دلوقتي", Toast.LENGTH_SHORT).show()
                                                }
                                            }
                                            // Runs after both success and failure because
                                            // runCatching holds any exception, so the stars become
                                            // enabled again.
                                            rateSubmitting.value = false
                                        }
                                    }
                                }
                            }
                        // Disabled while any vote is in flight, which matches the guard inside the
                        // handler.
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
