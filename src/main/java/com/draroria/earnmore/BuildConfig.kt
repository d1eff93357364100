/*
 * Holds the build's flavour and account type as compile-time constants.
 */
package com.draroria.earnmore

/** The build's fields that the code reads: this build is the zdd7 flavour. */
object BuildConfig {
    const val FLAVOR = "zdd7"
    const val accountType = 1
}
