package fr.garvolin.app.routing

/**
 * One branch of an if / else-if / else chain of rules; each branch carries a factor,
 * and the conditional branches a condition string.
 */
sealed interface Rule {
    /**
     * Shared by all branches, so the factor can be read without matching on the branch type.
     */
    val factor: Double
    data class If(val condition: String, override val factor: Double) : Rule
    data class ElseIf(val condition: String, override val factor: Double) : Rule
    data class Else(override val factor: Double) : Rule
}
