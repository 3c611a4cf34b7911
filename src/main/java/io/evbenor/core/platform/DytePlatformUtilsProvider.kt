/*
 * Builds the three Android utility objects once per provider. The video utils receive the provider
 * itself and are declared last, so the other two are already set.
 */
package io.evbenor.core.platform

import android.app.Activity
import io.evbenor.core.controllers.IControllerContainer

internal class DytePlatformUtilsProvider(activity: Activity, override val controllerContainer: IControllerContainer) :
    IDytePlatformUtilsProvider {
    override val platformUtils = DyteAndroidPlatformUtils(activity)
    override val mediaUtils = DyteAndroidMediaUtils(activity)
    override val videoUtils = DyteAndroidVideoUtils(this)
}
