/*
 * Adds a thin loading bar to a web view, and shows a video's full-screen view in a parent
 * container while hiding the page's header, spacer and (on one activity type) footer. It also
 * answers page file-upload requests with camera capture, video recording or a document picker,
 * depending on the accept types, and grants camera and microphone requests only when the app
 * already holds those permissions. onShowFileChooser stores the page's callback in
 * uploadMessageAboveL, and openFileChooseByType sorts the MIME types and routes to a chooser. Each
 * chooser registers mFileChooseResult on the hosting PageBaseActivity so activity results return
 * here to deliver URIs and clear the callback. The constructor records status bar and header
 * visibility so that leaving full screen can restore them.
 */
package com.wellebex.gmubase.widget;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MimeTypeConverter;
import com.wellebex.gmubase.utils.permission.PermissionBean;
import com.wellebex.gmubase.utils.permission.PermissionCallback;
import com.wellebex.gmubase.utils.permission.PermissionUtils;
import com.wellebex.gmubase.webview.IPermissionRequest;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.webview.ValueCallback;
import com.wellebex.gmubase.webview.chromeclient.GmuWebViewChromeClientProxy;
import com.wellebex.gmubase.webview.chromeclient.IWebChromeClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one web view and holds at most one pending upload callback, one chooser
 * sheet and one full-screen video view at a time, since each lives in a single field.
 */
public class LightWebChromeClient extends GmuWebViewChromeClientProxy {
   
    /**
     * Supplies the context, the page URL for permission checks, and the parent view into which the
     * progress bar is added.
     */
    protected IWebviewInterface webView;
    /**
     * Header visibility recorded in the constructor, reapplied to header and spacer when full
     * screen ends; stays 0, which equals View.VISIBLE, when no PageBaseActivity was found.
     */
    protected int titleBarStatus;
    /**
     * Status bar visibility recorded in the constructor; only when it was VISIBLE does leaving
     * full screen turn immersive mode back off.
     */
    protected int statusBar;
    /**
     * Resolved once in the constructor and never reassigned; when null, full-screen handling adds
     * and removes the video view but leaves page chrome untouched.
     */
    private PageBaseActivity pageBaseActivity;

    /**
     * Fields are assigned before initProgressBarView runs because it reads webView,
     * progressBarDrawableId and progressBarColor.
     */
    public LightWebChromeClient(IWebviewInterface webView, boolean showProgressBar, int progressBarDrawableId, int progressBarColor, ViewGroup fullScreenParentView) {
        this.showProgressBar = showProgressBar;
        this.webView = webView;
        this.progressBarColor = progressBarColor;
        this.progressBarDrawableId = progressBarDrawableId;
        this.fullScreenParentView = fullScreenParentView;
        if (showProgressBar) {
            initProgressBarView();
        }
        // Looks for the page activity in order: HybridCore's current activity, then the page
        // manager's current activity, then the web view's own context; the first that is a
        // PageBaseActivity wins.
        if (HybridCore.getInstance().getCurrentActivity() instanceof PageBaseActivity) {
            pageBaseActivity = (PageBaseActivity) HybridCore.getInstance().getCurrentActivity();
        } else if (HybridCore.getInstance().getPageManager() != null &&
                HybridCore.getInstance().getPageManager().getCurrentActivity() instanceof PageBaseActivity) {
            pageBaseActivity = (PageBaseActivity) HybridCore.getInstance().getPageManager().getCurrentActivity();
        } else {
            if (webView.getContext() instanceof PageBaseActivity) {
                pageBaseActivity = (PageBaseActivity) webView.getContext();
            }
        }
        // Only getBaseLayout is null-checked here; getHeader is used directly once the base layout
        // exists.
        if (pageBaseActivity != null && pageBaseActivity.getBaseLayout() != null) {
            statusBar = pageBaseActivity.getBaseLayout().getStatusbarContent().getVisibility();
            titleBarStatus = pageBaseActivity.getHeader().getVisibility();
        }
    }

