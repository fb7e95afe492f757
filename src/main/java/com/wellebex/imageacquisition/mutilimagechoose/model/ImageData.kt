package com.wellebex.imageacquisition.mutilimagechoose.model

import android.net.Uri

/**
 * 媒体库中的一张图片
 */
data class ImageData(
    val imageId: Long,
    val uri: Uri,
    val path: String?,
    val name: String?,
    val folderName: String,
    val imageSize: Long,
    val orientation: Int
)
