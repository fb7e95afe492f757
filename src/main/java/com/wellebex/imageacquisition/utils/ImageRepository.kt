/*
 * Keeps an in-memory cache of the device's external-storage images from MediaStore and hands them
 * to a UI callback one page at a time. queryImages registers a content observer once. It then
 * scans on a pool thread, newest first, and keeps only rows whose file exists, filling the shared
 * image list and the per-folder counts under a lock. As soon as pageSize images exist, it posts
 * the first page to the main thread. queryImagesByPage slices later pages from the same list,
 * optionally filtered by folder. queryState stops scans from overlapping, the observer's change
 * flag decides whether a finished cache is reused, and prepareClearCache schedules a delayed wipe
 * that the next queryImages cancels.
 */
package com.wellebex.imageacquisition.utils

import android.content.ContentUris
import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import com.wellebex.gmubase.manager.HSThreadPool
import com.wellebex.gmubase.utils.LogUtils
import com.wellebex.imageacquisition.mutilimagechoose.model.ImageData
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

object ImageRepository {
    const val TAG = "ImageGmu-ImageRepository"
    /**
     * Used both as the folder key for rows with no bucket name and as the pseudo-folder meaning
     * the whole list; after a scan, its count entry is overwritten with the total.
     */
    const val DEFAULT_FOLDER_NAME = "所有图片"
    /**
     * queryState moves from IDLE to QUERYING to QUERY_FINISHED, and returns to IDLE when the cache
     * is cleared by the timer, by a detected media change or by reloadAllImages.
     */
    const val QUERY_STATE_IDLE = 0
    const val QUERY_STATE_QUERYING = 1
    const val QUERY_STATE_QUERY_FINISHED = 2

    const val HANDLER_MESSAGE_CLEAR_CACHE = 0

    const val UPDATE_TYPE_REFRESH = 0
    const val UPDATE_TYPE_LOAD_MORE = 1

    interface ImageQueryCallback {
        /**
         * @param updateType 刷新 or 加载更多
         * @param imageList 图片列表
         */
        fun onImageQueryResult(updateType: Int, imageList: List<ImageData>)
    }

    interface ImageLoadFinishCallback {
        fun onLoadFinish()
    }

    /**
     * queryImages invokes this on the main thread, but queryImagesByPage invokes it synchronously
     * on whatever thread called it.
     */
    var imageQueryCallback: ImageQueryCallback? = null
    var imageLoadFinishCallback: ImageLoadFinishCallback? = null

    /**
     * Runs on the main looper: it posts scan results to the UI and receives the delayed
     * clear-cache message.
     */
    private val mainHandler =
        Handler(Looper.getMainLooper(), Handler.Callback { msg: Message ->
            if (msg.what == HANDLER_MESSAGE_CLEAR_CACHE) {
                LogUtils.d(TAG, "倒计时时间到，清空缓存。")
                // 清空缓存
                allImageList.clear()
                allFolderImageCountMap.clear()
                // Back to IDLE, so the next queryImages rescans even when the observer saw no
                // change.
                queryState = QUERY_STATE_IDLE
            }
            return@Callback true
        })

    private val threadPool = HSThreadPool.getInstance()
    var queryState = QUERY_STATE_IDLE

    /**
     * Guards adding an image together with bumping its folder count, so that page slicing and
     * folder lookups see both or neither.
     */
    private val lock = Object()

    // 原始数据
    private val allImageList = CopyOnWriteArrayList<ImageData>()
    var allFolderImageCountMap = mutableMapOf<String, Int>()
    /**
     * Set by the observer on any change below the images URI and cleared when a scan ends; starts
     * true.
     */
    private var mediaStoreChanged = true
    /**
     * Makes registration happen once per process, using the context from the first queryImages
     * call.
     */
    private var registerObserver = false

    private lateinit var imageObserver: ContentObserver

    var pageSize = 0

