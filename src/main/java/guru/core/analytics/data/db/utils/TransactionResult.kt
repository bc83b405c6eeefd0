package guru.core.analytics.data.db.utils

/**
 * Result of a transaction performed in the database.
 *
 * @InternalApi
 *
 *  * If the result to callback set to ERROR, the onError(e) method is called.
 *  * When the received value from transaction is null, onComplete is called.
 *
 * @param <R> type of callback value.
 *
 * @property value - this is the value resulting from callback.
 * @property behavior - this value controls the callback behavior in RxJava.
 * @property cause - this is a parameter for error cause.
 */
internal data class TransactionResult<out R: Any> (
    val value: R?,
    val behavior: ResultBehavior,
    val cause: Throwable? = null
) {

    /**
     * Result of a transaction performed in the database.
     *
     * @param <R> type of callback value.
     */
    companion object {

        /**
         * Should be used to get the successful result of the transaction.
         * @param value obtained value, can be null.
         * @param <R>   type of callback value.
         * @return object with SUCCESS behavior holding the obtained value or null.
         *
         */
        fun <R: Any> obtainSuccessResult(value: R? = null): TransactionResult<R> {
            // A null value here makes runInTransactionEx complete the Maybe without emitting
            // anything.
            return TransactionResult(value, ResultBehavior.SUCCESS)
        }

        /**
         * Should be used to get the IGNORE result of the transaction.
         * @param <R> type of callback value.
         * @return object with IGNORE behavior.
         *
         */
        fun <R: Any> obtainIgnoreResult(): TransactionResult<R> {
            // IGNORE carries no value, and runInTransactionEx completes the Maybe empty, the same
            // as a null success.
            return TransactionResult(null, ResultBehavior.IGNORE)
        }

        /**
         * Should be used to get the error result of the transaction.
         * @param cause - this is a parameter for error cause, it can be null
         *
         * @param <R> type of callback value.
         * @return object with ERROR behavior.
         *
         */
        fun <R: Any> obtainErrorResult(cause: Throwable? = null): TransactionResult<R> {
            // The value is always null here. The cause may be null and becomes the cause of the
            // emitted DatabaseException.
            return TransactionResult(null, ResultBehavior.ERROR, cause)
        }
    }
}
