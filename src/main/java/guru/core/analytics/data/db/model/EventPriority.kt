/*
 * Annotation for priority values, with four levels from 0 to 15; EventDao loads lower values
 * first.
 */
package guru.core.analytics.data.db.model

/**
 * 优先级越小值越大。
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FIELD,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.LOCAL_VARIABLE
)
@Retention(AnnotationRetention.BINARY)
annotation class EventPriority {
    companion object {
        const val EMERGENCE = 0
        const val HIGH = 5
        const val DEFAULT = 10
        const val LOW = 15
    }
}
