package com.taldaza.store.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.taldaza.store.data.AppDetail

/** يعرض نموذج البلاغ. */
private class ReportItem(private val app: AppDetail) {
  @Composable
  operator fun LazyItemScope.invoke() {
    // Lets ReportForm be placed as an item in a lazy list.
    ReportForm(app)
  }
}
