/*
 * Checks CameraIdentifier and StateError as value types. A CameraIdentifier refuses an empty id
 * list and is equal by ordered ids and compat id. With a null compat id its hash is the list hash
 * times 31. internalId2 gives the id only when there is exactly one. StateError is equal by code
 * and cause and never equals another AbstractStateError.
 */
package app.dispatch

import camera.CompatId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CameraIdentifierTest {
    @Test
    fun emptyIdListIsRefusedAndEqualityFollowsIdsAndCompatId() {
        assertEquals("Camera ID set cannot be empty.",
            assertThrows(IllegalArgumentException::class.java) { CameraIdentifier(arrayListOf<String>(), null) }.message)

        val compat = CompatId()
        val a = CameraIdentifier(arrayListOf("0", "1"), compat)
        assertEquals(a, CameraIdentifier(arrayListOf("0", "1"), compat))
        assertEquals(a.hashCode(), CameraIdentifier(arrayListOf("0", "1"), compat).hashCode())
        // Order matters: ["1", "0"] is a different identifier.
        assertNotEquals(a, CameraIdentifier(arrayListOf("1", "0"), compat))
        assertNotEquals(a, CameraIdentifier(arrayListOf("0", "1"), CompatId()))
        assertNotEquals(a, CameraIdentifier(arrayListOf("0", "1"), null))
        // With no compat id the hash is the list's hash times 31.
        assertEquals(arrayListOf("0", "1").hashCode() * 31, CameraIdentifier(arrayListOf("0", "1"), null).hashCode())

        assertEquals("CameraIdentifier{cameraIds=0,1}", CameraIdentifier(arrayListOf("0", "1"), null).toString())
        assertEquals("CameraIdentifier{cameraIds=0,1, compatId=$compat}", a.toString())

        assertEquals("0", CameraIdentifier(arrayListOf("0"), null).internalId2)
        // Two ids are not allowed here, so the read throws.
        assertThrows(IllegalStateException::class.java) { a.internalId2 }
    }

    @Test
    fun stateErrorsAreEqualByCodeAndCause() {
        val cause = RuntimeException("x")
        assertEquals(StateError(3, cause), StateError(3, cause))
        assertEquals(StateError(3, cause).hashCode(), StateError(3, cause).hashCode())
        assertEquals(StateError(3, null), StateError(3, null))
        assertNotEquals(StateError(3, null), StateError(4, null))
        assertNotEquals(StateError(3, cause), StateError(3, null))
        assertNotEquals(StateError(3, null), StateError(3, cause))
        // Another subclass of the same base is never equal, even with the same default fields.
        assertFalse(StateError(3, null).equals(object : AbstractStateError() {}))
        assertTrue(StateError(3, null).toString() == "StateError{code=3, cause=null}")
    }
}
