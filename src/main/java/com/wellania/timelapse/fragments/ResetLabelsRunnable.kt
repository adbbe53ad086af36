package com.wellania.timelapse.fragments

internal class ResetLabelsRunnable(private val fragment: CameraFragment) : Runnable {
    override fun run() {
        // Reset the manual controls and their labels to auto
        fragment.getBinding().lockCheckBox?.isChecked = false
        fragment.getBinding().whiteBalanceText?.text = "WB: AUTO"
        fragment.getBinding().shutterSpeedText?.text = "SS: AUTO"
        fragment.getBinding().isoText?.text = "ISO: AUTO"
    }
}
