package eu.dortador.courier.utils

/**
 * Rates a new password: 0 weak, 1 medium, 2 strong.
 */
object PasswordStrength {

    private const val MIN_LENGTH = 6
    private const val STRONG_LENGTH = 8

    /**
     * Under six characters, or of one kind only (lower case, upper case, digits, others), is weak;
     * strong needs eight characters of three kinds or more.
     */
    fun calculateStrength(password: String): Int {
        val kinds = listOf<(Char) -> Boolean>(
            Char::isLowerCase, Char::isUpperCase, Char::isDigit, { c: Char -> !c.isLetterOrDigit() }
        ).count { kind -> password.any(kind) }
        return when {
            password.length < MIN_LENGTH || kinds <= 1 -> 0
            password.length < STRONG_LENGTH || kinds == 2 -> 1
            else -> 2
        }
    }
}
