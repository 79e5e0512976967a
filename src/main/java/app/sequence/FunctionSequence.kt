/*
 * Sequence built either from a seed function with a one-argument step or from character input with
 * a two-argument step; the constructor used fixes mode, which picks the iterator.
 */
package app.sequence

import text.InputRangeIterator

class FunctionSequence<T : Any> : Sequence<T> {
    val mode: Int
    val seed: Any
    val step: Function<*>

    constructor(seed: () -> Any?, step: (Any) -> Any?) {
        this.mode = 0
        this.seed = seed
        this.step = step
    }

    constructor(input: CharSequence, step: (Any, Any) -> Any?) {
        this.mode = 1
        this.seed = input
        this.step = step
    }

    override fun iterator(): Iterator<T> = when (mode) {
        0 -> GeneratorIterator(this)
        else -> InputRangeIterator(this)
    }
}
