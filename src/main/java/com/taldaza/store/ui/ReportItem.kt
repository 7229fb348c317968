/*
 * Shows a "report a problem" button in a lazy list item and, once it is tapped, a dialog where the
 * user picks one reason key and may add a note before sending. ReportItem's invoke only hands its
 * app to ReportForm. ReportForm keeps four remembered states: dialog open, chosen reason, note and
 * busy. It passes the state holders themselves, not their values, to submitReport.
 */
package com.taldaza.store.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import com.taldaza.store.data.AppDetail

/** يعرض نموذج البلاغ. */
internal class ReportItem(private val app: AppDetail) {
  @Composable
  operator fun LazyItemScope.invoke() {
    ReportForm(app)
  }
}

/** Reason keys sent to the site, with their labels. */
private val reportReasons = listOf(
  "broken_link" to "رابط التحميل مش شغال",
  "outdated" to "في إصدار أحدث من كده",
  "wrong_info" to "بيانات التطبيق غلط",
  "harmful" to "التطبيق مشبوه أو ضار",
  "other" to "سبب تاني",
)

/** A button that opens the report dialog: one reason, an optional note, then submitReport. */
@Composable
private fun ReportForm(app: AppDetail) {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  val open = remember { mutableStateOf(false) }
  // Starts on the first key, so a report always carries a reason even if the user taps no option.
  val reason = remember { mutableStateOf(reportReasons[0].first) }
  val note = remember { mutableStateOf("") }
  // Set true when sending starts, which disables the send button; nothing in this file sets it
  // back to false.
  val busy = remember { mutableStateOf(false) }
  TextButton(onClick = { open.value = true }, modifier = Modifier.padding(horizontal = 8.dp)) {
    Text("إبلاغ عن مشكلة")
  }
  // The dialog is composed only while open is true. The states above stay remembered, so reopening
  // shows the last reason and note.
  if (!open.value) return
  AlertDialog(
    onDismissRequest = { open.value = false },
    title = { Text("إبلاغ عن مشكلة في ${app.title}") },
    text = {
      Column {
        for ((k, v) in reportReasons) {
          // A tap anywhere on the full-width row selects that reason key.
          TextButton(onClick = { reason.value = k }, modifier = Modifier.fillMaxWidth()) {
            // Called with this button's RowScope, sharing the reason state so the row can reflect
            // the current choice.
            ReportFormOption(k, v, reason)(this)
          }
        }
        // The note is free text and may be sent empty.
        OutlinedTextField(note.value, { note.value = it }, label = { Text("ملاحظة (اختياري)") })
      }
    },
    confirmButton = {
      TextButton(enabled = !busy.value, onClick = {
        busy.value = true
        // On the main thread, where submitReport shows its toast.
        scope.launch(Dispatchers.Main) { submitReport(app, ctx, reason, note, open, busy) }
      }) { Text("إرسال البلاغ") }
    },
    dismissButton = { TextButton(onClick = { open.value = false }) { Text("إلغاء") } },
  )
}
