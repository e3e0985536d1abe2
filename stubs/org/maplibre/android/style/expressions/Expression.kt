// Stand-in for MapLibre Android's style expressions (org.maplibre.android.style.expressions). The real
// expressions are evaluated by MapLibre's native engine, a renderer built for Android that cannot run
// under Robolectric; these only keep their operator and arguments.
package org.maplibre.android.style.expressions

/**
 * Nothing here is evaluated or type-checked; color keeps the packed int, which MapLibre splits
 * into rgba channels.
 */
class Expression(val operator: String, vararg val arguments: Any?) {
    class Stop(val input: Any, val output: Any)

    companion object {
        @JvmStatic fun get(key: String) = Expression("get", key)
        @JvmStatic fun literal(value: Any) = Expression("literal", value)
        @JvmStatic fun color(color: Int) = Expression("rgba", color)
        @JvmStatic fun `in`(needle: Expression, haystack: Expression) = Expression("in", needle, haystack)
        @JvmStatic fun stop(input: Any, output: Any) = Stop(input, output)
        @JvmStatic fun match(input: Expression, defaultOutput: Expression, vararg stops: Stop) =
            Expression("match", input, *stops.flatMap { listOf(it.input, it.output) }.toTypedArray(), defaultOutput)
    }
}
