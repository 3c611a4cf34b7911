package defaults

/**
 * Build-time constants of the SDK.
 */
internal object BuildKonfig {
    /**
     * Fixed at build time, so reading it needs no runtime setup.
     */
    val sdkVersion: String = "1.18.0"
}
