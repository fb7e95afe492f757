/*
 * Shows a bottom-anchored dialog with a title, a close button and a grid of icon-and-label items,
 * each of which runs its own click listener. Callers create it with a context, add items and set a
 * title, then call show. The layout is rebuilt from the items added so far each time show runs.
 * The context is held weakly and must still be an Activity when the dialog is shown, or nothing
 * appears. dismiss and isShowing act on the dialog from the latest show.
 */
package com.wellebex.share.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.wellebex.gmubase.R;
import com.wellebex.gmubase.manager.HybridCore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ActionSheetDialog {
	private static final String TAG = ActionSheetDialog.class.getSimpleName();
	private AlertDialog mDialog;//窗口
	/**
	 * Held weakly, so a context that has been collected before show reads as null and the dialog
	 * is not shown.
	 */
	private WeakReference<Context> mContext;//上下文
	private ArrayList<ActionItem> mItems;//更多音定义元素列表
	private String mTitle;//标题

	public ActionSheetDialog(Context context) {
		mContext = new WeakReference<Context>(context);
		mItems = new ArrayList<>();
	}

	/**
	 * 添加条目
	 */
	public void addActionItem(ActionItem action) {
		mItems.add(action);
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	/**
	 * 显示弹窗
	 */
	public void show() {
		// Callable from any thread. Off the main thread it reposts itself to the main handler, so
		// showOnMainThread always runs on the main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showOnMainThread();
		} else {
			HybridCore.mainHandler.post(this::show);
		}
	}

	private void showOnMainThread() {
		// One check covers both a collected context and a non-Activity one; either case only logs
		// and returns.
		if (mContext.get() == null || !(mContext.get() instanceof Activity)) {
			Log.e(TAG, "Context must be instance of activity");
			return;
		}
		// Each call builds and shows a new dialog and overwrites mDialog, so dismiss and
		// isShowing only reach the latest one.
		mDialog = new AlertDialog.Builder(mContext.get()).show();
		LinearLayout layout = (LinearLayout) View.inflate(mContext.get(), R.layout.hlgb_share_dialog, null);
		((TextView) layout.findViewById(R.id.share_title)).setText(mTitle);
		layout.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		mDialog.setContentView(layout);
		GridView shareGridView = layout.findViewById(R.id.share_gridView);

		// Each item becomes a map whose keys match the adapter's from-array, so itemImage binds to
		// R.id.itemImage and itemText to R.id.itemName. Grid position i therefore stands for
		// mItems index i.
		ArrayList<HashMap<String, Object>> gridViewList = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < mItems.size(); i++) {
			HashMap<String, Object> itemHashMap = new HashMap<String, Object>();
			itemHashMap.put("itemImage", mItems.get(i).iconId);
			itemHashMap.put("itemText", mItems.get(i).text);
			gridViewList.add(itemHashMap);
		}
		//生成适配器的Item和动态数组对应的元素
		SimpleAdapter adapter = new SimpleAdapter(mContext.get(), gridViewList,// 数据源
			R.layout.hlgb_share_diaglog_gridview_item,// 显示布局
			new String[]{"itemImage", "itemText"}, // 数据每一项对应的名称
			new int[]{R.id.itemImage, R.id.itemName});
		shareGridView.setAdapter(adapter);
		shareGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow mItems order, so the position alone picks the item whose
				// listener runs; the bound check keeps an out-of-range position from throwing.
				if (position < mItems.size()) {
					mItems.get(position).onClickListener.onClick(view);
				}
			}
		});

		// Applied after the content is set: the window spans the full width, takes only the height
		// its content needs and sits at the bottom of the screen.
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.gravity = Gravity.BOTTOM;
		mDialog.getWindow().setAttributes(lp);


	}

	/**
	 * 隐藏弹窗
	 */
	public void dismiss() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	/**
	 * 弹窗是否显示
	 */
	public boolean isShowing() {
		if (mDialog != null) {
			return mDialog.isShowing();
		} else {
			return false;
		}
	}

	/**
	 * One grid entry. The dialog reads only text, iconId and onClickListener; id is just stored
	 * and exposed through its getter and setter.
	 */
	public static class ActionItem {
		private String text;
		private int iconId;
		private int id;
		private View.OnClickListener onClickListener;

		public ActionItem(String text, int iconId, int id, View.OnClickListener onClickListener) {
			this.text = text;
			this.iconId = iconId;
			this.id = id;
			this.onClickListener = onClickListener;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public int getIconId() {
			return iconId;
		}

		public void setIconId(int iconId) {
			this.iconId = iconId;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}
	}
}
