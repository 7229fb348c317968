/*
 * Builds the header of an app detail screen as a single row: the app icon, then a column with the
 * title, an optional developer line and a wrapping rating row. The title wraps to at most three
 * lines and then ends in an ellipsis. Tapping the developer name navigates through the
 * NavController to that developer's route. Content is composable, so it must be called from inside
 * a composition.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.taldaza.store.data.AppDetail

/**
 * Both values are fixed at construction, and Content reads them on every composition, so showing
 * another app takes a new instance.
 */
class AppDetailHeader(private val app: AppDetail, private val nav: NavController) {

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun Content() {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            ){
            // AppIcon receives 80 as a plain number, separate from the dp values used elsewhere in
            // this row.
            AppIcon(app.icon, 80)

            Spacer(Modifier.width(14.dp))

            // weight(1f) gives this column all the width left after the icon and the 14dp spacer,
            // so long text wraps inside it rather than widening the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top, 
                horizontalAlignment = Alignment.Start, 
            ) {
                Text(
                    app.title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
                // Developer line is shown only when a name is present; it links to the developer page when a slug exists
                val dev = app.developer?.takeIf { it.name.isNotBlank() }
                // dev is null when there is no developer or the name is blank, for example only
                // spaces, so no text is drawn. An empty slug keeps the plain Modifier, so the name
                // shows but cannot be tapped.
                if (dev != null) Text(
                    dev.name, style = MaterialTheme.typography.bodyMedium, overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 2,
                    modifier = if (dev.slug.isNotEmpty())
                        Modifier.clickable { nav.navigate(Routes.dev(dev.slug)) }
                    else Modifier,
                )
                // FlowRow moves the rating pieces onto a new line when they don't fit, with 4dp
                // between items and 2dp between lines.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Rating(app.rating)
                    // The source label appears only for a rating above zero, so a rating of 0f
                    // shows Rating alone.
                    if (app.rating > 0f) Text(" تقييم المصدر", style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The count label appears only for a count of at least one, for example 12
                    // becomes "  (12 تقييم)".
                    if (app.ratingsCount > 0) Text("  (${app.ratingsCount} تقييم)",
                        style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
