/*
 * A camera, given by its id and the way its lens faces.
 */
package io.evbenor.core.models

data class DyteVideoDevice(val id: String, val type: Type) {
    enum class Type { FRONT, REAR }
}