    /**
     * Passes color 0, which initProgressBarView replaces with its fallback color.
     */
    public LightWebChromeClient(IWebviewInterface webView, boolean showProgressBar, int progressBarDrawableId, ViewGroup fullScreenParentView) {
        this(webView, showProgressBar, progressBarDrawableId, 0, fullScreenParentView);
    }

    @Override
    public void onProgressChanged(IWebviewInterface view, int newProgress) {
        // Does nothing while the bar is switched off or was never created.
        if (showProgressBar && mProgressBar != null) {
            // 100 hides the bar; any other value shows it and sets that progress, e.g. 40 fills 40
            // of the bar's default maximum of 100.
            if (newProgress == 100) {
                mProgressBar.setVisibility(View.GONE);
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(newProgress);
            }
        }
    }


    // 视频全屏所需：
    private View mVideoView;  //视频布局view
    /**
     * Kept so onGmuHideCustomView can tell the player that full screen has ended.
     */
    private IWebChromeClient.CustomViewCallback mCustomViewCallback; //视频全屏回调
    /**
     * Container that receives the video view; when null the video view is not attached, though
     * header and footer are still hidden.
     */
    private ViewGroup fullScreenParentView;


    @Override
    public void onShowCustomView(View view, IWebChromeClient.CustomViewCallback callback) {
        // The boolean result of onShowLightCustomView is dropped here.
        onShowLightCustomView(view, callback);
    }

    /**
     * Request codes that mFileChooseResult matches to decide whether a result is a photo, a picked
     * document or a recorded video.
     */
    private static final int INTENT_REQUEST_IMAGE_CAPTURE = 10000;
    private static final int INTENT_REQUEST_FILE_SELECT = 10001;
    private static final int INTENT_REQUEST_VIDEO_CAPTURE = 10002;


    /**
     * Returns false and immediately reports the new view as hidden when a video is already full
     * screen, so only one video view is held; otherwise returns true.
     */
    public boolean onShowLightCustomView(View view, IWebChromeClient.CustomViewCallback callback) {
        if (mVideoView != null) {
            callback.onCustomViewHidden();
            return false;
        }
        mVideoView = view;
        // Sized to fill the parent so the video covers the whole container.
        mVideoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if(fullScreenParentView != null) {
            fullScreenParentView.addView(mVideoView);
        }
        mCustomViewCallback = callback;
        if(pageBaseActivity != null) {
            // Enters immersive mode and hides the header and the spacer view that sits in its
            // place.
            pageBaseActivity.setImmersiveMode(true);
            pageBaseActivity.getHeader().setVisibility(View.GONE);
            pageBaseActivity.getBaseLayout().getFillEmptyPositionView().setVisibility(View.GONE);
            // The class check uses HybridCore's current activity, not pageBaseActivity; the footer
            // is touched only when that activity's simple name is "GMUActivity", and any failure
            // there is printed and ignored.
            if("GMUActivity".equals(HybridCore.getInstance().getCurrentActivity().getClass().getSimpleName())){
                try {
                    pageBaseActivity.getFooter().setVisibility(View.GONE);
                }catch (Exception localException) {
                    localException.printStackTrace();
                }
            }
        }
        return true;
    }
    /**
     * Expects a video shown earlier through onShowLightCustomView, since mVideoView is used
     * without a null check.
     */
    @Override
    public void onGmuHideCustomView() {
        if (mCustomViewCallback != null) {           //退出全屏
            mCustomViewCallback.onCustomViewHidden();
        }
        mVideoView.setVisibility(View.GONE);
        if(fullScreenParentView != null) {
            fullScreenParentView.removeView(mVideoView);
        }
        // Clearing the field lets the next onShowLightCustomView accept a new video.
        mVideoView = null;
        if(pageBaseActivity != null) {
            // Immersive mode stays on when the status bar was not visible at construction,
            // matching the page's earlier state.
            if(statusBar == View.VISIBLE) {
                pageBaseActivity.setImmersiveMode(false);
            }
            pageBaseActivity.getHeader().setVisibility(titleBarStatus);
            // The spacer takes the header's recorded visibility so the two hide and show together.
            pageBaseActivity.getBaseLayout().getFillEmptyPositionView().setVisibility(titleBarStatus);
            if("GMUActivity".equals(HybridCore.getInstance().getCurrentActivity().getClass().getSimpleName())){
                try {
                    // The footer is made visible unconditionally, not set back to a recorded
                    // state.
                    pageBaseActivity.getFooter().setVisibility(View.VISIBLE);
                }catch (Exception localException) {
                    localException.printStackTrace();
                }
            }
        }
    }
    /*****************************************
     * 当前WebView是否开启进度条
     *****************************************/
    private boolean showProgressBar;

