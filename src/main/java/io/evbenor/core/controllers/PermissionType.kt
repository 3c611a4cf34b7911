/*
 * The two runtime permissions PermissionController can check.
 */
package io.evbenor.core.controllers

enum class PermissionType { CAMERA, MICROPHONE }
