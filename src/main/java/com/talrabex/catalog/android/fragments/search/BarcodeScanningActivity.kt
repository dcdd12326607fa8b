package com.talrabex.catalog.android.fragments.search

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView

import androidx.core.app.ActivityCompat

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.extensions.isPermissionGranted

/**
 * Scans a barcode with the camera. The preview frames (NV21) are decoded with ZXing; the first
 * hit is returned as RESULT_OK with its text under BARCODE. Back, or a refused camera permission,
 * returns RESULT_CANCELED.
 */
class BarcodeScanningActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    companion object {
        const val BARCODE = "barcode"
        private const val REQUEST_CAMERA = 1
        private const val TAG = "BarcodeScanning"
    }

    private val reader = MultiFormatReader()
    private var camera: Camera? = null
    private var surfaceHolder: SurfaceHolder? = null
    private var permissionRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barcode_scanning)
        findViewById<SurfaceView>(R.id.barcode_preview).holder.addCallback(this)
    }

    override fun onResume() {
        super.onResume()
        if (isPermissionGranted(Manifest.permission.CAMERA)) {
            startCamera()
        } else if (!permissionRequested) {
            permissionRequested = true
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
    }

    override fun onPause() {
        super.onPause()
        stopCamera()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera()
            } else {
                setResult(RESULT_CANCELED)
                finish()
            }
        }
    }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }

    private fun startCamera() {
        if (camera != null) return
        try {
            val opened = Camera.open() ?: throw Exception("No back-facing camera")
            camera = opened
            // Portrait screen over a sensor mounted in landscape, as on most phones.
            opened.setDisplayOrientation(90)
            surfaceHolder?.let { opened.setPreviewDisplay(it) }
            opened.setPreviewCallback(this)
            opened.startPreview()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start camera", e)
            stopCamera()
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    private fun stopCamera() {
        camera?.let {
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceHolder = holder
        // A preview started before the surface existed gets it now.
        try {
            camera?.setPreviewDisplay(holder)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to show camera preview", e)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        surfaceHolder = holder
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceHolder = null
    }

    override fun onPreviewFrame(data: ByteArray?, previewCamera: Camera?) {
        val frameCamera = previewCamera ?: camera ?: return
        if (data == null || isFinishing) return
        val size = frameCamera.parameters.previewSize
        // The frame comes in the sensor's landscape orientation; a code held upright in portrait
        // is found in the frame turned by 90 degrees.
        val text = decode(data, size.width, size.height)
            ?: decode(rotate(data, size.width, size.height), size.height, size.width)
        text?.let {
            setResult(RESULT_OK, Intent().putExtra(BARCODE, it))
            stopCamera()
            finish()
        }
    }

    /**
     * Decodes the luminance (Y) plane that starts an NV21 frame; null when no code is found.
     */
    private fun decode(data: ByteArray, width: Int, height: Int): String? {
        return try {
            val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            null
        } catch (e: Exception) {
            // e.g. a frame smaller than the preview size
            Log.d(TAG, "Failed to decode frame", e)
            null
        } finally {
            reader.reset()
        }
    }

    /**
     * Turns the Y plane of a width x height frame clockwise by 90 degrees.
     */
    private fun rotate(data: ByteArray, width: Int, height: Int): ByteArray {
        val rotated = ByteArray(width * height)
        if (data.size < width * height) return rotated
        for (y in 0 until height) {
            for (x in 0 until width) {
                rotated[x * height + height - y - 1] = data[x + y * width]
            }
        }
        return rotated
    }
}
