package guru.core.analytics.data.db.utils

import androidx.room.RoomDatabase

import io.reactivex.Maybe

import java.util.concurrent.Callable

/**
 * Executes the given block as a transaction and returns a single value.
 * Returns the received value if the transaction has been successfully completed.
 * Returns an empty value if the transaction ended without error.
 * An exception is returned if runInTransaction could not be completed.
 *
 * @InternalApi
 *
 * @param callback    Block to execute, which must return a value for callback.
 * @param emptyValue  Value that will be returned if the app transaction is executed correctly,
 *   but does not return an object.
 * @param [T] Type of callback results.
 *
 * @return Value for callback to RxJava. A [DatabaseException] is emitted through onError
 *  if the transaction result has ERROR behavior.
 */
@JvmOverloads
internal fun <T : Any> RoomDatabase.runInTransactionEx(
    callback: () -> TransactionResult<T>,
    emptyValue: T? = null
): Maybe<T> {
    // The block runs on every subscription, on the subscribing thread, so each subscriber reruns
    // the transaction.
    return Maybe.create { emitter ->
        val transactionResult: TransactionResult<T> = runInTransaction(Callable(callback)) ?: TransactionResult(emptyValue, ResultBehavior.SUCCESS)

        // A null result from runInTransaction counts as SUCCESS carrying emptyValue.
        when (transactionResult.behavior) {
            ResultBehavior.SUCCESS -> {
                transactionResult.value?.let {
                    emitter.onSuccess(it)
                }

                // Maybe ignores this after onSuccess, so it only takes effect when the value is
                // null.
                emitter.onComplete()
            }
            ResultBehavior.ERROR -> {
                emitter.onError(DatabaseException("runInTransaction error!", transactionResult.cause))
            }
            else -> emitter.onComplete()
        }
    }
}
