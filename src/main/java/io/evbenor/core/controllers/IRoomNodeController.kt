/*
 * The room lifecycle, driven in order: init at setup, joinRoom, which suspends, then leaveRoom.
 */
package io.evbenor.core.controllers

internal interface IRoomNodeController {
    fun init()
    suspend fun joinRoom()
    fun leaveRoom()
}