    init {
        // The observer only raises the flag; no rescan happens until the next queryImages call.
        imageObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                // 有变化
                mediaStoreChanged = true
                LogUtils.d(TAG, "onChange: 媒体库有变化")
            }
        }
        pageSize = 40
    }

    fun queryImages(context: Context) {
        if (!registerObserver) {
            registerObserver = true
            context.contentResolver
                .registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    true,
                    imageObserver
                )
        }
        // A pending ten-minute clear is cancelled here so that the cache is not wiped while it is
        // back in use.
        mainHandler.removeMessages(HANDLER_MESSAGE_CLEAR_CACHE)
        when (queryState) {
            QUERY_STATE_QUERYING -> {
                LogUtils.i(TAG, "queryImages: 正在查询中，返回")
                return
            }

            QUERY_STATE_QUERY_FINISHED -> {
                // Unchanged library: the whole cached list is delivered as one refresh and no scan
                // is started.
                if (!mediaStoreChanged) {
                    imageQueryCallback?.onImageQueryResult(UPDATE_TYPE_REFRESH, allImageList)
                    LogUtils.i(
                        TAG,
                        "queryImages: 上次媒体库版本和当前版本一致，且已经查询完毕状态，则直接返回 "
                    )
                    return
                }

                // The library changed, so the cache is dropped and control falls through to a
                // fresh scan.
                allImageList.clear()
                allFolderImageCountMap.clear()
                queryState = QUERY_STATE_IDLE
                LogUtils.i(TAG, "queryImages: 上次媒体库版本和当前版本不一致，重新查询 ")
            }

            else -> {
            }
        }

        // Set before submitting, so a second call during the scan returns at the QUERYING branch
        // instead of starting another scan.
        queryState = QUERY_STATE_QUERYING

        threadPool.submit {
            val resolver = context.contentResolver
            val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

            val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
            )

            // Newest first by DATE_ADDED, so the first page and each folder's first image are the
            // most recently added.
            val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"

            try {
                LogUtils.d(TAG, "queryImages: 开始查询")

                resolver.query(collection, projection, null, null, sortOrder)?.use { cursor ->
                    val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                    val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    val imageNameColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                    val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
                    val orientationColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION)
                    val folderColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)

                    // Lets the early first page be posted at most once per scan.
                    var hasCallBack = false
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(idColumn)
                        val imagePath = cursor.getString(dataColumn)
                        val imageName = cursor.getString(imageNameColumn)
                        val imageSize = cursor.getLong(sizeColumn)
                        val orientation = cursor.getInt(orientationColumn)
                        // Images with no bucket name are counted under the default folder key.
                        val folderName = cursor.getString(folderColumn) ?: DEFAULT_FOLDER_NAME

                        val imageUri =
                            ContentUris.withAppendedId(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                id
                            )

                        LogUtils.d(
                            TAG,
                            "queryImages 查到数据: imageUri: $imageUri imageName: $imageName imagePath: $imagePath imageSize: $imageSize folder: $folderName"
                        )

                        // 只拿有效图片
                        if (isImagePathValid(imagePath)) {
                            // Only images whose file exists on disk reach this point; rows with a
                            // missing file are skipped.
                            synchronized(lock) {
                                allImageList.add(
                                    ImageData(
                                        imageId = id,
                                        uri = imageUri,
                                        path = imagePath,
                                        name = imageName,
                                        folderName = folderName,
                                        imageSize = imageSize,
                                        orientation = orientation
                                    )
                                )
                                allFolderImageCountMap[folderName] =
                                    (allFolderImageCountMap[folderName] ?: 0) + 1
                            }

                            // 截取 0 到 pageSize-1 的元素
                            if (allImageList.size >= pageSize && !hasCallBack) {
                                // With pageSize 40, the 40th valid image triggers this. The posted
                                // block slices indices 0 to 39 when it runs, by which time the
                                // list may be larger; the ArrayList copy keeps that page fixed
                                // while the scan keeps adding.
                                hasCallBack = true
                                mainHandler.post {
                                    LogUtils.d(
                                        TAG,
                                        "queryImages: 查询图片个数大于 $pageSize, 返回一页数据，query success。imageList.size:${allImageList.size}"
                                    )

                                    synchronized(lock) {
                                        imageQueryCallback?.onImageQueryResult(
                                            UPDATE_TYPE_REFRESH,
                                            ArrayList(allImageList.subList(0, pageSize))
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // Example: 30 images in Camera and 20 in Screenshots give Camera=30,
                    // Screenshots=20 and default=50; counts from null-bucket rows are replaced by
                    // this total.
                    allFolderImageCountMap[DEFAULT_FOLDER_NAME] = allImageList.size
                }
            } catch (e: Exception) {
                // The error is only logged; the state below still becomes finished with whatever
                // was collected before the failure.
                LogUtils.e(TAG, "queryImages 出错 : ${e.message}")
            }

            LogUtils.i(
                TAG,
                "queryImages: 所有图片查询完成。imageList.size:${allImageList.size}"
            )
            LogUtils.i(
                TAG,
                "queryImages: 所有图片文件夹查询完成。allFolderImageCountMap:${allFolderImageCountMap.keys.joinToString()}"
            )
            // Reached after success or failure alike, so later queryImages calls reuse this result
            // until the observer flags a change.
            queryState = QUERY_STATE_QUERY_FINISHED
            mediaStoreChanged = false

            LogUtils.d(TAG, "queryState: finished mediaStoreChanged: $mediaStoreChanged")

            mainHandler.post {
                // Below pageSize, the early page was never posted, so the full list goes out here
                // (for example 25 images as one refresh of 25); otherwise only onLoadFinish fires.
                if (allImageList.size < pageSize) {
                    imageQueryCallback?.onImageQueryResult(
                        UPDATE_TYPE_REFRESH,
                        allImageList
                    )
                }
                imageLoadFinishCallback?.onLoadFinish()
            }
        }
    }

    /**
     * 根据路径判断文件是否存在
     */
    private fun isImagePathValid(imagePath: String): Boolean {
        return try {
            // Any exception from the path check, such as a null path, counts as invalid rather
            // than stopping the scan.
            val isImageValid = (File(imagePath).exists())
            LogUtils.d(TAG, "imagePath: $imagePath isImagePathValid: $isImageValid")
            isImageValid
        } catch (e: Exception) {
            LogUtils.e(TAG, "imagePath: $imagePath isImagePathValid： ${e.message}")
            false
        }
    }

    /**
     * currentDataLength is the number of items the caller already shows. With pageSize 40 and 95
     * cached images, 40 yields indices 40 to 79, 80 yields 80 to 94, and 95 returns without any
     * callback. The callback runs inside the lock.
     */
    fun queryImagesByPage(currentDataLength: Int, folderName: String = DEFAULT_FOLDER_NAME) {
        val startIndex = currentDataLength
        val endIndex = currentDataLength + pageSize

        synchronized(lock) {
            val imageList = if (folderName == DEFAULT_FOLDER_NAME) {
                if (startIndex >= allImageList.size) {
                    LogUtils.d(
                        TAG,
                        "queryImagesByPage: folderName:$folderName startIndex:$startIndex >= allImageList.size:${allImageList.size} , query cancel"
                    )
                    return
                }
                ArrayList(allImageList.subList(startIndex, endIndex.coerceAtMost(allImageList.size)))
            } else {
                // The folder filter is recomputed over the whole list on every page request.
                val filterList =
                    allImageList.filter { imageData -> imageData.folderName == folderName }
                if (startIndex >= filterList.size) {
                    LogUtils.d(
                        TAG,
                        "queryImagesByPage: folderName:$folderName startIndex:$startIndex >= filterList.size:${filterList.size}, query cancel"
                    )
                    return
                }
                filterList.subList(startIndex, endIndex.coerceAtMost(filterList.size))
            }

            LogUtils.d(
                TAG,
                "queryImagesByPage: folderName:$folderName currentDataLength: $currentDataLength , query success。imageList.size:${imageList.size}"
            )

            imageQueryCallback?.onImageQueryResult(
                if (currentDataLength == 0) UPDATE_TYPE_REFRESH else UPDATE_TYPE_LOAD_MORE,
                imageList
            )
        }
    }

    /**
     * Returns whatever is cached now without waiting for a running scan; for the default folder it
     * returns the cache list itself rather than a copy, so later adds and clears show through.
     */
    fun queryAllImagesByFolderNameSync(folderName: String): List<ImageData> {
        return if (folderName == DEFAULT_FOLDER_NAME) {
            allImageList
        } else {
            allImageList.filter { imageData -> imageData.folderName == folderName }
        }
    }

    fun reloadAllImages(context: Context) {
        // This forces a full rescan whether or not the media store reported a change. A scan
        // still running is neither cleared nor doubled: its results answer this reload.
        if (queryState == QUERY_STATE_QUERYING) return
        allImageList.clear()
        allFolderImageCountMap.clear()
        queryState = QUERY_STATE_IDLE
        LogUtils.d(
            TAG,
            "reloadAllImages: 重新加载所有图片 allImageList.size:${allImageList.size} allFolderImageCountMap.size:${allFolderImageCountMap.size} queryState: 初始"
        )

        // With the state reset to IDLE, this starts a scan whatever mediaStoreChanged says.
        queryImages(context)
    }

    /**
     * Because the list is sorted newest first, this gives the newest image in the folder, or the
     * newest overall for the default folder. The folder must have at least one cached image, or
     * the non-null assertion or the index lookup throws.
     */
    fun queryFolderFirstImage(folderName: String): ImageData {
        synchronized(lock) {
            return if (folderName != DEFAULT_FOLDER_NAME) {
                allImageList.find { imageData -> imageData.folderName == folderName }!!
            } else {
                allImageList[0]
            }
        }
    }

    /**
     * True only from the end of a scan until the cache is cleared or reloaded.
     */
    fun queryFinished(): Boolean {
        return queryState == QUERY_STATE_QUERY_FINISHED
    }

    private fun queryMediaStoreVersion(context: Context) {
        StringBuilder()
    }

    fun prepareClearCache() {
        // 60 * 10 * 1000 ms is ten minutes; the next queryImages removes this message before it
        // fires.
        mainHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_CLEAR_CACHE, 60 * 10 * 1000L)
    }
}
