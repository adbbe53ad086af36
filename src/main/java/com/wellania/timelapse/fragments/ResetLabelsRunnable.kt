package com.wellania.timelapse.fragments

internal class ResetLabelsRunnable(private val fragment: CameraFragment) : Runnable {
    override fun run() {
        // Reset the manual controls and their labels to auto
        fragment.binding().manualCheckBox?.isChecked = false
        fragment.binding().wbText?.text = "WB: AUTO"
        fragment.binding().ssText?.text = "SS: AUTO"
        fragment.binding().isoText?.text = "ISO: AUTO"
    }
}
