/*
 * Sets the fragment's white-balance label to show the lock.
 */
package com.wellania.timelapse.fragments

internal class UpdateWhiteBalanceLock (private val fragment: CameraFragment) {
    operator fun invoke() {
        fragment.getBinding().apply {
            whiteBalanceText?.text = "WB: Lock"
        }
    }
}
