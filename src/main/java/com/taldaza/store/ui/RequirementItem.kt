/*
 * Shows a lazy list item with a colored box saying whether this device meets the app's minimum
 * Android version. invoke turns app.requires into an SDK level with Compat and compares it with
 * Build.VERSION.SDK_INT. The result has three states: null when the level is unknown, true when it
 * is met, false otherwise. That state picks the background here and the text color in
 * RequirementMessage, so both must handle all three.
 */
package com.taldaza.store.ui

import android.os.Build
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.taldaza.store.data.AppDetail
import com.taldaza.store.util.Compat

/** يعرض رسالة التوافق (مطابقة/تحذير إصدار). */
internal class RequirementItem(private val app: AppDetail) {
  @Composable
  operator fun LazyItemScope.invoke() {
    // May give null, and then no comparison is made.
    val requiredSdk = Compat.requiresToSdk(app.requires)
    val deviceSdk = Build.VERSION.SDK_INT
    val (ok, message) = when {
      requiredSdk == null ->
        null to "الحد الأدنى لأندرويد غير معروف من بيانات الموقع"
      // The check is inclusive. With requiredSdk 26, a device on 26 or 34 gives true, and a device
      // on 24 gives false.
      deviceSdk >= requiredSdk ->
        true to "الحد الأدنى: أندرويد ${Compat.sdkToName(requiredSdk)}. إصدار النظام الحالي " +
            "${Compat.sdkToName(deviceSdk)} يحقق الشرط ده فقط"
      else ->
        false to "تنبيه: التطبيق محتاج أندرويد ${Compat.sdkToName(requiredSdk)} أو أحدث، " +
            "وجهازك على ${Compat.sdkToName(deviceSdk)}"
    }
    val bg = when (ok) {
      true -> MaterialTheme.colorScheme.secondaryContainer
      // This color is fixed, not taken from the theme, so it stays light in a dark theme.
      false -> Color(0xFFFDECEA)
      null -> MaterialTheme.colorScheme.surfaceVariant
    }
    Surface(
      Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
      shape = RoundedCornerShape(10.dp), color = bg
    ) { RequirementMessage(ok, message) }
  }
}

/** The compatibility line; a warning ([ok] false) sits on a fixed light background, so its text is dark. */
@Composable
private fun RequirementMessage(ok: Boolean?, message: String) {
  // Only a false state gets the fixed dark text to match that fixed background; true and null use
  // the theme's onSurface.
  Text(
    message, Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
    style = MaterialTheme.typography.bodySmall,
    color = if (ok == false) Color(0xFF8C1D18) else MaterialTheme.colorScheme.onSurface,
  )
}
