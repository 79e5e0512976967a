// Stand-in for kotlin-stdlib's FlatteningSequence iterator (internal to the library): the items of
// each transformed element, in order.
package app.sequence

/**
 * Takes Iterable, Sequence or Iterator results itself; the stdlib class gets a separate iterator
 * function.
 */
class FlatteningIterator<R>(sequence: TransformSequence<*, R>) : Iterator<R> {
    private val source = sequence.source.iterator()

    @Suppress("UNCHECKED_CAST")
    private val transform = sequence.transform as (Any?) -> Any?
    private var items: Iterator<*> = emptyList<Any?>().iterator()

    override fun hasNext(): Boolean {
        while (!items.hasNext()) {
            if (!source.hasNext()) return false
            items = when (val element = transform(source.next())) {
                is Iterable<*> -> element.iterator()
                is Sequence<*> -> element.iterator()
                else -> element as Iterator<*>
            }
        }
        return true
    }

    @Suppress("UNCHECKED_CAST")
    override fun next(): R {
        if (!hasNext()) throw NoSuchElementException()
        return items.next() as R
    }
}