    public boolean isShowProgressBar() {
        return showProgressBar;
    }

    /**
     * Turning the bar on creates it once; turning it off removes nothing, so onProgressChanged
     * simply stops updating the existing bar.
     */
    public void setShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
        if (showProgressBar) {
            initProgressBarView();
        }
    }

    /*****************************************
     * 进度条所在的WebView，progressBar通过addView添加到其中
     *****************************************/

    public IWebviewInterface getWebView() {
        return webView;
    }

    /**
     * A progress bar already created stays inside the view it was added to; only later bar
     * creation and URL lookups use the new view.
     */
    public void setWebView(IWebviewInterface webView) {
        this.webView = webView;
    }

    /*****************************************
     * 进度条颜色。
     *****************************************/
    private int progressBarColor;
    /**
     * Created lazily by initProgressBarView; null while the bar has never been enabled.
     */
    private ProgressBar mProgressBar;

    /**
     * Resource id of a custom progress drawable; 0 keeps the platform's default horizontal
     * drawable.
     */
    private int progressBarDrawableId;

    public int getProgressBarColor() {
        return progressBarColor;
    }

    /*****************************************
     * 加载进度条
     *****************************************/
    private void initProgressBarView() {
        // Guard makes creation happen once, so enabling the bar repeatedly never adds a second
        // bar.
        if (mProgressBar == null) {
                mProgressBar = new ProgressBar(webView.getContext(), null, android.R.attr.progressBarStyleHorizontal);
                if(progressBarDrawableId != 0) {
                    mProgressBar.setProgressDrawable(webView.getContext().getResources().getDrawable(progressBarDrawableId));
                }
                // Height is 3 dp converted to pixels and truncated, e.g. density 2.0 gives 6 px
                // and density 1.5 gives 4.5, cut to 4 px.
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (3 * webView.getContext().getResources().getDisplayMetrics().density));
                // 0 counts as unset; the fallback is stored in the field, so getProgressBarColor
                // returns it afterwards.
                if (progressBarColor == 0) {
                    progressBarColor = Color.parseColor("#3F8EF0");
                }
                // SRC_IN tints the drawable's drawn pixels with the chosen color.
                mProgressBar.getProgressDrawable().setColorFilter(progressBarColor, PorterDuff.Mode.SRC_IN);
                mProgressBar.setLayoutParams(params);
                // The bar becomes a child of the web view itself.
                webView.addView(mProgressBar);
        }
    }

    public int getProgressBarDrawableId() {
        return progressBarDrawableId;
    }

    /**
     * Takes effect only for a bar created after this call; an existing bar keeps its drawable.
     */
    public void setProgressBarDrawableId(int progressBarDrawableId) {
        this.progressBarDrawableId = progressBarDrawableId;
    }

    /**
     * Applies at once to an existing bar; unlike during creation, 0 here is used as given and not
     * replaced by the fallback.
     */
    public void setProgressBarColor(int progressBarColor) {
        this.progressBarColor = progressBarColor;
        if (mProgressBar != null) {
            mProgressBar.getProgressDrawable().setColorFilter(progressBarColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * 智能方面MIME类型检测选择合适的选择方式
     */
    private void openFileChooseByType(String[] acceptTypes, boolean isCaptureEnabled, boolean isOpenMultiple) {
        // With no accept types the page gets a single-selection picker for any file type.
        if (acceptTypes == null || acceptTypes.length == 0) {
            fileChoose();
            return;
        }

        // 转换前端accept参数为Android原生MIME类型
        String originalMimeTypes = MimeTypeConverter.convertToAndroidMimeTypes(acceptTypes);
        // The converted string is treated as a comma-separated MIME list from here on.
        Log.d("LightWebChromeClient", "前端accept: " + Arrays.toString(acceptTypes) + " -> Android MIME: " + originalMimeTypes);

        // 解析转换后的MIME类型数组
        String[] mimeTypes = originalMimeTypes.split(",");
        boolean hasVideo = false, hasImage = false, hasOtherTypes = false;

        // Blank entries are skipped; "video/" and "image/" prefixes set their flags and anything
        // else counts as other, e.g. "image/png,application/pdf" sets hasImage and hasOtherTypes
        // and routes to showMixedTypeChooser.
        for (String mimeType : mimeTypes) {
            if (mimeType != null && !mimeType.trim().isEmpty()) {
                if (mimeType.startsWith("video/")) {
                    hasVideo = true;
                } else if (mimeType.startsWith("image/")) {
                    hasImage = true;
                } else {
                    hasOtherTypes = true;
                }
            }
        }
        // Checks run in this order; any list holding both video and image types, with or without
        // others, reaches showVideoImageTypeChooser.
        if (hasVideo && !hasImage && !hasOtherTypes) {
            // 纯视频类型
            videoChoose(originalMimeTypes, isCaptureEnabled, isOpenMultiple);
            return;
        }
        if (hasImage && !hasVideo && !hasOtherTypes) {
            // 纯图片类型
            imageChoose(originalMimeTypes, isCaptureEnabled, isOpenMultiple);
            return;
        }
        if (hasImage && hasOtherTypes && !hasVideo) {
            // 图片+其他类型（不包含视频）：显示拍照+文件选择列表
            showMixedTypeChooser(isCaptureEnabled, isOpenMultiple, originalMimeTypes);
            return;
        }
        if (hasVideo && hasOtherTypes && !hasImage) {
            // 视频+其他类型（不包含图片）：显示录像+文件选择列表
            showMixedVideoTypeChooser(isCaptureEnabled, isOpenMultiple, originalMimeTypes);
            return;
        }
        if (hasVideo && hasImage) {
            // 视频+图片：显示录像+拍照+文件选择列表
            showVideoImageTypeChooser(isCaptureEnabled, isOpenMultiple, originalMimeTypes);
            return;
        }
        // 纯其他类型：直接文件选择
        fileChoose(originalMimeTypes, isOpenMultiple);
    }

    /**
     * 显示混合类型选择器（只支持拍照和文件选择，不支持录像）
     */
    private void showMixedTypeChooser(boolean isCaptureEnabled, boolean isOpenMultiple, String originalMimeTypes) {
        // Prefers the web view's context when it is an Activity, else HybridCore's current
        // activity; the same rule is repeated in each chooser below.
        Activity currentActivity;
        if(webView.getContext() instanceof Activity) {
            currentActivity = (Activity) webView.getContext();
        } else {
            currentActivity = HybridCore.getInstance().getCurrentActivity();
        }
        if(currentActivity instanceof PageBaseActivity){
            PageBaseActivity pageBaseActivity = (PageBaseActivity) currentActivity;
            // Registering the handler routes the camera or picker result back to
            // mFileChooseResult.
            pageBaseActivity.setIActivityEvent(mFileChooseResult);
        }
        
        // Without capture a sheet offers photo or file; with capture the camera opens directly and
        // no sheet is shown.
        if(!isCaptureEnabled){
            fileChooseActionSheetDialog = new ActionSheet(currentActivity);
            fileChooseActionSheetDialog.addActionItem(new ActionSheet.ActionItem("拍照", 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageCapture(currentActivity);
                }
            }));
            fileChooseActionSheetDialog.addActionItem(new ActionSheet.ActionItem("选文件", 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fileChoose(originalMimeTypes, isOpenMultiple);
                }
            }));
            fileChooseActionSheetDialog.show();
            // The listener is set after show(); dismissing the sheet, including by a back press,
            // reports null to the page if a callback is still pending.
            fileChooseActionSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(uploadMessageAboveL != null) {
                        uploadMessageAboveL.onReceiveValue(null);
                    }
                }
            });
        }else{
            imageCapture(currentActivity);
        }
    }

    /**
     * 显示混合视频类型选择器
     */
    private void showMixedVideoTypeChooser(boolean isCaptureEnabled, boolean isOpenMultiple, String originalMimeTypes) {
        Activity currentActivity;
        if(webView.getContext() instanceof Activity) {
            currentActivity = (Activity) webView.getContext();
        } else {
            currentActivity = HybridCore.getInstance().getCurrentActivity();
        }
        if(currentActivity instanceof PageBaseActivity){
            PageBaseActivity pageBaseActivity = (PageBaseActivity) currentActivity;
            pageBaseActivity.setIActivityEvent(mFileChooseResult);
        }
        fileChooseActionSheetDialog = new ActionSheet(currentActivity);
        // With capture, recording starts at once and the sheet created above is never shown.
        if(isCaptureEnabled){
            videoCapture(currentActivity);
        }else{
            fileChooseActionSheetDialog.addActionItem(new ActionSheet.ActionItem("录像", 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoCapture(currentActivity);
                }
            }));
            fileChooseActionSheetDialog.addActionItem(new ActionSheet.ActionItem("选文件", 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fileChoose(originalMimeTypes, isOpenMultiple);
                }
            }));
            fileChooseActionSheetDialog.show();
            fileChooseActionSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(uploadMessageAboveL != null) {
                        uploadMessageAboveL.onReceiveValue(null);
                    }
                }
            });
        }
    }

    /**
     * 显示视频+图片类型选择器
     */
    private void showVideoImageTypeChooser(boolean isCaptureEnabled, boolean isOpenMultiple, String originalMimeTypes) {
        Activity currentActivity;
        if(webView.getContext() instanceof Activity) {
            currentActivity = (Activity) webView.getContext();
        } else {
            currentActivity = HybridCore.getInstance().getCurrentActivity();
        }
        if(currentActivity instanceof PageBaseActivity){
            PageBaseActivity pageBaseActivity = (PageBaseActivity) currentActivity;
            pageBaseActivity.setIActivityEvent(mFileChooseResult);
        }
        // Offers recording, photo and file picking together in one sheet.
        fileChooseActionSheetDialog = new ActionSheet(currentActivity);
        fileChooseActionSheetDialog.addActionItem(new ActionSheet.ActionItem("录像", 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoCapture(currentActivity);
            }
        }));
        fileChooseActionSheetDialog.addActionItem(new ActionSheet.ActionItem("拍照", 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageCapture(currentActivity);
            }
        }));
        fileChooseActionSheetDialog.addActionItem(new ActionSheet.ActionItem("选文件", 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileChoose(originalMimeTypes, isOpenMultiple);
            }
        }));
        fileChooseActionSheetDialog.show();
        fileChooseActionSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(uploadMessageAboveL != null) {
                    uploadMessageAboveL.onReceiveValue(null);
                }
            }
        });

    }

    /**
     * MediaStore rows created just before the camera launches; the camera writes into them through
     * EXTRA_OUTPUT, and the handler returns them on RESULT_OK.
     */
    private Uri videoUri;
    private Uri imageUri;
    /**
     * The page's pending callback, set by onShowFileChooser and set to null after results or a
     * permission denial are delivered.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * The most recently built chooser sheet; the result handler and permission denial dismiss it.
     */
    private ActionSheet fileChooseActionSheetDialog;

    /**
     * Handler that turns activity results into URIs for the pending callback; a non-OK result code
     * sends null, which the page reads as a cancel.
     */
    private PageBaseActivity.IActivityEvent mFileChooseResult = new PageBaseActivity.IActivityEvent() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Photo results return the prepared imageUri rather than anything in data, since the
            // camera wrote to that URI.
            if (requestCode == INTENT_REQUEST_IMAGE_CAPTURE) {
                if (uploadMessageAboveL != null) {
                    Uri[] results = null;
                    if (resultCode == Activity.RESULT_OK) {
                        results = new Uri[]{imageUri};
                    }
                    uploadMessageAboveL.onReceiveValue(results);
                    uploadMessageAboveL = null;
                }
            } else if(requestCode == INTENT_REQUEST_VIDEO_CAPTURE){
                if (uploadMessageAboveL != null) {
                    Uri[] results = null;
                    if (resultCode == Activity.RESULT_OK) {
                        results = new Uri[]{videoUri};
                    }
                    uploadMessageAboveL.onReceiveValue(results);
                    uploadMessageAboveL = null;
                }
            } else if (requestCode == INTENT_REQUEST_FILE_SELECT && uploadMessageAboveL != null) {
                Uri[] results = null;
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        if (data.getClipData() != null) {
                            ClipData clipData = data.getClipData();
                            results = new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                results[i] = clipData.getItemAt(i).getUri();
                            }
                        } else if (data.getData() != null) {
                            results = new Uri[]{data.getData()};
                        }
                    }
                }
                uploadMessageAboveL.onReceiveValue(results);
                uploadMessageAboveL = null;
            }
            // Dismiss the chooser dialog if it is still showing
            if (fileChooseActionSheetDialog != null && fileChooseActionSheetDialog.isShowing()) {
                fileChooseActionSheetDialog.dismiss();
            }
        }
    };

    @Override
    public boolean onShowFileChooser(IWebviewInterface webView, ValueCallback<Uri[]> filePathCallback, IWebChromeClient.FileChooserParams fileChooserParams) {
        // The callback is stored first because every chooser path reads it from the field, and
        // every path returns true.
        uploadMessageAboveL = filePathCallback;
        // getMode() == 1 表示多选
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Mode 1 is treated as multiple selection; every other mode gives single selection.
            openFileChooseByType(fileChooserParams.getAcceptTypes(), fileChooserParams.isCaptureEnabled(), fileChooserParams.getMode() == 1);
        } else {
            String[] emptyArray = new String[0];
            openFileChooseByType(emptyArray, fileChooserParams.isCaptureEnabled(), fileChooserParams.getMode() == 1);
        }
        return true;
    }

    /**
     * Like imageChoose but for video: capture records at once, otherwise a sheet offers recording
     * or choosing a video file.
     */
    private void videoChoose(String originalMimeTypes, boolean isCaptureEnabled, boolean isOpenMultiple) {
        Activity currentActivity;
        if(webView.getContext() instanceof Activity) {
            currentActivity = (Activity) webView.getContext();
        } else {
            currentActivity = HybridCore.getInstance().getCurrentActivity();
        }
        if(currentActivity instanceof PageBaseActivity){
            PageBaseActivity pageBaseActivity = (PageBaseActivity) currentActivity;
            pageBaseActivity.setIActivityEvent(mFileChooseResult);
        }
        if(isCaptureEnabled){
            videoCapture(currentActivity);
        }else{
            fileChooseActionSheetDialog = new ActionSheet(currentActivity);

            fileChooseActionSheetDialog.addActionItem(new ActionSheet.ActionItem("录像", 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoCapture(currentActivity);
                }
            }));
            fileChooseActionSheetDialog.addActionItem(new ActionSheet.ActionItem("选择视频", 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fileChoose(originalMimeTypes, isOpenMultiple);
                }
            }));
            fileChooseActionSheetDialog.show();
            fileChooseActionSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(uploadMessageAboveL != null) {
                        uploadMessageAboveL.onReceiveValue(null);
                    }
                }
            });
        }
    }

    /**
     * Asks PermissionUtils for an interceptor bean built from the page URL and uses it when
     * non-null, else a plain CAMERA request.
     */
    private void videoCapture(final Activity currentActivity) {
        PermissionBean permissionBean = new PermissionBean(Manifest.permission.CAMERA);
        Map<String, Object> params = new HashMap<>();
        params.put("url", webView.getUrl());
        PermissionBean interceptorBean = PermissionUtils.checkPermissionMessageInterceptor(1, params);
        PermissionUtils.requestPermission(currentActivity,
                interceptorBean != null ? interceptorBean : permissionBean, new PermissionCallback() {
                    @Override
                    public void onAllPermissionResult(boolean hasBeenGranted) {
                        if(hasBeenGranted) {
                            Intent captureVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                            // An empty video row is inserted so the recording has a content URI to
                            // be written into and returned.
                            videoUri = currentActivity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                            captureVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
                            currentActivity.startActivityForResult(captureVideoIntent, INTENT_REQUEST_VIDEO_CAPTURE);
                        } else {
                            // On denial the page receives null, the callback is cleared and any
                            // open sheet is closed.
                            Toast.makeText(currentActivity, "缺少相机权限!", Toast.LENGTH_LONG).show();
                            if (uploadMessageAboveL != null) {
                                uploadMessageAboveL.onReceiveValue(null);
                                uploadMessageAboveL = null;
                            }
                            if (fileChooseActionSheetDialog != null) {
                                fileChooseActionSheetDialog.dismiss();
                            }
                        }
                    }
                });
    }

    /**
     * Any file type, single selection.
     */
    private void fileChoose() {
        fileChoose("*/*");
    }

    /**
     * Capture goes straight to the camera; otherwise a sheet offers taking a photo or choosing one
     * with the page's types.
     */
    private void imageChoose(String originalMimeTypes, boolean isCaptureEnabled, boolean isOpenMultiple) {
        Activity currentActivity;
        if(webView.getContext() instanceof Activity) {
            currentActivity = (Activity) webView.getContext();
        } else {
            currentActivity = HybridCore.getInstance().getCurrentActivity();
        }
        if(currentActivity instanceof PageBaseActivity){
            PageBaseActivity pageBaseActivity = (PageBaseActivity) currentActivity;
            pageBaseActivity.setIActivityEvent(mFileChooseResult);
        }
        if(isCaptureEnabled){
            imageCapture(currentActivity);
        }else {
            fileChooseActionSheetDialog = new ActionSheet(currentActivity);
            
            fileChooseActionSheetDialog.addActionItem(new ActionSheet.ActionItem("拍照", 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageCapture(currentActivity);
                }
            }));
            fileChooseActionSheetDialog.addActionItem(new ActionSheet.ActionItem("选择照片", 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fileChoose(originalMimeTypes, isOpenMultiple);
                }
            }));
            fileChooseActionSheetDialog.show();
            fileChooseActionSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(uploadMessageAboveL != null) {
                        uploadMessageAboveL.onReceiveValue(null);
                    }
                }
            });
        }
    }

    /**
     * Same permission flow as videoCapture; on grant, an empty image row is inserted and passed as
     * the camera's output.
     */
    private void imageCapture(final Activity currentActivity) {
        PermissionBean permissionBean = new PermissionBean(Manifest.permission.CAMERA);
        Map<String, Object> params = new HashMap<>();
        params.put("url", webView.getUrl());
        PermissionBean interceptorBean = PermissionUtils.checkPermissionMessageInterceptor(1, params);
        PermissionUtils.requestPermission(currentActivity,
                interceptorBean != null ? interceptorBean : permissionBean, new PermissionCallback() {
                    @Override
                    public void onAllPermissionResult(boolean hasBeenGranted) {
                        if(hasBeenGranted) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The row is inserted through HybridCore's current activity's content
                            // resolver, while the camera is launched from currentActivity.
                            imageUri = HybridCore.getInstance().getCurrentActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            currentActivity.startActivityForResult(takePictureIntent, INTENT_REQUEST_IMAGE_CAPTURE);
                        } else {
                            Toast.makeText(currentActivity, "缺少相机权限!", Toast.LENGTH_LONG).show();
                            if (uploadMessageAboveL != null) {
                                uploadMessageAboveL.onReceiveValue(null);
                                uploadMessageAboveL = null;
                            }
                            if (fileChooseActionSheetDialog != null) {
                                fileChooseActionSheetDialog.dismiss();
                            }
                        }
                    }
                });
    }

    private void fileChoose(String originalMimeTypes) {
        // Single selection by default.
        fileChoose(originalMimeTypes, false); // 默认不支持多选
    }

    /**
     * Uses only HybridCore's current activity, unlike the choosers, which prefer the web view's
     * context.
     */
    private void fileChoose(String originalMimeTypes, boolean isOpenMultiple) {
        Activity currentActivity = HybridCore.getInstance().getCurrentActivity();
        if(currentActivity instanceof PageBaseActivity){
            PageBaseActivity pageBaseActivity = (PageBaseActivity) currentActivity;
            pageBaseActivity.setIActivityEvent(mFileChooseResult);
        }
        
        Intent fileSelectIntentTmp = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        
        fileSelectIntentTmp.addCategory(Intent.CATEGORY_OPENABLE);
        
        // 如果支持多选，添加多选标志
        if (isOpenMultiple) {
            fileSelectIntentTmp.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        
        // 直接传递从前端accept转换过来的原始MIME类型
        if (originalMimeTypes != null && !originalMimeTypes.trim().isEmpty()) {
            if (originalMimeTypes.contains(",")) {
                // 多个MIME类型，使用数组方式
                String[] mimeTypes = originalMimeTypes.split(",");
                // Splitting can give no entries, e.g. "," splits to an empty array, and then no
                // type is set.
                if (mimeTypes.length > 0) {
                    fileSelectIntentTmp.setType("*/*");  // 设置通用类型
                    fileSelectIntentTmp.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                }
            } else {
                // 单个MIME类型，直接设置
                fileSelectIntentTmp.setType(originalMimeTypes.trim());
            }
        } else {
            // 如果原始MIME类型为空，使用通用类型
            fileSelectIntentTmp.setType("*/*");
        }
        
        LogUtils.d("LightWebChromeClient", "文件选择Intent - Type: " + fileSelectIntentTmp.getType() + ", Extra MIME Types: " + Arrays.toString(fileSelectIntentTmp.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));

        try {
            currentActivity.startActivityForResult(fileSelectIntentTmp, INTENT_REQUEST_FILE_SELECT);
        } catch (Exception e) {
            LogUtils.e("LightWebChromeClient", "启动文件选择器失败", e);
            // 启动失败时，使用通用类型重试
            try {
                Intent fallbackIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                fallbackIntent.addCategory(Intent.CATEGORY_OPENABLE);
                fallbackIntent.setType("*/*");
                if (isOpenMultiple) {
                    fallbackIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                currentActivity.startActivityForResult(fallbackIntent, INTENT_REQUEST_FILE_SELECT);
            } catch (Exception e2) {
                LogUtils.e("LightWebChromeClient", "备用文件选择器也启动失败", e2);
                if (uploadMessageAboveL != null) {
                    uploadMessageAboveL.onReceiveValue(null);
                }
            }
        }
    }


    /**
     * Video needs CAMERA; audio needs RECORD_AUDIO, plus CAMERA when video is also requested. With
     * both requested, camera granted and microphone denied, the request is denied; a request with
     * neither resource is always denied; a grant passes the full requested list.
     */
    @Override
    public void onPermissionRequest(IPermissionRequest request) {
        String[] resources = request.getResources();
        boolean hasPermission = false;
        List resourcesList = Arrays.asList(resources);
        if(resourcesList.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            hasPermission = ActivityCompat.checkSelfPermission(HybridCore.getInstance().getCurrentActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }
        if(resourcesList.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            hasPermission = (hasPermission || !resourcesList.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    && ActivityCompat.checkSelfPermission(HybridCore.getInstance().getCurrentActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }
        if(hasPermission) {
            request.grant(resources);
        } else {
            request.deny();
        }
    }

}
