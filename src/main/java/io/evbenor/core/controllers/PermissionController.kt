/*
 * Maps a PermissionType to its Android permission and checks it against the Activity held by the
 * platform utilities. It only checks, and never asks for a permission.
 */
package io.evbenor.core.controllers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

/**
 * Android's runtime permission check, on the app's Activity.
 */
class PermissionController internal constructor(private val controllerContainer: IControllerContainer) {
    fun isPermissionGrated(type: PermissionType): Boolean {
        val permission = when (type) {
            PermissionType.CAMERA -> Manifest.permission.CAMERA
            PermissionType.MICROPHONE -> Manifest.permission.RECORD_AUDIO
        }
        // Throws ClassCastException if getActivity returns something that is not a Context.
        val activity = controllerContainer.platformUtilsProvider.platformUtils.getActivity() as Context
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }
}
