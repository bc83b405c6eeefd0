package guru.core.analytics.data.db.utils

/**
 * The type of exception to propagate results from callback or coroutine to RxJava.
 *
 * @InternalApi
 */
internal class DatabaseException (message: String, cause: Throwable? = null) : Exception(message, cause)
