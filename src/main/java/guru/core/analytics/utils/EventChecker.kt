package guru.core.analytics.utils

object EventChecker {
    fun isAlphabet(c: Char): Boolean = c in 'a'..'z' || c in 'A'..'Z'

    /**
     * True when [name] holds anything but ASCII letters, digits and '_'.
     */
    fun containsNonAlphaNumeric(name: String): Boolean =
        name.any { !isAlphabet(it) && it !in '0'..'9' && it != '_' }
}
