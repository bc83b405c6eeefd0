package guru.core.analytics.log

import android.content.Context
import android.util.Log

import timber.log.Timber

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * A Timber tree that appends every log line to a daily file under the app's files folder; with
 * debug set, lines also go to logcat.
 */
class PersistentTree(private val context: Context, private val debug: Boolean = false) : Timber.DebugTree() {

    private val logDir = File(context.filesDir, LOG_DIR)

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (debug) super.log(priority, tag, message, t)
        val now = Date()
        val line = "${timeFormat().format(now)} ${priorityName(priority)}/$tag: $message\n" +
            (t?.let { Log.getStackTraceString(it) + "\n" } ?: "")
        synchronized(PersistentTree::class.java) {
            logDir.mkdirs()
            File(logDir, "${dayFormat().format(now)}.log").appendText(line)
        }
    }

    /**
     * Zips every log file into one archive in the cache folder; null when there is no log.
     */
    fun zipLogs(): File? {
        val logs = logDir.listFiles { file -> file.name.endsWith(".log") }
        if (logs.isNullOrEmpty()) return null
        val zip = File(context.cacheDir, "$LOG_DIR.zip")
        synchronized(PersistentTree::class.java) {
            ZipOutputStream(zip.outputStream()).use { out ->
                logs.sortedBy { it.name }.forEach { log ->
                    out.putNextEntry(ZipEntry(log.name))
                    log.inputStream().use { it.copyTo(out) }
                    out.closeEntry()
                }
            }
        }
        return zip
    }

    private fun priorityName(priority: Int) = when (priority) {
        Log.VERBOSE -> "V"
        Log.DEBUG -> "D"
        Log.INFO -> "I"
        Log.WARN -> "W"
        Log.ERROR -> "E"
        else -> "A"
    }

    private fun timeFormat() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    private fun dayFormat() = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    companion object {
        private const val LOG_DIR = "guru_analytics_logs"
    }
}
