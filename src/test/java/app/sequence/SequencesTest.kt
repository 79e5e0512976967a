/*
 * Checks the two sequence classes. FunctionSequence starts from a seed function and feeds each
 * value to the step until the step returns null, and TransformSequence maps each element of a
 * source sequence.
 */
package app.sequence

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SequencesTest {
    @Test
    fun generatorSequenceYieldsUntilTheStepGivesNull() {
        var steps = 0
        // The seed function returns null, yet the first value is at least 65536, so the sequence
        // supplies its own start in that case. The step adds 1 twice and returns null on its third
        // call, leaving steps at 3.
        val values = FunctionSequence<Int>({ null }, { v -> if (steps++ < 2) (v as Int) + 1 else null }).iterator()

        val first = values.next()
        assertTrue(first >= 65536)
        assertEquals(listOf(first + 1, first + 2), listOf(values.next(), values.next()))
        assertFalse(values.hasNext())
        assertEquals(3, steps)
    }

    @Test
    fun transformSequenceMapsEachElement() {
        assertEquals(listOf(10, 20, 30), TransformSequence(sequenceOf(1, 2, 3), { it * 10 }, 0).toList())
        // When the transform returns a list and no third argument is given, the list's items come
        // out one by one.
        assertEquals(listOf(1, 1, 2, 2), TransformSequence(sequenceOf(1, 2), { listOf(it, it) }).toList<Any?>())
    }
}
