package guru.core.analytics.data.db.utils

/**
 * How runInTransactionEx hands a TransactionResult on to RxJava.
 *
 * @InternalApi
 */
internal enum class ResultBehavior {
    SUCCESS,
    IGNORE,
    ERROR
}
