/*
 * One place to reach the platform, media and video utilities and the controllers.
 */
package io.evbenor.core.platform

import io.evbenor.core.controllers.IControllerContainer

interface IDytePlatformUtilsProvider {
    val platformUtils: IDytePlatformUtils
    val mediaUtils: IDyteMediaUtils
    val videoUtils: IDyteVideoUtils
    val controllerContainer: IControllerContainer
}
