/*
 * Runs a back-camera capture screen that crops each photo to an on-screen mask frame and writes
 * the crop to a path given by the caller. Intent extras set the mask size, its background image
 * and the output file before the views are built. The camera is bound to a separate lifecycle
 * owner. The activity drives that owner from its own callbacks and also stops it while a captured
 * photo is on show. A capture is decoded, turned upright, cropped to the mask's region of the
 * preview and counter-rotated for the device orientation from the orientation listener. It is then
 * shown for review and saved only on confirm, after which the result code is set and the screen
 * closes.
 */
package com.wellebex.imageacquisition.mutilimagechoose.activity

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.wellebex.gmubase.utils.GmuUtils
import com.wellebex.gmubase.utils.LogUtils
import com.wellebex.gmubase.utils.ToastUtils
import com.wellebex.gmubase.utils.permission.PermissionCallback
import com.wellebex.gmubase.utils.permission.PermissionUtils
import com.wellebex.imageacquisition.R
import com.wellebex.imageacquisition.mutilimagechoose.customcamerax.CustomCameraMaskView
import com.wellebex.imageacquisition.utils.ImageUtils
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

/**
 *Description 自定义相机，通过传递参数设置遮罩的大小以及遮罩背景，实现拍照获取到想要的图片。
 *  遮罩由 {@link CustomCameraMaskView} 绘制，背景图取自 gmu/gmu_icon 目录下的图片。
 */
class CustomCameraXActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "CustomCameraXActivity"
    }

    /** CameraX的生命周期 CameraX需要一个自己生命周期的所有者 该类继承这个接口 并实现了生命周期*/
    private val customLifeCycleOwner = CustomLifecycleOwner()

    /**
     * Set only when binding in startCamera succeeds; while it stays null the torch calls do
     * nothing.
     */
    private var camera: Camera? = null
    /**
     * Assigned in startCamera before binding is tried; takePhoto returns early while it is still
     * null, for example before camera permission is granted.
     */
    private var imageCapture: ImageCapture? = null

    /** 拍摄预览显示的位图 */
    private var previewBitmap: Bitmap? = null

    /** 控件 */
    private lateinit var closeIv: ImageView
    private lateinit var takePhotoIv: ImageView
    private lateinit var cancelPreviewIv: ImageView
    private lateinit var confirmPreviewIv: ImageView
    private lateinit var lightIv: ImageView
    private lateinit var maskView: CustomCameraMaskView
    private lateinit var previewViewHolder: PreviewView
    private lateinit var previewCaptureIv: ImageView
    private lateinit var takePhotoGroup: Group
    private lateinit var previewGroup: Group

    /** 闪光灯 */
    private var lightOn = false

    /** 宽比例 */
    private var swRatio = 0.8
    /** 遮罩宽高比 */
    private var aspectRatio = 1.0

    /**
     * Used as the file name of a PNG under gmu/gmu_icon; if no drawable comes back, initView sets
     * no mask background.
     */
    private var maskBgGmuIconName = ""

    /**
     * The caller gets only a result code back and no data, so it must read the photo from this
     * same path.
     */
    private var outputPath = ""

    /** 监听设备方向变化，更新当前设备的旋转方向 */
    private val orientationEventListener by lazy {
        // Built on first use, which is the enable call in onStart.
        object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == ORIENTATION_UNKNOWN) return
                // Maps the sensor's clockwise degrees onto a Surface rotation, e.g. 100 falls in
                // 45..134 and becomes ROTATION_270; readings below 45 or from 315 up count as
                // upright.
                currentDeviceRotation = when (orientation) {
                    in 45 until 135 -> Surface.ROTATION_270
                    in 135 until 225 -> Surface.ROTATION_180
                    in 225 until 315 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }
            }
        }
    }

    /** 当前设备旋转方向（Surface.ROTATION_*） */
    var currentDeviceRotation = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hlig_custom_camerax_activity)
        // Intent data must be read first because initView passes swRatio, aspectRatio and the icon
        // name to the mask view; initView must run before initEvent because the listeners are set
        // on lateinit views.
        initIntentData()
        initView()
        initEvent()
        // Without permission the camera starts only from the grant callback; on denial the screen
        // stays open with no preview and shows only a toast.
        if (hasCameraPermission()) {
            startCamera()
        } else {
            PermissionUtils.requestPermission(this, Manifest.permission.CAMERA,
                object : PermissionCallback() {
                    override fun onAllPermissionResult(grant: Boolean) {
                        if (grant) {
                            startCamera()
                        } else {
                            ToastUtils.showToast("请授予相机权限")
                        }
                    }
                })
        }
    }


    /**
     * 宽比例字段 swRation，宽高比字段 aspectRatio
     * gmu名称字段 bgPath
     * 输出路径字段 outpath
     */
    private fun initIntentData() {
        intent?.let {
            // Missing extras fall back to the field defaults of 0.8 and 1.0, and missing strings
            // fall back to empty.
            swRatio = it.getDoubleExtra("swRation", 0.8)
            aspectRatio = it.getDoubleExtra("aspectRatio", 1.0)
            maskBgGmuIconName = it.getStringExtra("bgPath") ?: ""
            outputPath = it.getStringExtra("outpath") ?: ""
            LogUtils.d(TAG,
                "initIntentData swRation:$swRatio aspectRatio:$aspectRatio maskBgGmuIconName:$maskBgGmuIconName outputPath:$outputPath")
        }
    }

    /**
     * 初始化View，关闭，拍照，闪光灯，遮罩，预览确认，取消，预览图，预览视图holder
     * maskView设置比例以及背景
     */
    private fun initView() {
        closeIv = findViewById(R.id.custom_camera_close_iv)
        takePhotoIv = findViewById(R.id.custom_camera_take_photo_iv)
        lightIv = findViewById(R.id.custom_camera_light_iv)
        maskView = findViewById(R.id.custom_camera_mask_view)
        // The mask view sizes its frame from these two ratios; cropBitmap later reads the
        // resulting rectangle back through getMaskRect.
        maskView.setCameraSWRatio(swRatio)
        maskView.setCameraAspectRatio(aspectRatio)

        val gmuIcon = GmuUtils.getDrawable(this, "gmu/gmu_icon/$maskBgGmuIconName.png")
        gmuIcon?.let {
            maskView.setMaskDrawable(it)
        }

        cancelPreviewIv = findViewById(R.id.custom_camera_cancel_preview_iv)
        confirmPreviewIv = findViewById(R.id.custom_camera_confirm_preview_iv)
        previewCaptureIv = findViewById(R.id.custom_camera_preview_capture_iv)
        previewViewHolder = findViewById(R.id.custom_camera_preview_view)
        takePhotoGroup = findViewById(R.id.custom_camera_take_photo_group)
        previewGroup = findViewById(R.id.custom_camera_preview_group)
    }

    /**
     * 关闭 -> 关闭整个页面
     * 拍照 -> 拍照
     * 闪光灯点击 -> 切换闪光灯
     * 取消 -> 切换回原来的拍照状态
     * 确认 -> 保存图片，并返回结果到调用页面。
     */
    private fun initEvent() {
        closeIv.setOnClickListener {
            finish()
        }

        takePhotoIv.setOnClickListener {
            takePhoto()
        }

        // lightOn records the user's choice rather than the torch state, which lets
        // switchToTakePhotoState turn the torch back on after a review.
        lightIv.setOnClickListener {
            if (lightOn) {
                turnLightOff()
                lightOn = false
            } else {
                turnLightOn()
                lightOn = true
            }
        }

        cancelPreviewIv.setOnClickListener {
            switchToTakePhotoState()
        }

        confirmPreviewIv.setOnClickListener {
            saveBitmapToOutputPathAndPostResult()
        }
    }

    /**
     * 开闪光灯
     */
    private fun turnLightOn() {
        lightIv.setImageResource(R.drawable.hlig_ctcamera_light_on)
        camera?.apply {
            // Has no effect until startCamera has bound the camera.
            cameraControl?.enableTorch(true)
        }
    }

    /**
     * 关闭闪光灯
     */
    private fun turnLightOff() {
        lightIv.setImageResource(R.drawable.hlig_ctcamera_light_off)
        camera?.apply {
            cameraControl?.enableTorch(false)
        }
    }

    /**
     *  保存预览位图到指定位置，并返回结果.
     */
    private fun saveBitmapToOutputPathAndPostResult() {
        try {
            // The parent folders and the file are created first; any exception along the way,
            // including one from the 1080p recompression, gives RESULT_CANCELED instead of
            // RESULT_OK.
            File(outputPath).let { file ->
                if (!file.parentFile.exists()) file.parentFile.mkdirs()
                if (!file.exists()) file.createNewFile()
                previewBitmap?.let { bitmap ->
                    FileOutputStream(file).use {
                        // Written as JPEG at quality 100 and then passed by path to
                        // ImageUtils.compressImageTo1080p, which works on the saved file rather
                        // than on the bitmap.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                    }
                }
                ImageUtils.compressImageTo1080p(outputPath)
                setResult(Activity.RESULT_OK)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "保存预览图片出错", e)
            setResult(Activity.RESULT_CANCELED)
        }
        // The screen closes whether or not saving succeeded.
        finish()
    }


    override fun onStart() {
        super.onStart()
        // The camera owner follows the activity through start, resume, pause and stop, so the
        // camera halts when the screen is hidden; the orientation listener runs only while the
        // activity is started.
        orientationEventListener.enable()
        customLifeCycleOwner.start()
    }

    override fun onResume() {
        super.onResume()
        customLifeCycleOwner.resume()
    }

    override fun onPause() {
        super.onPause()
        customLifeCycleOwner.pause()
    }

    override fun onStop() {
        super.onStop()
        orientationEventListener.disable()
        customLifeCycleOwner.stop()
    }

    /**
     * 开启相机
     * 异步获取cameraProvider后绑定预览与拍照用例
     */
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The provider arrives asynchronously; the listener runs on the main executor, so the
        // views and fields it touches are used on the UI thread.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder().build().apply {
                setSurfaceProvider(previewViewHolder.surfaceProvider)
            }

            // The flash for the still capture stays off; light comes only from the torch that
            // lightIv toggles.
            ImageCapture.Builder()
                .setFlashMode(ImageCapture.FLASH_MODE_OFF)
                .build()
                .apply {
                    imageCapture = this
                }

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // Earlier bindings are cleared, then preview and capture are bound together to the
                // custom owner, whose state decides when the back camera runs.
                cameraProvider.unbindAll()
                camera = cameraProvider.bindToLifecycle(customLifeCycleOwner,
                    cameraSelector,
                    preview,
                    imageCapture)
            } catch (exc: Exception) {
                LogUtils.e(TAG, "Use case binding failed", exc)
            }

        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * 拍照
     */
    private fun takePhoto() {
        val imageCaptureCache = imageCapture ?: return
        imageCaptureCache.takePicture(ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    // use closes the ImageProxy when the callback ends, which frees it for the
                    // next capture.
                    image.use {
                        // The first plane's bytes are decoded by BitmapFactory as an encoded
                        // image; the sensor rotation from imageInfo and the orientation sampled at
                        // this moment both go to cropBitmap.
                        image.planes.firstOrNull()?.buffer?.let {
                            val array = ByteArray(it.remaining())
                            it.get(array)
                            BitmapFactory.decodeByteArray(array, 0, array.size).let { bitmap ->
                                previewBitmap = cropBitmap(bitmap,
                                    image.imageInfo.rotationDegrees,
                                    currentDeviceRotation)
                                previewCaptureIv.setImageBitmap(previewBitmap)
                                switchToPreviewCaptureResultState()
                            }
                        }
                    }
                }
            })
    }

    /**
     * 切换到预览拍摄结果的界面
     * customLifeCycleOwner停下来 并且如果灯是开着的，要关闭
     */
    private fun switchToPreviewCaptureResultState() {
        takePhotoGroup.visibility = View.INVISIBLE
        previewGroup.visibility = View.VISIBLE
        // Pausing and then stopping takes the owner down to CREATED, which stops the camera;
        // turnLightOff leaves lightOn set, so the torch can be restored on cancel.
        customLifeCycleOwner.pause()
        customLifeCycleOwner.stop()
        if (lightOn) {
            turnLightOff()
        }
    }

    /**
     * 切换到拍照的界面
     * customLifeCycleOwner开启 并且如果灯是开着的，要打开
     */
    private fun switchToTakePhotoState() {
        takePhotoGroup.visibility = View.VISIBLE
        previewGroup.visibility = View.INVISIBLE
        // Start comes before resume, taking the owner back up to RESUMED so the preview runs
        // again.
        customLifeCycleOwner.start()
        customLifeCycleOwner.resume()
        if (lightOn) {
            turnLightOn()
        }
    }

    /**
     * 裁剪位图，获取遮罩区域内位图
     *
     * 由于PreviewView默认居中显示，按照居中缩放计算出遮罩框在拍摄图片中对应的区域，
     * 将该部分截取出来。
     *
     * @param bitmap 拍摄图片
     * @param imageRotationDegrees 拍摄图片取景框内容的旋转方向。
     * @param deviceRotation 设备屏幕方向 0 1 2 3表示0, 90 ,180, 270度
     */
    private fun cropBitmap(bitmap: Bitmap,
                           imageRotationDegrees: Int,
                           deviceRotation: Int): Bitmap {
        // 1. 获取遮罩框在屏幕中的位置，size，原始图片数据
        maskView.getMaskRect().let { maskRect ->
            val previewViewWidth = previewViewHolder.width
            val previewViewHeight = previewViewHolder.height

            // 2. 修正旋转方向
            val matrix = Matrix().apply {
                // Rotating by the capture's rotationDegrees turns the sensor image upright, to
                // match what the PreviewView shows.
                setRotate(imageRotationDegrees.toFloat())
            }
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // With a zero rotation on an immutable capture, createBitmap hands back the source itself.
            if (rotatedBitmap !== bitmap) bitmap.recycle()

            // 3. 图片裁切
            val bitmapSizeScale = max(previewViewWidth.toFloat() / rotatedBitmap.width.toFloat(),
                previewViewHeight.toFloat() / rotatedBitmap.height.toFloat())
            val offsetX = (rotatedBitmap.width - previewViewWidth / bitmapSizeScale) / 2 + maskRect.left / bitmapSizeScale
            val offsetY = (rotatedBitmap.height - previewViewHeight / bitmapSizeScale) / 2 + maskRect.top / bitmapSizeScale
            val width = maskRect.width() / bitmapSizeScale
            val height = maskRect.height() / bitmapSizeScale
            val croppedBitmap = Bitmap.createBitmap(rotatedBitmap,
                offsetX.toInt(),
                offsetY.toInt(),
                width.toInt(),
                height.toInt())

            // 4. 适配当前屏幕角度
            var angle = 0
            // Any value other than the four Surface constants leaves angle at 0; ROTATION_90,
            // which the listener sets for readings of 225..314, rotates the crop by -90 degrees.
            when (deviceRotation) {
                Surface.ROTATION_0 -> {
                    angle = 0
                }
                Surface.ROTATION_90 -> {
                    angle = 90
                }
                Surface.ROTATION_180 -> {
                    angle = 180
                }
                Surface.ROTATION_270 -> {
                    angle = 270
                }
            }
            // An upright device needs no further rotation, so no extra copy is made.
            if (angle == 0) {
                return croppedBitmap
            }
            val realMatrix = Matrix()
            realMatrix.setRotate((-angle).toFloat())
            return Bitmap.createBitmap(
                croppedBitmap,
                0,
                0,
                croppedBitmap.width,
                croppedBitmap.height,
                realMatrix,
                true,
            ).also {
                // The intermediate crop is released once its rotated copy exists.
                croppedBitmap.recycle()
            }
        }
    }

    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Gives the camera a lifecycle of its own, so it can be stopped for photo review while the
     * activity stays resumed; the owner starts in CREATED and moves only through the calls below.
     */
    class CustomLifecycleOwner : LifecycleOwner {
        private val lifecycleRegistry = LifecycleRegistry(this)

        init {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        }

        fun start() {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }

        fun resume() {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        }

        fun pause() {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        }

        fun stop() {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }

        fun destroy() {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        }

        override fun getLifecycle(): Lifecycle {
            return lifecycleRegistry
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        orientationEventListener.disable()
        // Moving the owner to DESTROYED ends the lifecycle that the camera use cases were bound
        // to.
        customLifeCycleOwner.destroy()
    }
}
