package guru.core.analytics.impl

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import guru.core.analytics.data.db.GuruAnalyticsDatabase

/**
 * Periodic work that uploads every pending event; a failed upload is retried later.
 */
class AnalyticsWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        GuruAnalyticsDatabase.initialize(applicationContext)
        val events = GuruAnalyticsDatabase.getInstance().eventDao().loadAndMarkAllUploadEvents()
        return if (EventEngine.upload(applicationContext, events)) Result.success() else Result.retry()
    }
}
