/*
 * Returns the installed-app entries by passing the context to InstalledApps.list.
 */
package com.taldaza.store.ui

import android.content.Context
import com.taldaza.store.data.Installed
import com.taldaza.store.data.InstalledApps

internal suspend fun loadInstalled(ctx: Context): List<Installed> = InstalledApps.list(ctx)
