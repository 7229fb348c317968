/*
 * Sets up app-wide state once per process start. A process lifecycle observer keeps inForeground
 * in step with whether any activity is started, and two notification channels are created on API
 * 26 and above. A daily update check that needs a network connection is enqueued under a unique
 * name, and the KEEP policy leaves an already scheduled check alone, so enqueueing on every launch
 * does not restart its 24-hour period. Prefs and the Api cache are then initialized.
 */
package com.taldaza.store

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.taldaza.store.data.Api
import com.taldaza.store.data.Prefs
import com.taldaza.store.install.Notify
import com.taldaza.store.work.UpdateWorker
import java.util.concurrent.TimeUnit

class App : Application(), Configuration.Provider {
    // On-demand WorkManager start (the manifest leaves WorkManagerInitializer out).
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // onStart fires when the first activity of the process starts and onStop after the last
        // one stops, so the flag tracks the whole app rather than one screen.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) { inForeground = true }
            override fun onStop(owner: LifecycleOwner) { inForeground = false }
        })

        // Notification channels exist only from API 26, so older versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel(
                Notify.CHANNEL_INSTALL, "التحميل والتثبيت", NotificationManager.IMPORTANCE_HIGH))
            nm.createNotificationChannel(NotificationChannel(
                Notify.CHANNEL_UPDATES, "التحديثات المتاحة", NotificationManager.IMPORTANCE_DEFAULT))
        }

        // فحص دوري للتحديثات — يعمل في الخلفية حتى والتطبيق مغلق
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "update-check",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(UpdateWorker::class.java, 24, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        )

        Prefs.init(this)
        Api.initCache(this)
    }

    companion object {
        /**
         * Volatile so a read from any thread sees the latest lifecycle update; it stays false
         * until the first activity starts.
         */
        @Volatile var inForeground = false
            private set
    }
}
