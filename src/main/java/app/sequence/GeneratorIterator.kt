package app.sequence

import kotlin.random.Random

class GeneratorIterator<T : Any>(val generator: FunctionSequence<*>) : Iterator<T> {
    // -2: not started, -1: value handed out, 0: exhausted, 1: value ready
    var state = -2
    var nextValue: Any? = null

    fun computeNext() {
        // nextInt(2147418112) + 65536 gives values from 65536 up to 2147483647, so the sum never
        // overflows Int.
        nextValue = if (state == -2) {
            // the first value is a random int of at least 65536
            Random.Default.nextInt(2147418112) + 65536
        } else {
            val next = generator.step as (Any) -> Any?
            // Never null here, because computeNext only runs again after a non-null value was
            // handed out.
            next.invoke(nextValue!!)
        }
        // A null result from the step ends the sequence for good.
        state = if (nextValue == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (state < 0) computeNext()
        return state == 1
    }

    override fun next(): T {
        if (state < 0) computeNext()
        if (state == 0) throw NoSuchElementException()
        @Suppress("UNCHECKED_CAST")
        val result = nextValue as T
        // Marks the value as consumed, so the next call computes its successor.
        state = -1
        return result
    }
}
