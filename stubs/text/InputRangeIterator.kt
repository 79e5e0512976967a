// Stand-in for kotlin-stdlib's DelimitedRangesSequence iterator (internal to the library): the
// ranges of the input between the delimiters that the step function finds, as (start, length).
package text

import app.sequence.FunctionSequence

class InputRangeIterator<T>(sequence: FunctionSequence<*>) : Iterator<T> {
    private val input = sequence.seed as CharSequence

    @Suppress("UNCHECKED_CAST")
    private val getNextMatch = sequence.step as (Any, Any) -> Any?
    private var currentStartIndex = 0
    /**
     * Starts at index 0 and counts no split limit, whereas kotlin-stdlib's iterator starts from
     * the sequence's start index and stops splitting at its limit.
     */
    private var nextSearchIndex = 0
    private var nextItem: IntRange? = null
    private var done = false

    private fun calcNext() {
        if (done || nextItem != null) return
        if (nextSearchIndex > input.length) {
            nextItem = currentStartIndex..input.lastIndex
            done = true
            return
        }
        val match = getNextMatch(input, nextSearchIndex) as Pair<*, *>?
        if (match == null) {
            nextItem = currentStartIndex..input.lastIndex
            done = true
        } else {
            val index = match.first as Int
            val length = match.second as Int
            nextItem = currentStartIndex until index
            currentStartIndex = index + length
            nextSearchIndex = currentStartIndex + if (length == 0) 1 else 0
        }
    }

    override fun hasNext(): Boolean {
        calcNext()
        return nextItem != null
    }

    @Suppress("UNCHECKED_CAST")
    override fun next(): T {
        calcNext()
        val item = nextItem ?: throw NoSuchElementException()
        nextItem = null
        return item as T
    }
}
