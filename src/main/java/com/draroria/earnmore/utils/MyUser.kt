/*
 * Keeps the session's ad configuration. adConfig stays null until something sets it, so readers
 * reach scene values through safe calls.
 */
package com.draroria.earnmore.utils

/** The session's loaded configuration. */
object MyUser {
    var adConfig: AdConfig? = null

    data class AdConfig(val scene: Scene?)

    /** The ad scene of each place that shows an ad. */
    data class Scene(val sign: String?, val jackpot: String?, val soonjackpot: String?, val stay: String?, val withdraw: String?)
}
