// Stand-in for kotlin-stdlib's TransformingSequence iterator (internal to the library): each
// element of the source sequence, transformed.
package app.sequence

class SequenceIterator<R>(sequence: TransformSequence<*, R>) : Iterator<R> {
    private val source = sequence.source.iterator()

    @Suppress("UNCHECKED_CAST")
    private val transform = sequence.transform as (Any?) -> R

    constructor(sequence: TransformSequence<*, R>, @Suppress("UNUSED_PARAMETER") marker: Byte) : this(sequence)

    override fun hasNext(): Boolean = source.hasNext()

    override fun next(): R = transform(source.next())
}
