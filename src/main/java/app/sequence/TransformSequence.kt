/*
 * Sequence pairing a source with a transform; mode picks the iterator, and the two-argument
 * constructor defaults to mode 2, which uses FlatteningIterator.
 */
package app.sequence

class TransformSequence<T, R>(
    val source: Sequence<T>,
    val transform: (T) -> R,
    val mode: Int,
) : Sequence<R> {

    constructor(source: Sequence<T>, transform: (T) -> R) : this(source, transform, 2)

    override fun iterator(): Iterator<R> = when (mode) {
        0 -> SequenceIterator(this)
        1 -> SequenceIterator(this, 0.toByte())
        else -> FlatteningIterator(this)
    }
}
