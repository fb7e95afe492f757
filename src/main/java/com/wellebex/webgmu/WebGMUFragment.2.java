package com.wellebex.webgmu;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import com.wellebex.gmubase.Interface.OnPageLoadListener;
import com.wellebex.gmubase.buryingPoint.InformationCollection;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.RedPointerManager;
import com.wellebex.gmubase.split.GmuSplitParamsReader;
import com.wellebex.gmubase.split.SplitFragmentWrapperActivity;
import com.wellebex.gmubase.split.SplitRuleRegister;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.ScreenShotListenManager;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.utils.WaterMarkViewUtils;
import com.wellebex.gmubase.widget.BadgeRedView;
import com.wellebex.gmubase.widget.CommonWebFragment;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.GmuGifView;
import com.wellebex.gmubase.widget.IHybridPage;
import com.wellebex.gmubase.widget.PageBaseActivity;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class WebGMUFragment extends CommonWebFragment {

	private BadgeRedView[] mRedPointView;
	private View gifimageView;
	private Boolean addploadFlag;

	private boolean mIsFirstLoad;
	private RedPointerManager mRedPointerManager;
	private OnPageLoadListener pageLoadListener;
	private boolean mIsModifyPullBackgroundColor;
	private boolean mIsModifyPullSwitch;
	private Boolean observeScreenShot;

	// 自定义导航栏按钮关联的动作
	private String mCustomLeftButtonAction;
	private String mCustomRightButtonAction;
	private boolean showProgressBar;

	FragmentGroup.ITabBarCallback mTabBarCallback;

	private SplitRuleRegister.FoldStateChangeListener
			foldStateChangeListener;

	private final ScreenShotListenManager.DefaultOnScreenShotListener onScreenShotListener;

	@JavascriptInterface
	public void deviceready(String msg) {
		LogUtils.d("webGmuFragment", "deviceready=" + msg);
		// JavascriptInterface calls arrive off the UI thread, so the work is posted to the
		// WebView. The mIsFirstLoad flag limits notityPageAppear to the first deviceready.
		mRealWebView.post(new Runnable() {
			@Override
			public void run() {
				if (mIsFirstLoad) {
					mIsFirstLoad = false;
					notityPageAppear();
				}
			}
		});
	}
	
	/**
	 * Restores to transparent, not to any earlier color.
	 */
	private void recoverBackgroundColor() {
		 // 若之前修改过背景色则进行恢复
		 if (mIsModifyPullBackgroundColor) {
			 mIsModifyPullBackgroundColor = false;
			 mXPullRefreshView.setBackgroundColor(Color.TRANSPARENT);
		 }
	}

	private void setPullBackgroundColor(String color) {
		// The strings "undefined" and "null" from JS count as no color. Any other value must be
		// parseable by Color.parseColor, for example "#RRGGBB".
		if (color == null || "undefined".equals(color) || "null".equals(color)) {
			return;
		}
		// 若需要修改背景色则修改之，同时更改修改背景色的标识
		mIsModifyPullBackgroundColor = true;
		mXPullRefreshView.setBackgroundColor(Color.parseColor(color));
	}

	private void recoverPulldonwRfreshSwitch() {
		// 若需要恢复则更改修改开关的标识
		if (mIsModifyPullSwitch) {
			mIsModifyPullSwitch = false;
			// Restores the page's configured setting, not the value before the last change.
			mXPullRefreshView.setPullRefreshEnable(mPullRefreshEnabled);
		}
	}

	private void setPullRefreshSwitch(boolean value) {
		mIsModifyPullSwitch = true;
		mXPullRefreshView.setPullRefreshEnable(value);
	}

	@Override
	public void onRefresh() {
		if (mFailingUrl != null) {
			// 当页面加载失败时，采用重新加载页面，不去检测是否某一个网页
			mRealWebView.loadUrl(mFailingUrl);
		} else {
			//调用js方法判断是否是当前页面，如果是则可调用此方法，不是则忽略
			final String jsStr = "javascript:try{" + "if (typeof(LightJSBridge) !== \"undefined\" && LightJSBridge.onPulldownRefresh != undefined ){"
					//调用js方法
					+"window.callnativemethod.handlePulldownRefreshEvent(\"true\");" + "}else{" + "window.callnativemethod.handlePulldownRefreshEvent(\"false\");" + "}}catch(e){"
					+ "window.callnativemethod.handlePulldownRefreshEvent(\"false\");}";
			//就算不是js页面也调用一次
			mRealWebView.loadUrl(jsStr);
		}
	}

	@Override
	public Object onMessage(String type, Object data) {
		// A detached fragment skips the exit handling.
		if (!isAdded()) {
			return super.onMessage(type, data);
		}
		if ("exit".equals(type)) {
			// The loading state is cleared under the lock on this fragment before navigating back.
			synchronized (this) {
				if (pageLoadListener != null) {
					pageLoadListener.onLoading(false);
				}
				mIsLoading = false;
			}
			HybridCore.getInstance().getPageManager().back(0);
		}
		return super.onMessage(type, data);
	}

	protected void processPageStartedAnimation() {
		if (showProgressBar) {
			return;
		}
		if (mGmuConfig != null && mGmuConfig.getConfig() != null && mGmuConfig.getConfig().has("disableShowLoading")
				&& "true".equals(mGmuConfig.getConfig().optString("disableShowLoading"))) {
			return;
		}
		// addploadFlag keeps a single loading view per page load. processPageFinishedAnimation
		// clears it.
		if (!addploadFlag && getActivity() != null && !getActivity().isFinishing()) {
			addploadFlag = true;
			if (mGmuConfig != null && mGmuConfig.getConfig() != null && mGmuConfig.getConfig().has("preload_icon")) {
				// The icon is looked up in the sandbox first, then in assets. If neither has it,
				// the default animation is used.
				String path = GmuUtils.getSandBoxPathNoSlash() + "/gmu/gmu_icon/" + mGmuConfig.getConfig().optString("preload_icon");
				if (!new File(path).exists()) {
					String assetsPath = GmuUtils.constructAssetName("gmu/gmu_icon");
					path = "file:///android_asset/" + assetsPath + "/" + mGmuConfig.getConfig().optString("preload_icon");
					if (!GmuUtils.assetExists(assetsPath, mGmuConfig.getConfig().optString("preload_icon"))) {
						processPageShowDefaultAnimation();
						return;
					}
				}
				InputStream inputStream;
				FrameLayout.LayoutParams layout = null;
				try {
					if (path.startsWith("file:///android_asset")) {
						inputStream = getActivity().getAssets().open(path.replace("file:///android_asset/", ""));
					} else {
						inputStream = new FileInputStream(path);
					}
					if (path.toLowerCase().endsWith(".gif")) {
						GmuGifView gifView = new GmuGifView(getActivity());
						gifimageView = gifView;
						gifView = (GmuGifView) gifimageView;
						layout = gifView.setImage(inputStream);
					} else {
						ImageView imageView = new ImageView(getActivity());
						gifimageView = imageView;
						Bitmap decodeStream = BitmapFactory.decodeStream(inputStream);
						if (decodeStream != null) {
							int w = decodeStream.getWidth();
							int h = decodeStream.getHeight();
							int expectWidth = GmuUtils.dip2px(getContext(), 50);

							if (w < expectWidth && h < expectWidth) {
								layout = new FrameLayout.LayoutParams(w, h);
							} else {
								// Small icons keep their own size; otherwise width is fixed at
								// 50dp and height keeps the aspect ratio. For example, with 50dp =
								// 150px, a 300x200 bitmap becomes 150x100.
								layout = new FrameLayout.LayoutParams(expectWidth, (int) ((h / (float) w) * expectWidth));
							}

						}
					}
					// If decoding fails, layout stays null and the view is added without layout
					// params.
					if (layout != null) {
						layout.gravity = Gravity.CENTER;
						gifimageView.setLayoutParams(layout);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				mXPullRefreshView.addView(gifimageView);
			} else {
				processPageShowDefaultAnimation();
			}
		}
	}

	private void processPageShowDefaultAnimation() {
		GmuGifView gifView = new GmuGifView(getActivity());
		gifimageView = gifView;
		// A 30dp square, converted to pixels with the screen density.
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams((int) (30 * getResources().getDisplayMetrics().density), (int) (30 * getResources().getDisplayMetrics().density));
		layout.gravity = Gravity.CENTER;
		gifimageView.setLayoutParams(layout);
		gifView = (GmuGifView) gifimageView;
		gifView.setMovieMovieResourceId(R.drawable.hlwg_loading);
		mXPullRefreshView.addView(gifimageView);
	}

	private void processPageFinishedAnimation() {
		// Reset before removal so the next page start can show the loading view again.
		addploadFlag = false;
		if (gifimageView != null && mXPullRefreshView != null) {
			mXPullRefreshView.removeView(gifimageView);
			gifimageView = null;
		}
	}

	public void setTitle(String title) {
		if (title == null) {
			return;
		}
		if ("找不到网页".equals(title)) {
			return;
		}
		// 当title以http开头时，则不当做网页title
		if (title.startsWith("http") || title.startsWith("https")) {
			return;
		}

		Object currentPage = HybridCore.getInstance().getPageManager().getCurrentPage();
		// If the current page is not an IHybridPage, this page's own id is used, so the check
		// passes.
		String currentPageId = currentPage instanceof IHybridPage ? ((IHybridPage) currentPage).getPageId() : this.mPageId;
		if (!currentPageId.equals(this.mPageId)) {
			return;
		}

		if (mRealWebView != null) {
			String url = mRealWebView.getUrl();
			if (url != null) {
				// A title that is just the URL without its scheme is shown as an empty title.
				if (url.equals("http://" + title) || url.equals("https://" + title)) {
					super.setTitle("");
					return;
				}
				try {

					url = URLDecoder.decode(url, "UTF-8");
					title = URLDecoder.decode(title, "UTF-8");

				} catch (UnsupportedEncodingException e) {
					LogUtils.e("webgmu-WebGMUFragment", "decode url error", e);
				}
				if (url.startsWith("file://") && url.endsWith(title)) {
					super.setTitle("");
					return;
				}
			}
		}
		super.setTitle(title);
	}

	@Override
	public void onLeft1ButtonClicked(View v) {
		// A custom action takes precedence over the button tag. An empty action falls back to page
		// back.
		String action = mCustomLeftButtonAction;
		if (action == null) {
			action = (String) v.getTag();
		}
		if (!TextUtils.isEmpty(action)) {
			if (action.startsWith("http:") || action.startsWith("https://")) {// openUrl
				GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), action, null, null);
			} else if (action.startsWith("gmu://")) { // 由指令切换到打开页面
				GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), action, null, null);
			} else if (action.startsWith("javascript:")) { // 执行js代码
				mRealWebView.loadUrl(action);
			}
			informationCollect(action, "navi_left_0");
		} else {
			HybridCore.getInstance().getPageManager().back();
		}
	}

	@Override
	public void onRight1ButtonClicked(View v) {
		// An empty action falls through to taking a screenshot and opening the share dialog.
		String action = mCustomRightButtonAction;
		if (action == null) {
			action = (String) v.getTag();
		}
		if (!TextUtils.isEmpty(action)) {
			if (action.startsWith("http:") || action.startsWith("https://")) {// openUrl
				GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), action, null, null);
			} else if (action.startsWith("gmu://")) { // 由指令切换到打开页面
				GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), action, null, null);
			} else if (action.startsWith("javascript:")) { // 执行js代码
				mRealWebView.loadUrl(action);
			}
			informationCollect(action, "navi_right_0");
		} else {
			String titleStr = getHeader().getTitle().toString();
			String urlStr = mUrl;
			Bitmap bitmap = Bitmap.createBitmap(mRealWebView.getWidth(), mRealWebView.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Translating by the scroll offset draws only the visible viewport into a bitmap the
			// size of the view.
			canvas.translate(-mRealWebView.getScrollX(), -mRealWebView.getScrollY());
			mRealWebView.draw(canvas);
			try {
				Class<?> shareClass;
				// Which ShareManager class is loaded depends on whether a "share" GMU config
				// exists. A missing class shows a toast instead of failing.
				if (GmuManager.getInstance().loadGmuConfig("share") != null) {
					shareClass = Class.forName("com.wellebex.sharegmu.manager.ShareManager");
				} else {
					shareClass = Class.forName("com.wellebex.share.manager.ShareManager");
				}
				Method shareMethod = shareClass.getMethod("getInstance");
				Object shareManapher = shareMethod.invoke(null);
				Method setShareParams = shareClass.getMethod("setShareParams", new Class[] { Context.class, String.class, String.class, String.class, Bitmap.class });
				setShareParams.invoke(shareManapher, getActivity(), titleStr, mRealWebView.getUrl(), "", bitmap);
				Method showShareDialog = shareClass.getMethod("showShareDialog");
				showShareDialog.invoke(shareManapher);
			} catch (ClassNotFoundException cnf) {
				Toast.makeText(getActivity(), "请加载分享组件才能进行分享", Toast.LENGTH_SHORT).show();
				cnf.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	private void informationCollect(String action, String position) {
		try {
			if (InformationCollection.getInstance() != null) {
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("position", position);
				if (action != null && action.startsWith("http")) {
					args.put("startpage", action);
					InformationCollection.getInstance().sendEvent("enter_web_external", args);
				} else {
					URI uri = URI.create(action);
					String scheme = uri.getAuthority();
					String frage = uri.getFragment();
					if (frage != null && !TextUtils.isEmpty(frage)) {
						InformationCollection.getInstance().sendEvent("enter_" + scheme + "_" + frage, args);
					} else {
						InformationCollection.getInstance().sendEvent("enter_" + scheme, args);
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onInitPage() {
		super.onInitPage();
		// Stores the WebView user agent under "light_current_ua" for other components to read.
		SharedPreferencesManager.setPreferenceValue("light_current_ua", mRealWebView.getWebSettings().getUserAgentString());
		try {
			// With showshare, a share icon becomes left_item and the configured left_item moves to
			// left_item2. With showShareButton, a "分享" title takes right_item and the old one
			// moves to right_item2.
			if (mGmuConfig != null && mGmuConfig.getInputParams() != null && mGmuConfig.getInputParams().has("showshare") && mGmuConfig.getInputParams().getBoolean("showshare")) {
				Bitmap mIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hlwg_share);
				String mLeftBtnIconBase64 = "base64://" + ImageTool.bitmapToBase64(mIconBitmap);
				JSONObject json = new JSONObject();
				json.putOpt("icon", mLeftBtnIconBase64);
				JSONObject mleftItem1 = mGmuConfig.getJsonValue("navigationbar", "left_item");
				mGmuConfig.setStringValue("navigationbar", "left_item", json);
				mGmuConfig.setStringValue("navigationbar", "left_item2", mleftItem1);
			} else if (mGmuConfig != null && mGmuConfig.getConfig() != null 
					&& mGmuConfig.getConfig().has("showShareButton") && mGmuConfig.getConfig().getBoolean("showShareButton")) {
				JSONObject mRightItem = mGmuConfig.getJsonValue("navigationbar", "right_item");
				JSONObject json = new JSONObject();
				json.putOpt("title", "分享");
				mGmuConfig.setStringValue("navigationbar", "right_item", json);
				mGmuConfig.setStringValue("navigationbar", "right_item2", mRightItem);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mRedPointerManager = new RedPointerManager();
		mRedPointerManager.register(getActivity(), getHeader(), mRedPointView);
		WaterMarkViewUtils.addWatermarkView(this);
		SplitRuleRegister splitRuleRegister = SplitRuleRegister.getInstance();
		splitRuleRegister.addFoldStateChangeListener(foldStateChangeListener);
	}

	@Override
	public void applyGmuConfigForTitleBar() {
		super.applyGmuConfigForTitleBar();

		boolean isCustomForceChecked = true;
		JSONObject inputParam = mInputParam;
		if (inputParam != null) {
			String title = mInputParam.optString("title");
			if (title == null || title.isEmpty()) {
				Bundle bundle = getArguments();
				if (bundle != null) {
					if (bundle.containsKey("bundle_key_gmu_title")) {
						title = bundle.getString("bundle_key_gmu_title");
					}
				}

			}
			if (!TextUtils.isEmpty(title)) {
				setTitle(title);
			}
			String subTitle = mInputParam.optString("subtitle", "");
			isCustomForceChecked = TextUtils.isEmpty(title) && TextUtils.isEmpty(subTitle);
		}

		// A custom title view is used when neither a title nor a subtitle was given, or when
		// mIsCustomForceCfg forces it.
		if (isCustomForceChecked || mIsCustomForceCfg) {
			dealCustomTitleView(searchJsonObject);
		}

		try {
			// 使用了系统提供的关闭按钮
			if (HybridCore.getInstance().getPageManager().canGoBack(mPageId) && mGmuConfig != null && mGmuConfig.getConfig() != null
					&& mGmuConfig.getConfig().has("showCloseButton") && mGmuConfig.getConfig().getBoolean("showCloseButton")) {
				// 网页可以后退
				if (mRealWebView != null && mRealWebView.canGoBack()) {
					// The close button goes in left button 1 unless a left_item is configured, in
					// which case it goes in left button 2. It is hidden when the WebView has no
					// history.
					if (mGmuConfig.getStringValue("navigationbar", "left_item") == null) {
						getHeader().getLeftBtn1().setVisibility(View.VISIBLE);
						getHeader().getLeftBtn1().setText(R.string.webgmu_page_close);
					} else {
						getHeader().getLeftBtn2().setVisibility(View.VISIBLE);
						getHeader().getLeftBtn2().setText(R.string.webgmu_page_close);
					}
				} else {// 网页不能后退，直接隐藏
					if (mGmuConfig.getStringValue("navigationbar", "left_item") == null) {
						getHeader().getLeftBtn1().setVisibility(View.GONE);
					} else {
						getHeader().getLeftBtn2().setVisibility(View.GONE);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onVisible() {
		super.onVisible();

		mRedPointerManager.setViewAppear(true);
		mRedPointerManager.showRedPointer();

		String title = null;
		// 当出现加载错误页面
		if (mErrorPage != null && mErrorPage.getVisibility() == View.VISIBLE) {
			title = mErrorPage.getTitle();
		} else {
			title = mRealWebView.getTitle();
		}

		if (!isUseCustomTitle && isPage()) {
			if (!isPreLoad()) {
				setTitle(title);
			}
			save2GmuConfig("title", title);
		}

		if (getActivity() instanceof PageBaseActivity) {
			if (!isPreLoad()) {
				((IHybridPage) getActivity()).setTabBarCallback(mTabBarCallback);
			}

			if (!isUseCustomTitle) {
				fetchSubtitle();
			}

			if (getActivity() instanceof PageBaseActivity) {
				// The appear notification is sent here only when the activity has not just been
				// started, the page is not loading, and action_stfs is unset.
				if (!((PageBaseActivity) getActivity()).isStartedActivity() && !isLoading() && TextUtils.isEmpty(AppConfig.getConfig("action_stfs"))) {
					notityPageAppear();
				}
			}


		}

		refreshBackButtonStatus();

		if (observeScreenShot) {
			ScreenShotListenManager.getInstance().registerScreeShotListening(onScreenShotListener);
		}

		if (!mIsLoading && getActivity() != null && !getActivity().isFinishing()) {
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("gmu", Context.MODE_PRIVATE);
			final String urlSchemeKey = sharedPreferences.getString("urlSchemeKey", "");
			if (!TextUtils.isEmpty(urlSchemeKey)) {
				final JSONObject schemeParams = new JSONObject();
				try {
					String params = sharedPreferences.getString(urlSchemeKey, "");
					schemeParams.put(urlSchemeKey, params);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Pending app-jump parameters are handed to LightJSBridge.onAppJump after 1000 ms.
				// The stored keys are removed right away, not when the script runs, so each jump
				// is delivered at most once.
				mRealWebView.postDelayed(new Runnable() {
					@Override
					public void run() {
						String appJumpJS = "try{LightJSBridge.onAppJump(" + schemeParams.toString() + ");}catch(e){}";
						// evaluateJavascript exists from API 19. Older versions run the script
						// through a javascript: URL.
						if (Build.VERSION.SDK_INT >= 19) {
							mRealWebView.evaluateJavascript(appJumpJS,null);
						} else {
							mRealWebView.loadUrl("javascript:" + appJumpJS);
						}
					}
				}, 1000);

				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.remove("urlSchemeKey");
				editor.remove(urlSchemeKey);
				editor.apply();
			}
		}

		if (getActivity() instanceof PageBaseActivity && isPreLoad() == false) {
			((PageBaseActivity) getActivity()).setBackButtonClickListener(new PageBaseActivity.IBackButtonClick() {
				@Override
				public void onClick() {
					if (getHeader() != null) {
						onBackButtonClicked(getHeader().getBackBtn());
					}
				}
			});
		}

		schemeCallback();
	}

	@Override
	public void refreshBackButtonStatus() {
		boolean canGoBackInPage = false;
		if(getHeader() != null){
			// In split mode without a tab action, back is allowed only when this page is not the
			// first within its activity. With a tab action, an embedded wrapper activity decides
			// instead.
			if (GmuSplitParamsReader.splitEnable()) {
				if(TextUtils.isEmpty(GmuSplitParamsReader.tabAction())){
					if(HybridCore.getInstance().getPageManager().getPageIndexWithinActivityRank(mPageId) <= 1){
						canGoBackInPage = false;
					}else{
						canGoBackInPage = true;
					}
				}else{
					boolean isActivityEmbedded = SplitRuleRegister.getInstance().isActivityEmbedded(getActivity());
					if(isActivityEmbedded && getActivity() instanceof SplitFragmentWrapperActivity){
						canGoBackInPage = ((SplitFragmentWrapperActivity)getActivity()).canGoBack();
					}else{
						if(HybridCore.getInstance().getPageManager().getPageIndexWithinActivityRank(mPageId) <= 1){
							canGoBackInPage = false;
						}else{
							canGoBackInPage = true;
						}
					}
				}
			} else {
				canGoBackInPage = HybridCore.getInstance().getPageManager().canGoBack(mPageId);
			}
			// Back is shown if the WebView has history, or if the page stack can go back and this
			// is not a split placeholder page.
			boolean backShown = showBackButton && ((mRealWebView != null && mRealWebView.canGoBack()) || (canGoBackInPage && isSplitPlaceHolderPage == false));
			// 当前url包含about:blank且页面数不超过2时，不显示后退按钮
			if (mRealWebView.getUrl() != null) {
				// With at most two pages, a history that leads back to about:blank would only show
				// a blank screen, so the button is hidden.
				if (mRealWebView.getUrl().contains("about:blank") && HybridCore.getInstance().getPageManager().getPageCount() <= 2) {
					backShown = false;
				}
			}
	
			//双层白屏，如果webView能回退，但是回退显示about:blank，后退键不显示
			if (mRealWebView != null) {
				if (mRealWebView.canGoBack()) {
					WebBackForwardList webBackForwardList = mRealWebView.copyWebBackForwardList();
					// canGoBack() being true means the current index is at least 1, so the
					// previous history entry always exists here.
					WebHistoryItem webHistoryItem = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1);
					if ("about:blank".equals(webHistoryItem.getUrl()) && HybridCore.getInstance().getPageManager().getPageCount() <= 2) {
						backShown = false;
					}
				}
			}
	
			if (backShown) {
	            if (getHeader() != null)
	            {
	                getHeader().getBackBtn().setVisibility(View.VISIBLE);
	            }
			} else {
				// requestLayout makes the header re-measure after the button is removed.
				getHeader().getBackBtn().setVisibility(View.GONE);
				getHeader().getBackBtn().requestLayout();
			}
		}
	}

}
