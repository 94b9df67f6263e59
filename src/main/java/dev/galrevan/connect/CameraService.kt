/*
 * Streams the phone's camera to the PC as a webcam: 640×480 JPEG frames from the front camera
 * (or the first one), one binary packet each, dropped while the socket is busy.
 */
package dev.galrevan.connect

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import org.json.JSONObject

class CameraService : FluxService("camera",
    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, "Caméra reliée au PC") {
    companion object {
        private const val LARGEUR = 640
        private const val HAUTEUR = 480
    }

    private var fil: HandlerThread? = null
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var lecteur: ImageReader? = null

    override fun infos(): JSONObject = super.infos()
        .put("format", "jpeg").put("largeur", LARGEUR).put("hauteur", HAUTEUR)

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    override fun demarrer(intent: Intent): Boolean {
        if (!Telephone.ok(this, Manifest.permission.CAMERA)) return false
        val gestion = getSystemService(CameraManager::class.java)
        val ids = runCatching { gestion.cameraIdList.toList() }.getOrDefault(emptyList())
        val id = ids.firstOrNull {
            gestion.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_FRONT
        } ?: ids.firstOrNull() ?: return false
        val f = HandlerThread("camera").apply { start() }
        fil = f
        val h = Handler(f.looper)
        val images = ImageReader.newInstance(LARGEUR, HAUTEUR, ImageFormat.JPEG, 2)
        lecteur = images
        images.setOnImageAvailableListener({ r ->
            r.acquireLatestImage()?.use { img ->
                val tampon = img.planes[0].buffer
                val octets = ByteArray(tampon.remaining())
                tampon.get(octets)
                if (socket?.libre(2_000_000L) == true) socket?.envoyer(octets, octets.size)
            }
        }, h)
        return runCatching {
            gestion.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(c: CameraDevice) {
                    camera = c
                    c.createCaptureSession(listOf(images.surface),
                        object : CameraCaptureSession.StateCallback() {
                            override fun onConfigured(s: CameraCaptureSession) {
                                session = s
                                s.setRepeatingRequest(c.createCaptureRequest(
                                    CameraDevice.TEMPLATE_PREVIEW).apply {
                                    addTarget(images.surface)
                                }.build(), null, h)
                            }

                            override fun onConfigureFailed(s: CameraCaptureSession) = stopSelf()
                        }, h)
                }

                override fun onDisconnected(c: CameraDevice) { c.close(); stopSelf() }
                override fun onError(c: CameraDevice, erreur: Int) { c.close(); stopSelf() }
            }, h)
        }.isSuccess
    }

    override fun liberer() {
        runCatching { session?.close() }
        camera?.close()
        lecteur?.close()
        fil?.quitSafely()
    }
}
