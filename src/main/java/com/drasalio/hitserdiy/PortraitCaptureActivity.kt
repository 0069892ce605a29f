package com.drasalio.hitserdiy

import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.camera.CameraSettings

/**
 * Scanner activity with camera tuning for close-range QR scanning:
 *
 * - continuous autofocus
 * - metering and exposure enabled
 * - camera "barcode scene mode"
 * - a narrower preview margin so a larger part of the frame is decoded
 */
class PortraitCaptureActivity : CaptureActivity() {

    override fun initializeContent(): DecoratedBarcodeView {
        val view = super.initializeContent()

        // A fresh CameraSettings replaces the view's existing settings, so any option not set here
        // falls back to CameraSettings defaults.
        val settings = CameraSettings().apply {
            focusMode = CameraSettings.FocusMode.CONTINUOUS
            isAutoFocusEnabled = true
            isContinuousFocusEnabled = true
            isMeteringEnabled = true
            isExposureEnabled = true
            isBarcodeSceneModeEnabled = true // hint the camera to prioritise close barcode detail
        }
        // Assigned as one object after every field is set, so the view never receives a
        // half-configured settings instance.
        view.cameraSettings = settings
        // Widen the decode area by shrinking the margin around it.
        view.barcodeView.setMarginFraction(0.12)
        return view
    }
}
