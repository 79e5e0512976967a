/*
 * Wraps a non-empty list of camera ids and an optional CompatId as a value object. Equality and
 * hashing depend on both the list contents and the CompatId, and toString joins the ids with
 * commas.
 */
package app.dispatch

import camera.CompatId
import com.google.android.gms.internal.mlkit_vision_face_bundled.o4_2

class CameraIdentifier(val cameraIds : ArrayList<*>, val compatId : CompatId?) {

    init {
        // A non-empty id list is required at construction, so internalId2 has an element at index
        // 0 once its own size check passes.
        o4_2.b(!cameraIds.isEmpty(), "Camera ID set cannot be empty.")
    }

    val internalId2: String
        get() {
            o4_2.f(
                cameraIds.size == 1,
                "getInternalId() is only available for single-camera identifiers."
            )
            // The element is cast to String, so a list holding non-String ids fails here with
            // ClassCastException.
            return cameraIds.get(0) as String
        }

    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj !is CameraIdentifier) {
            return false
        }
        val nvar: CameraIdentifier = obj
        return cameraIds == nvar.cameraIds && compatId == nvar.compatId
    }

    override fun hashCode(): Int {
        // The hash is 31 times the list hash plus the CompatId hash, or plus 0 when CompatId is
        // null; for example, a list hash of 2 with a null CompatId gives 62.
        val hashCode: Int = cameraIds.hashCode() * 31
        val b: CompatId? = compatId
        return hashCode + (b?.hashCode() ?: 0)
    }

    override fun toString(): String {
        val split: String = cameraIds.joinToString(",")
        val stringBuilder: StringBuilder = StringBuilder()
        stringBuilder.append("CameraIdentifier{cameraIds=")
        stringBuilder.append(split)
        val b: CompatId? = compatId
        // The compatId part is left out when it is null, so ids 0 and 1 print as
        // CameraIdentifier{cameraIds=0,1}.
        stringBuilder.append(if (b == null) "" else ", compatId=$b")
        stringBuilder.append('}')
        return stringBuilder.toString()
    }
}
