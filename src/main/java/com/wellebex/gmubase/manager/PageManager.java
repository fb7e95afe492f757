/*
 * Tracks an app's stack of pages, which may be activities, fragments or IHybridPage objects, as an
 * ordered list of page ids (bottom first, current page last) plus a map from each id to a
 * PageObject wrapper. pushPage and storePage register pages, and the back family removes ids from
 * the top of the list down to a target index and closes the wrapped pages. When those methods
 * empty the map they call HybridCore.exitXUIMode. Hidden pages move between the stack list and
 * mHiddenPageList, while mAppStatusList holds floor indices that back operations refuse to go
 * below. mPageInfoList keeps one history entry per page id and is trimmed through removeInfo
 * whenever an id leaves the stack.
 */
package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wellebex.gmubase.split.GmuSplitParamsReader;
import com.wellebex.gmubase.split.LmaSplitParamReader;
import com.wellebex.gmubase.split.SplitRuleRegister;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MultiProcessConfigHelper;
import com.wellebex.gmubase.widget.IBackInterceptable;
import com.wellebex.gmubase.widget.IHybridPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Constructors are protected, so instances come from subclasses or this package; each constructor
 * run replaces the instance that getInstance returns.
 */
public class PageManager {
	private static final String TAG = PageManager.class.getName();

	/**
	 * Holds stacked, hidden and stored pages alike, so an id can be in this map without being in
	 * mHybridPageList (see storePage and hidePage).
	 */
	protected Map<String, PageObject> mCachePageMap;

	/**
	 * Page ids in stack order, where index 0 is the bottom and the last index is the current page.
	 * Copy-on-write iteration does not throw when entries are removed concurrently, and the
	 * removal loops also synchronize on this list.
	 */
	protected List<String> mHybridPageList;

	/**
	 * Ids taken off the stack by hidePage; a plain ArrayList, which removeHiddenPage guards by
	 * synchronizing on it.
	 */
	protected ArrayList<String> mHiddenPageList;

	/**
	 * When true and the top page is a Fragment, back targets size-1 (only the top entry) instead
	 * of size-2 (the top two entries).
	 */
	protected boolean hasCustomPageManager = false;

	protected ArrayList<PageInfoItem> mPageInfoList;

	/**
	 * Null unless given to the String constructor; backButtonClick and closeActivity read it.
	 */
	private String mMiniAppKey = null;

	/**
	 * Double-press exit counter: 0 means no recent first-level back press, and 1 means one press
	 * within the last 3000 ms.
	 */
	int count = 0;

    /**
     * When set, it is notified instead of popping whenever a back request would reach index 0 or
     * the first level.
     */
    public PageBackIndex0Interface pageBackIndex0Listener = null;

    public interface PageBackIndex0Interface {
        void onReceivePageBackIndex0();
    }

	/**
	 * One object can match several checks (a Fragment may also be an IHybridPage), so close tests
	 * isHybridPage before isActivity and isFragment.
	 */
	protected class PageObject {
		private Object mObject;
		String mPageId;
		boolean mIsCached;

		public PageObject() {
			mObject = null;
			mPageId = null;
			mIsCached = false;
		}

		public PageObject(Object obj, String pageId, boolean isCached) {
			mObject = obj;
			mPageId = pageId;
			mIsCached = isCached;
		}

		/**
		 * A hybrid page reports its own id, which may differ from the key it was stored under;
		 * other pages return the id given at construction.
		 */
		public String getPageId() {
			if (mObject == null)
				return "";
			else if (mObject instanceof IHybridPage) {
				return ((IHybridPage) mObject).getPageId();
			} else
				return mPageId;
		}

		public Object getObject() {
			return mObject;
		}

		/**
		 * A hybrid page decides its own cached state, and the constructor flag applies only to
		 * plain activities and fragments.
		 */
		public boolean isCached() {
			if (isHybridPage()) {
				return ((IHybridPage) mObject).isCached();
			}

			return mIsCached;
		}

		public boolean isActivity() {
			if (mObject == null)
				return false;
			else
				return (mObject instanceof FragmentActivity);
		}

		public boolean isFragment() {
			if (mObject == null)
				return false;
			else
				return (mObject instanceof Fragment);
		}

		public boolean isHybridPage() {
			if (mObject == null)
				return false;
			else
				return (mObject instanceof IHybridPage);
		}

		/**
		 * A hybrid fragment is closed only while attached to an activity. A plain fragment is
		 * removed through a committed transaction on its host's support fragment manager, and a
		 * detached one is left untouched.
		 */
		public void close() {
			if (isHybridPage()) {
				if (isFragment()) {
					if (((Fragment) mObject).getActivity() != null) {
						((IHybridPage) mObject).close();
					}
				} else {
					((IHybridPage) mObject).close();
				}
			} else if (isActivity()) {
				((FragmentActivity) mObject).finish();
			} else if (isFragment()) {
				Fragment fragment = (Fragment) mObject;
				FragmentActivity act = fragment.getActivity();
				if (act != null) {
					FragmentTransaction ft = act.getSupportFragmentManager()
							.beginTransaction();
					ft.remove((Fragment) mObject);
					ft.commit();
				}
			}
		}

		public void prepareToClose() {
			if (mObject != null && isHybridPage()) {
				((IHybridPage) mObject).prepareToClose();
			}
		}

        /**
         * Mirrors hidePage: a cached fragment was hidden and is shown again, while an uncached one
         * was detached and is reattached. An activity only has its window made visible.
         */
        public void showPage() {
            if (isActivity()) {
                ((FragmentActivity) mObject).setVisible(true);
            } else if (isFragment()) {
                Fragment fragment = (Fragment) mObject;
                // An already visible fragment needs no transaction. The next line relies on the
                // fragment being attached, since it reads getActivity.
                if (fragment.isVisible()) return;
                FragmentTransaction transaction = fragment.getActivity().getSupportFragmentManager().beginTransaction();
                if (isCached()) {
                    transaction.show(fragment);
                } else {
                    transaction.attach(fragment);
                }
                transaction.commit();
            }
        }

        /**
         * A cached fragment is hidden and keeps its view, while an uncached one is detached so its
         * view is torn down; showPage reverses each case.
         */
        public void hidePage() {
            if (isActivity()) {
                ((FragmentActivity) mObject).setVisible(false);
            } else if (isFragment()) {
                Fragment fragment = (Fragment) mObject;
				if (!fragment.isVisible())
					return;
				FragmentTransaction transaction = fragment.getActivity().getSupportFragmentManager().beginTransaction();
				if (isCached()) {
					transaction.hide((Fragment) mObject);
				} else {
					transaction.detach((Fragment) mObject);
				}
				transaction.commit();
			}
		}

	}

	/**
	 * Publishes this object as the static instance before creating the collections. The stack list
	 * is copy-on-write, but the hidden and info lists are not.
	 */
	protected PageManager() {
		mInstance = this;
		mCachePageMap = new ConcurrentHashMap<String, PageObject>();
		mHybridPageList = new CopyOnWriteArrayList<String>();
		mHiddenPageList = new ArrayList<String>();
		mPageInfoList = new ArrayList<PageInfoItem>();
	}

	/**
	 * Logs and returns null when no manager has been constructed yet.
	 */
	@Deprecated
	protected static PageManager getInstance() {
		if (mInstance == null) {
			LogUtils.d(TAG, "PageManager hasn't been created, please first create it by new PageManager().");
		}
		return mInstance;
	}

	private static PageManager mInstance;

	protected PageManager(String appKey) {
		this();
		mMiniAppKey = appKey;
	}

	public void back() {
		back(true);
	}

	/**
	 * Refuses to go back when the target index is at or below the newest floor from
	 * entryNewAppStatus. For example, with 5 ids and an activity on top the target is 4, so a
	 * floor of 4 stops the call. noAnim=true ends in backWithAnim with -1,-1 (plain finish), and
	 * false passes 0,0 to overridePendingTransition.
	 */
	public void back(boolean noAnim) {
		int toPageIndex = 0;

		if (mAppStatusList != null && mAppStatusList.size() > 0) {
			if (hasCustomPageManager && (getCurrentPage() instanceof Fragment)) {
				// The target index is computed here only for the floor check; the same three-way
				// choice is repeated below to pick the index actually popped.
				toPageIndex = mHybridPageList.size() - 1;
			} else if ((getCurrentPage() instanceof Fragment)) {
				toPageIndex = mHybridPageList.size() - 2;
			} else {
				toPageIndex = mHybridPageList.size() - 1;
			}
			if (toPageIndex <= (Integer) mAppStatusList
					.get(mAppStatusList.size() - 1)) {
				return;
			}
		}

		if (hasCustomPageManager && (getCurrentPage() instanceof Fragment)) {
			if (noAnim) {
				back(mHybridPageList.size() - 1);
			} else {
				backWithAnim(mHybridPageList.size() - 1, 0, 0);
			}
		} else if ((getCurrentPage() instanceof Fragment)) {
			if (noAnim)
				back(mHybridPageList.size() - 2);
			else
				backWithAnim(mHybridPageList.size() - 2, 0, 0);

		} else {
			if (noAnim)
				back(mHybridPageList.size() - 1);
			else
				backWithAnim(mHybridPageList.size() - 1, 0, 0);
		}
	}

    public void setPageBackIndex0Listener(PageBackIndex0Interface pageBackIndex0Listener) {
        this.pageBackIndex0Listener = pageBackIndex0Listener;
    }

	/**
	 * 此处传入位置的Page及其下的Page全部删除
	 *
	 * @param index
	 */
	public void back(int index) {
		// Animations of -1 make backWithAnim finish activities without calling
		// overridePendingTransition.
		backWithAnim(index, -1, -1);
	}

    /**
     * Removes backNum ids starting at pageId and moving down the stack. For example, with
     * [a,b,c,d], pageId c and backNum 2, it removes c and then b, leaving [a,d]; ids above pageId
     * stay.
     */
    public void backFromByPageId(String pageId, int backNum, boolean noAnim) {
        List<Object> fragList = new ArrayList<Object>();
        String id = "";
        synchronized (mHybridPageList) {
            // 从pageId所在位置开始向下删除backNum个Page
            int toPageIndex = mHybridPageList.indexOf(pageId);
            int upToPageIndex = toPageIndex - backNum;
            for (int i = toPageIndex; i > upToPageIndex; i--) {
                id = mHybridPageList.remove(i);
                PageObject page = mCachePageMap.remove(id);
                removeInfo(id);
                if (page != null)
                    page.prepareToClose();
                if (page != null && page.isActivity()) {
                    FragmentActivity a = (FragmentActivity) page.getObject();
                    if (!a.isFinishing()) {
                        if (noAnim) {
                            a.finish();
                        } else {
                            a.finish();
                            a.overridePendingTransition(0, 0);
                        }
                    }
                } else if (page != null && page.isFragment()) {
                    Fragment fragment = (Fragment) page.getObject();
                    FragmentActivity act = fragment.getActivity();
                    if (act != null) {
                        FragmentManager fm = act.getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // A fragment whose host has no back-stack entries is not removed by
                        // transaction. Its host is queued so the second pass can finish the whole
                        // activity instead.
                        if (fm.getBackStackEntryCount() == 0 && act != null) {
                            fragList.add(act);
                        } else {
                            ft.remove(fragment);
                            ft.commit();
                        }
                    }
                }
            }
        }

        if (fragList.size() == 0) {
            return;
        }

        // Second pass: each queued host that is itself on the stack is removed from both
        // collections and from history and then finished. The break stops the search after the
        // first match for that host.
        synchronized (mHybridPageList) {
            for (int i = 0; i < fragList.size(); i++) {
                for (int j = 0; j < mHybridPageList.size(); j++) {
                    Object objTag = fragList.get(i);
                    id = mHybridPageList.get(j);
                    PageObject pageObj = mCachePageMap.get(id);
                    if (pageObj != null && objTag.equals(pageObj.getObject())) {
                        // remove the page
                        mHybridPageList.remove(j);
                        mCachePageMap.remove(id);
                        removeInfo(id);
                        ((FragmentActivity) objTag).finish();
                        break;
                    }
                }
            }
        }

        // An empty map means no pages are left, so hybrid mode is exited.
        if (mCachePageMap == null || mCachePageMap.size() == 0) {
            HybridCore.getInstance().exitXUIMode();
        }
    }

	/**
	 * 此处传入位置的Page及其下的Page全部删除
	 *
	 * @param index
	 */
	public void backWithAnim(int index, int enterAnim, int exitAnim) {
        // Index 0 would pop the whole stack, so only the listener is notified. A negative index
        // still proceeds: clearAllPages passes -1, and the i > -1 guard then lets every entry be
        // popped.
        if (index == 0) {
            if (pageBackIndex0Listener != null)
                pageBackIndex0Listener.onReceivePageBackIndex0();
            return;
        }

		// Declared but never filled in this method; unlike backButtonClick, an empty-back-stack
		// fragment does not queue its host here.
		List<Object> fragList = new ArrayList<Object>();
		String id = "";
		synchronized (mHybridPageList) {
			// Pops from the top down to and including index. For example, size 5 and index 3
			// removes the entries at 4 and 3.
			for (int i = mHybridPageList.size() - 1; i >= index; i--) {
				if (i > -1) {
					id = mHybridPageList.remove(i);
					PageObject page = mCachePageMap
							.remove(id);
					// History and the map are cleared before closing, so lookups made from the
					// page's close callbacks no longer see it.
					removeInfo(id);
					if (page != null)
						page.prepareToClose();
					if (page != null && page.isActivity()) {
						FragmentActivity a = (FragmentActivity) page
								.getObject();
						if (!a.isFinishing()) {
							// Either animation being -1 means the default transition; otherwise
							// the given resources are applied right after finish.
							if (enterAnim != -1 && exitAnim != -1) {
								a.finish();
								a.overridePendingTransition(enterAnim, exitAnim);
							} else {
								a.finish();
							}
						}
					} else if (page != null && page.isFragment()) {
						Fragment fragment = (Fragment) page.getObject();
						FragmentActivity act = fragment.getActivity();
						if (act != null) {
							FragmentManager fm = act.getSupportFragmentManager();
							FragmentTransaction ft = fm.beginTransaction();
							// With an empty back stack the fragment is left attached to its host
							// and only its id leaves the stack.
							if (fm.getBackStackEntryCount() == 0 && act != null) {
								// 最后一个回退栈条目，不关闭宿主Activity
							} else {
								ft.remove(fragment);
								ft.commit();
							}
						}
					}
				}
			}
		}

		if (mCachePageMap == null || mCachePageMap.size() == 0) {
			HybridCore.getInstance().exitXUIMode();
		}
	}

	/**
	 * Same as a hardware back press without the home-button flag.
	 */
	public void backButtonClick() {
		backButtonClick(false);
	}

	/**
	 * 硬件返回按键处理，处于一级页面时判断是否退出程序
	 */
	public void backButtonClick(boolean withHomeButtonClick) {

        // Floor check as in back(boolean): a target at or below the newest recorded floor ends the
        // call with no action.
        int toPageIndex = 0;
		if (mAppStatusList != null && mAppStatusList.size() > 0) {
            if (mHybridPageList == null) return;
			if (hasCustomPageManager && (getCurrentPage() instanceof Fragment)) {
				toPageIndex = mHybridPageList.size() - 1;
			} else if ((getCurrentPage() instanceof Fragment)) {
				toPageIndex = mHybridPageList.size() - 2;
			} else {
				toPageIndex = mHybridPageList.size() - 1;
			}
            if (toPageIndex <= (Integer) mAppStatusList.get(mAppStatusList.size() - 1)) {
                return;
            }
		}

		if (mHybridPageList == null) return;

		// Recomputed target used by the pop below; the floor block above only decides whether to
		// return.
		if (hasCustomPageManager && (getCurrentPage() instanceof Fragment)) {
			toPageIndex = mHybridPageList.size() - 1;
		} else if ((getCurrentPage() instanceof Fragment)) {
			toPageIndex = mHybridPageList.size() - 2;
		} else {
			toPageIndex = mHybridPageList.size() - 1;
		}

        boolean atFirstLevel = false;

		// With split layout on, first level is judged by activity rank, meaning the number of
		// Activity pages below the current id, instead of by stack index.
		if (GmuSplitParamsReader.splitEnable()) {
			boolean hasPlaceHolder = false;
			int activityRank;
			// Mini-program mode ranks the topmost activity id, and other modes rank the top page
			// id. For example, with [A0, A1] and A1 on top the rank is 1.
			if (HybridCore.getInstance().isMiniProgramAppMode(HybridCore.getInstance().getCurrentXUIKey())) {
				hasPlaceHolder = !TextUtils.isEmpty(LmaSplitParamReader.getCurrentPlaceHolderPath());
				activityRank = getPageIndexWithinActivityRank(getCurrentActivityId());
			} else {
				hasPlaceHolder = !TextUtils.isEmpty(GmuSplitParamsReader.tabAction());
				activityRank = getPageIndexWithinActivityRank(getCurrentPageId());
			}

            // 判断页面是否属于一级页面
			if (!hasPlaceHolder){ // 无placeHolder
				boolean isMainActivity = activityRank <= 1
                        && HybridCore.getInstance().getPageManager().getCurrentActivity().isTaskRoot();
				atFirstLevel = isMainActivity;
            } else if (SplitRuleRegister.getInstance().isActivityEmbedded(HybridCore.getInstance().getCurrentActivity())) {// 有placeHolder且处于分栏
                boolean currPageIsTabPage = false;
                boolean isFirstLevelPage = false;
                if (HybridCore.getInstance().isMiniProgramAppMode(HybridCore.getInstance().getCurrentXUIKey())) {
                    currPageIsTabPage = activityRank <= 1;
                    isFirstLevelPage = currPageIsTabPage;
                } else {
                    if (!TextUtils.isEmpty(mMiniAppKey)) {
                        isFirstLevelPage = (withHomeButtonClick);
                    } else {
                        currPageIsTabPage = activityRank <= 2;
                        isFirstLevelPage = currPageIsTabPage;
                    }
                }

                atFirstLevel = isFirstLevelPage;
            } else {// 有placeHolder但未分栏：按首页判断
                boolean isTabPage = false;
                if (activityRank <= 1){
                    isTabPage = true;
                }

                boolean isMainActivity = isTabPage && HybridCore.getInstance().getCurrentActivity().isTaskRoot();

                atFirstLevel = isMainActivity;
            }
		} else {

            // Split off: first level means the target index is 0 or less and the current activity
            // is the task root.
            boolean isMainActivity = (toPageIndex <= 0 && HybridCore.getInstance().getCurrentActivity().isTaskRoot());
			atFirstLevel = (isMainActivity);
        }

		// At first level the listener takes priority over the built-in double-press exit and the
		// pop below; the method returns without popping either way.
		if (atFirstLevel) {
            if (pageBackIndex0Listener != null) {
                pageBackIndex0Listener.onReceivePageBackIndex0();
            } else {
                if (TextUtils.isEmpty(mMiniAppKey) || HybridCore.getInstance().isMiniProgramAppMode(mMiniAppKey) || GmuSplitParamsReader.tabAction().startsWith("gmu://miniapp") || withHomeButtonClick) {
                    // The first press shows a centred toast and arms the counter, and a press
                    // within 3000 ms stops the service, clears global events and all pages, then
                    // kills processes.
                    if (count == 0) {
                        count++;
                        Toast toast = Toast.makeText(HybridCore.getInstance().getContext(), "再按一次退出程序", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 20);
                        toast.show();
                        // The no-argument Handler binds to the calling thread's Looper, so this
                        // path has to run on a looper thread such as the main thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (count > 0) {
                                    count = 0;
                                }
                            }
                        }, 3000);
                    } else if (count == 1) {
                        MultiProcessConfigHelper.stopService(HybridCore.getInstance().getContext());
                        HybridCore.getInstance().clearGlobalEventData();
                        clearAllPages();
                        killAppProcess();
                    }
                }
            }
			return;
		}

		// Same pop as backWithAnim without animations, except that hosts whose back stack is empty
		// are queued here and finished in the second pass.
		List fragList = new ArrayList();
		String id = "";
		synchronized (mHybridPageList) {
			for (int i = mHybridPageList.size() - 1; i >= toPageIndex; i--) {
				if (i > -1) {
					id = mHybridPageList.remove(i);
					PageObject page = mCachePageMap
							.remove(id);
					removeInfo(id);
					if (page != null)
						page.prepareToClose();
					if (page != null && page.isActivity()) {
						FragmentActivity a = (FragmentActivity) page
								.getObject();
						if (!a.isFinishing()) {
							a.finish();
						}
					} else if (page != null && page.isFragment()) {
						Fragment fragment = (Fragment) page.getObject();
						FragmentActivity act = fragment.getActivity();
						if (act != null) {
							FragmentManager fm = act
									.getSupportFragmentManager();
							FragmentTransaction ft = fm
									.beginTransaction();
							if (fm.getBackStackEntryCount() == 0 && act != null) {
								// 最后一个回退栈条目，稍后关闭宿主Activity
								fragList.add(act);

							} else {
								ft.remove(fragment);
								ft.commit();
							}
						}
					}
				}
			}
		}

		if (fragList.size() == 0) {
			return;
		}

		// Removes each queued host from the stack, map and history and finishes it, matching by
		// equals against the wrapped objects.
		synchronized (mHybridPageList) {
			for (int i = 0; i < fragList.size(); i++) {
				for (int j = 0; j < mHybridPageList.size(); j++) {
					Object obj = fragList.get(i);
					id = mHybridPageList.get(j);
					PageObject pageObj = mCachePageMap.get(id);
					if (pageObj != null
							&& obj.equals(pageObj.getObject())) {
						// remove the page
						mHybridPageList.remove(j);
						mCachePageMap.remove(id);
						removeInfo(id);
						((FragmentActivity) obj).finish();
						break;
					}
				}
			}
		}

		if (mCachePageMap == null || mCachePageMap.size() == 0) {
			HybridCore.getInstance().exitXUIMode();
		}
	}

	/**
	 * Matches each wrapper's getPageId rather than the stack key, then pops that page and
	 * everything above it. A null id targets size-2, popping the top two, and an id that is not
	 * found pops nothing.
	 */
	public void back(String pageId) {
		int toPageIndex = mHybridPageList.size() - 1;
		boolean isFoundToPage = true;
		if (pageId == null) {
			toPageIndex--;
		} else {
			isFoundToPage = false;
			synchronized (mHybridPageList) {
				for (int i = mHybridPageList.size() - 1; i > -1; i--) {
					String pid = mHybridPageList.get(i);
					if (pageId.equals(
							mCachePageMap.get(pid).getPageId())) {
						toPageIndex = i;
						isFoundToPage = true;
						break;
					}
				}
			}
		}

		if (isFoundToPage) {
			back(toPageIndex);
		}
	}

	/**
	 * Matches when theClass is the page's own class or a subclass of it, because isAssignableFrom
	 * is called on the page's class. Iteration follows ConcurrentHashMap order, which is
	 * unspecified, so with several matches any one may be returned.
	 */
	public Object getPageInstance(Class<?> theClass) {
		if (theClass != null) {
			for (Map.Entry<String, PageObject> entry : mCachePageMap
					.entrySet()) {
				String pageId = entry.getKey();
				PageObject pageObject = entry.getValue();
				if (pageObject != null) {
					Object o = pageObject.getObject();
					if (o != null) {
						if (o.getClass().isAssignableFrom(theClass)) {
							return o;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * 此处传入位置的Page下的Page全部删除
	 * 使用方式：如果想返回到某一个页面栈，应该传入该页面的pageId
	 *
	 * @param pageId
	 */
	public void backTo(String pageId) {
		// Compares stack keys directly and pops only pages above the match by passing index+1. For
		// example, backTo(b) on [a,b,c,d] calls back(2) and leaves [a,b]; a null id calls
		// back(size-1), popping the top page.
		int toPageIndex = mHybridPageList.size() - 1;
		boolean isFoundToPage = true;
		if (pageId == null) {
			toPageIndex--;
		} else {
			isFoundToPage = false;
			synchronized (mHybridPageList) {
				for (int i = mHybridPageList.size() - 1; i > -1; i--) {
					String pid = mHybridPageList.get(i);
					if (pageId.equals(pid)) {
						toPageIndex = i;
						isFoundToPage = true;
						break;
					}
				}
			}
		}

		if (isFoundToPage) {
			back(toPageIndex + 1);
		}
	}

	/**
	 * 后退，
	 *
	 * @param index 后退次数
	 */
	public void backForward(int index) {
		backForward(index, true);
	}

	/**
	 * Calls back(noAnim) index times and stops early once fewer than 3 pages remain, or fewer than
	 * 4 with split on and a placeholder path set. For example, index 5 on four activities stops
	 * after two backs, leaving 2 pages.
	 */
	public void backForward(int index, boolean noAnim) {
		if (mHybridPageList == null || index <= 0)
			return;
		for (int i = 0; i < index; i++) {
			back(noAnim);
			if (GmuSplitParamsReader.splitEnable() && !TextUtils.isEmpty(LmaSplitParamReader.getCurrentPlaceHolderPath())) {
				if (getPageCount() < 4)
					return;
			} else {
				if (getPageCount() < 3)
					return;
			}
		}
	}

	/**
	 * 可拦截的后退方法，需要处理不知道具体后退了多少页的问题（如：支持page的拦截）
	 * @param index
	 * @param noAnim
	 */
	public void backForwardWithIntercept(int index, boolean noAnim) {
		// The top page, if IBackInterceptable, may absorb part of the request, and its return
		// value is subtracted from index. Each call pops one step and recurses with one step
		// fewer, asking the new top page again. For example, index 3 with an interceptor returning
		// 1 gives two steps.
		if (index <= 0 || mHybridPageList == null || mHybridPageList.size() == 0)
			return;

		int interceptIndex = 0;
		Object obj = getCurrentPage();
		if (obj instanceof IBackInterceptable) {// 需要拦截
			interceptIndex = ((IBackInterceptable) obj).onInterceptBackRequest(index);
		}

		int backStep = index - interceptIndex;
		if (backStep <= 0) return;

		int toPageIndex = 0;
		if (mAppStatusList != null && mAppStatusList.size() > 0) {
			if (hasCustomPageManager && (getCurrentPage() instanceof Fragment)) {
				toPageIndex = mHybridPageList.size() - 1;
			} else if ((getCurrentPage() instanceof Fragment)) {
				toPageIndex = mHybridPageList.size() - 2;
			} else {
				toPageIndex = mHybridPageList.size() - 1;
			}
			if (toPageIndex <= (Integer) mAppStatusList
					.get(mAppStatusList.size() - 1)) {
				return;
			}
		}
		if (hasCustomPageManager && (getCurrentPage() instanceof Fragment)) {
			toPageIndex = mHybridPageList.size() - 1;

		} else if ((getCurrentPage() instanceof Fragment)) {
			toPageIndex = mHybridPageList.size() - 2;

		} else {
			toPageIndex = mHybridPageList.size() - 1;
		}

        // A target of 0 would remove the root page, so the listener is notified instead.
        if (toPageIndex <= 0) {
            if (pageBackIndex0Listener != null)
                pageBackIndex0Listener.onReceivePageBackIndex0();
            return;
        }
		if (noAnim) {
			backWithAnim(toPageIndex, -1, -1);
		} else {
			backWithAnim(toPageIndex, 0, 0);
		}

		// Same stop thresholds as backForward; below them no further step is attempted.
		if (GmuSplitParamsReader.splitEnable() && !TextUtils.isEmpty(LmaSplitParamReader.getCurrentPlaceHolderPath())) {
			if (getPageCount() < 4)
				return;
		} else {
			if (getPageCount() < 3)
				return;
		}

		backStep = backStep - 1;
		backForwardWithIntercept(backStep, noAnim);

	}

	/**
	 * Returns the wrapped object of the last id, or null when the stack is empty or that id has no
	 * wrapper.
	 */
	public Object getCurrentPage() {

		PageObject pageObject = null;
		Object obj = null;
		if (mHybridPageList != null && mHybridPageList.size() > 0) {
			String pageId = mHybridPageList.get(mHybridPageList.size() - 1);
			pageObject = mCachePageMap.get(pageId);
            if (pageObject != null) {
				obj = pageObject.getObject();
			}
		}
		return obj;
	}

	/**
	 * Scans from the bottom, so it returns the lowest Fragment on the stack rather than the
	 * topmost.
	 */
	public Object getCurrentFragment() {
		Object obj = null;
		if (mHybridPageList == null || mCachePageMap == null)
			return obj;
		for (String pageId : mHybridPageList) {
			if (mCachePageMap.containsKey(pageId)) {
				obj = mCachePageMap.get(pageId).getObject();
				if (obj instanceof Fragment)
					return obj;
			}
		}
		return null;
	}

	/**
	 * Walks down from the top and returns the key of the first page that is an Activity, or ""
	 * when none is found.
	 */
	public String getCurrentActivityId() {
		if (mHybridPageList == null || mHybridPageList.size() <= 0)
			return "";

		for (int i = mHybridPageList.size() - 1; i >= 0; i--) {
			String pageId = mHybridPageList.get(i);
			Object s = getPage(pageId);
			if (s instanceof Activity) {
				return pageId;
			}
		}
		return "";
	}

	public String getCurrentPageId() {
		if (mHybridPageList != null && mHybridPageList.size() > 0) {
			return mHybridPageList.get(mHybridPageList.size() - 1);
		}
		return null;
	}

    /**
     * For a fragment on top this returns its host. If the fragment is detached, it falls back to
     * the entry just below when that entry is an activity, and otherwise returns null.
     */
    public FragmentActivity getCurrentActivity() {
        FragmentActivity act = null;
        if (mHybridPageList != null && mHybridPageList.size() > 0) {
            String id = mHybridPageList.get(mHybridPageList.size() - 1);
            PageObject pageObject = mCachePageMap.get(id);
            if (pageObject == null)
                return null;
            if (pageObject.isActivity()) {
                return (FragmentActivity) pageObject.getObject();
            } else if (pageObject.isFragment()) {
                Fragment f = (Fragment) pageObject.getObject();
                act = f.getActivity();
                if (act == null && mHybridPageList.size() > 1) {
                    id = mHybridPageList.get(mHybridPageList.size() - 2);
                    pageObject = mCachePageMap.get(id);
                    if (pageObject != null && pageObject.isActivity()) {
                        act = (FragmentActivity) pageObject.getObject();
                    }
                }
                return act;
            } else if (pageObject.isHybridPage()) {
                return ((IHybridPage) pageObject.getObject())
                        .getActivity();
            }
        }
        return null;
    }

	/**
	 * Returns the lowest activity on the stack, skipping fragments and ids without wrappers.
	 */
	public FragmentActivity getFirstActivity() {
		String pageId;
		if (mHybridPageList != null) {
			for (int i = 0; i < mHybridPageList.size(); i++) {
				pageId = mHybridPageList.get(i);
				PageObject page = mCachePageMap.get(pageId);
				if (page != null && page.isActivity()) {
					return (FragmentActivity) page.getObject();
				}
			}
		}
		return null;
	}

	/**
	 * Out-of-range indexes, including negative ones, return null instead of throwing.
	 */
	public Object getPageAt(int index) {

		PageObject pageObject = null;
		Object obj = null;

		if (mHybridPageList.size() > index && index >= 0) {
			String pageId = mHybridPageList.get(index);
			pageObject = mCachePageMap.get(pageId);
            if (pageObject != null) {
				obj = pageObject.getObject();
			}
		}

		return obj;
	}

	/**
	 * index counts activities from the top, starting at 1: 1 is the topmost activity and 2 the
	 * next below. An index of 0 or less never reaches zero and returns null.
	 */
	public Object getLastActivityPageAt(int index) {

		PageObject pageObject = null;
		String pageId;
		int findActivity = index;
		for (int i = mHybridPageList.size() - 1; i >= 0; i--) {
			pageId = mHybridPageList.get(i);
			pageObject = mCachePageMap.get(pageId);
			if (pageObject != null && pageObject.isActivity()) {
				findActivity--;
				if(0==findActivity){
					return pageObject.getObject();
				}
			}
		}

		return null;
	}

	/**
	 * Searches from the top, so a duplicated id returns its highest position.
	 */
	public int getPageIndex(String pageId) {
		if (pageId == null) {
			return -1;
		} else {
			synchronized (mHybridPageList) {
				for (int i = mHybridPageList.size() - 1; i > -1; i--) {
					String pid = mHybridPageList.get(i);
					if (pageId.equals(pid)) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Counts Activity pages before pageId. With [A0, F1, A2, F3], F3 gives 2 and A2 gives 1; an id
	 * that is not on the stack gives the count of all activities.
	 */
	public int getPageIndexWithinActivityRank(String pageId) {
		int activityIndex = 0;

		String id;
		for (int i = 0; i < mHybridPageList.size(); i++) {
			id = mHybridPageList.get(i);
			if (id.equals(pageId)) { // found current pageId
				return activityIndex;
			} else {
				Object s = getPage(id);
				if (s instanceof Activity) {
					activityIndex++;
				}
			}
		}
		return activityIndex;
	}

	/**
	 * True when at least two activities sit below pageId.
	 */
	public boolean canGoBack(String pageId) {
		return getPageIndexWithinActivityRank(pageId) > 1;
	}

	public int getPageCount() {
		if (mHybridPageList == null) {
			return 0;
		}
		return mHybridPageList.size();
	}

	/**
	 * Ids without a wrapper are skipped rather than counted.
	 */
	public int getActivityPageCount() {// 当前PageManager管理的Activity页面总数
		int activityPagecount = 0;
		if (mHybridPageList == null) {
			return activityPagecount;
		}
		for (String key : mHybridPageList) {
			if (mCachePageMap.get(key) == null) {
				continue;
			}
			if (mCachePageMap.get(key).isActivity()) {
				++activityPagecount;
			}
		}
		return activityPagecount;
	}

	/**
	 * Compares by identity against the wrapped objects of stacked ids only, so hidden or stored
	 * pages return false.
	 */
	public boolean containPage(Object page) {
		synchronized (mHybridPageList) {
			for (int i = mHybridPageList.size() - 1; i > -1; i--) {
				String pid = mHybridPageList.get(i);
				PageObject pageObject = mCachePageMap.get(pid);
				if (pageObject != null && pageObject.getObject() == page) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Reads the map alone, so it also finds hidden and stored pages; null and blank ids return
	 * null.
	 */
	public Object getPage(String pageId) {
		if (pageId != null && !TextUtils.isEmpty(pageId) && mCachePageMap != null) {
			synchronized (mCachePageMap) {
				PageObject pageObject = mCachePageMap.get(pageId);
				if (pageObject == null)
					return null;
				else
					return pageObject.getObject();
			}
		}
		return null;
	}

	/**
	 * Requires the key to equal the wrapper's getPageId and the page to be an instance of
	 * pageClass, so a hybrid page reporting a different id is not returned.
	 */
	public Object pageIsCreated(String pageID, Class<?> pageClass) {
		if (pageID != null && !TextUtils.isEmpty(pageID) && pageClass != null && mCachePageMap != null) {
			synchronized (mCachePageMap) {
				PageObject pageObject = mCachePageMap.get(pageID);
				if (pageObject != null && pageID.equals(pageObject.getPageId()) &&
						pageClass.isInstance(pageObject.getObject()))
					return pageObject.getObject();
			}
		}
		return null;
	}

	/**
	 * Accepts either the wrapper or the wrapped object, comparing the object by identity.
	 */
	public boolean isHiddenPage(Object page) {
		boolean isFound = false;
		if (mHiddenPageList != null) {
			int size = mHiddenPageList.size();
			for (int i = 0; i < size; i++) {
				String pageId = mHiddenPageList.get(i);
				if (mCachePageMap != null) {
					PageObject pageObject = mCachePageMap.get(pageId);
					if (pageObject != null && (pageObject.equals(page) || pageObject.getObject() == page)) {
						return true;
					}
				}
			}
		}
		return isFound;
	}

	/**
	 * @return 页面所在的Activity
	 */
	public FragmentActivity getContainerActivity(Object page) {
		if (page == null)
			return null;

		if (page instanceof IHybridPage) {
			return ((IHybridPage) page).getActivity();
		} else if (page instanceof Fragment) {
			return ((Fragment) page).getActivity();
		} else if (page instanceof FragmentActivity) {
			return (FragmentActivity) page;
		}
		return null;
	}

	/**
	 * Passes -1, so backWithAnim skips its index-0 listener check and pops every stacked id.
	 */
	public void clearAllPages() {
		back(-1);
	}

	/**
	 * Removes hidden ids from the end and drops their wrappers from the map without closing the
	 * pages.
	 */
	public void clearCachePages() {
		if (mHiddenPageList != null) {
			int size = mHiddenPageList.size();
			for (int i = size; i > 0; i--) {
				String pageId = mHiddenPageList.remove(i - 1);
				mCachePageMap.remove(pageId);
			}
		}
	}

	/**
	 * Matches with equals on the wrapped object, scanning every wrapper including hidden and
	 * stored ones.
	 */
	public boolean isCachedPage(Object page) {
		if (page != null && mCachePageMap != null) {
			synchronized (mCachePageMap) {
				for (Map.Entry<String, PageObject> entry : mCachePageMap.entrySet()) {
					PageObject pageObject = entry.getValue();
					if (pageObject != null && pageObject.getObject().equals(page)) {
						return pageObject.isCached();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Collects first and closes afterwards, closing every uncached wrapper except the activity
	 * that contains obj.
	 */
	private void clearNotCachePages(Object obj) {
		List<PageObject> pageList = new ArrayList<PageObject>();
		FragmentActivity containerActivity = null;
		containerActivity = getContainerActivity(obj);
		for (Map.Entry<String, PageObject> entry : mCachePageMap.entrySet()) {
			String pageId = entry.getKey();
			PageObject pageObject = entry.getValue();
			if (pageObject != null && !containerActivity.equals(pageObject.getObject())
					&& !pageObject.isCached()) {
				pageList.add(pageObject);
			}
		}
		for (PageObject pageObject : pageList) {
			pageObject.close();
		}
	}

	/**
	 * Accepts only hybrid pages, fragment activities and fragments. A page already wrapped only
	 * has the given id appended when absent, with no new wrapper. A new page stored under an
	 * existing id replaces that wrapper and appends the id a second time.
	 */
	public void pushPage(Object page, String pageId, boolean isCache) {
		if (page == null)
			return;
		if ((page instanceof IHybridPage) || (page instanceof FragmentActivity)
				|| (page instanceof Fragment)) {
			if (mCachePageMap == null) {
				return;
			}
			for (Map.Entry<String, PageObject> entry : mCachePageMap.entrySet()) {
				PageObject pageObject = entry.getValue();
				if (pageObject.getObject() == page) {
					if (!mHybridPageList.contains(pageId))
						mHybridPageList.add(pageId);
					return;
				}
			}

			// A missing id is generated as page_id_ plus a random UUID, so distinct anonymous
			// pages never share a key.
			if (pageId == null || TextUtils.isEmpty(pageId)) {
				pageId = "page_id_" + UUID.randomUUID().toString();
			}

			mCachePageMap.put(pageId, new PageObject(page, pageId, isCache));
			mHybridPageList.add(pageId);
		}
	}

	/**
	 * 加入支持Fragment
	 *
	 * @param page
	 * @param pageId
	 * @param isCache
	 */
	public void pushPage(Context act, Fragment page, String pageId,
						 boolean isCache) {
		// act is the host; when several wrappers hold it, the last one found in map iteration
		// supplies the host key. An existing wrapper under pageId is kept rather than replaced.
		if (page == null)
			return;

		if ((page instanceof IHybridPage) || (page instanceof Fragment)) {
			if (mCachePageMap == null) {
				return;
			}

			String oldKey = null;

			for (Map.Entry<String, PageObject> entry : mCachePageMap
					.entrySet()) {
				PageObject pageObject = entry.getValue();
				if (pageObject.getObject() == act) {
					oldKey = entry.getKey();
				}
			}

			if (pageId == null || TextUtils.isEmpty(pageId)) {
				pageId = "page_id_" + UUID.randomUUID().toString();
			}
			if (!mCachePageMap.containsKey(pageId)) {
				mCachePageMap.put(pageId, new PageObject(page, pageId, isCache));
			}

			if (mHybridPageList != null && !mHybridPageList.contains(pageId)) {

				// The fragment id goes before the first activity found after its host. With [A0,
				// A1] and host A0, this gives [A0, F, A1]. If no such activity exists, the id is
				// appended, as it is when the host is not in the map.
				int oldKeyPosition = mHybridPageList.size();
				// oldKeyPosition starts past the end, so no entry qualifies as an activity after
				// the host until the host id has been seen.
				boolean foundActivity = false;
				int insertPosition = -1;

				// 插入到宿主Activity之后的下一个Activity之前
				for (int i = 0; i < mHybridPageList.size(); i++) {
					String pageid = mHybridPageList.get(i);

					if (pageid.equals(oldKey)) {
						oldKeyPosition = i;
					}

					if (i > oldKeyPosition) {
						PageObject pageObj = mCachePageMap.get(pageid);
						if (pageObj != null && pageObj.getObject() instanceof Activity) {
							foundActivity = true;
						}
					}
					if (foundActivity) {
						insertPosition = i;
						break;
					}

				}

				if (insertPosition == -1) {
					mHybridPageList.add(pageId);
				} else {
					mHybridPageList.add(insertPosition, pageId);
				}
			}
		}
	}

	/**
	 * 仅缓存页面，不加入页面栈
	 *
	 * @param page
	 * @param pageId
	 * @param isCache
	 */
	public void storePage(Object page, String pageId, boolean isCache) {
		if (page == null)
			return;
		if (mCachePageMap == null) {
			return;
		}
		if ((page instanceof IHybridPage) || (page instanceof FragmentActivity)
				|| (page instanceof Fragment)) {
			for (Map.Entry<String, PageObject> entry : mCachePageMap
					.entrySet()) {
				PageObject pageObject = entry.getValue();
				if (pageObject.getObject() == page) {
					return;
				}
			}
			if (pageId == null || TextUtils.isEmpty(pageId)) {
				pageId = "page_id_" + UUID.randomUUID().toString();
			}
			mCachePageMap.put(pageId, new PageObject(page, pageId, isCache));
		}
	}

	/**
	 * @param page
	 */
	public void popPage(Object page) {
		// Finds the wrapper by identity and uses its getPageId as the key, then removes every
		// occurrence of that id from the stack (the loop does not break) without closing the page.
		if (mHybridPageList != null) {
			String pageId = "";
			int i;
			synchronized (mHybridPageList) {

				for (Map.Entry<String, PageObject> entry : mCachePageMap.entrySet()) {
					PageObject pageObject = entry.getValue();
					if (pageObject != null && pageObject.getObject() == page) {
						pageId = pageObject.getPageId();
						break;
					}
				}
				mCachePageMap.remove(pageId);
				for (i = mHybridPageList.size() - 1; i > -1; i--) {
					String tempPageId = mHybridPageList.get(i);
					if (pageId != null && pageId.equals(tempPageId)) {
						mHybridPageList.remove(i);
						removeInfo(tempPageId);
					}
				}
			}
		} else {

			System.exit(0);

		}
	}

	/**
	 * Closes the page before dropping it and removes only the topmost occurrence of its id. The
	 * key used is the wrapper's getPageId, so removal needs that to equal the stored key.
	 */
	public void removePage(Object page) {
		if (mHybridPageList != null) {
			int i = mHybridPageList.size() - 1;
			String pageId = "";
			synchronized (mHybridPageList) {
				for (Map.Entry<String, PageObject> entry : mCachePageMap.entrySet()) {
					PageObject pageObject = entry.getValue();
					if (pageObject != null && pageObject.getObject() == page) {
						pageId = pageObject.getPageId();
						pageObject.close();
						break;
					}
				}

				mCachePageMap.remove(pageId);
				for (; i > -1; i--) {
					String tempPageId = mHybridPageList.get(i);
					if (pageId != null && pageId.equals(tempPageId)) {
						mHybridPageList.remove(i);
						removeInfo(tempPageId);
						break;
					}
				}
			}
		}
	}

	/**
	 * Looks up and closes by key, then removes only the topmost occurrence from the stack.
	 */
	public void removePage(String pageId) {
		if (mHybridPageList != null) {
			int i = mHybridPageList.size() - 1;
			if (pageId == null) {
				return;
			}
			synchronized (mHybridPageList) {
				PageObject pageObject = mCachePageMap.remove(pageId);
				if (pageObject != null)
					pageObject.close();
				for (; i > -1; i--) {
					String tempPageId = mHybridPageList.get(i);
					if (tempPageId != null
							&& tempPageId.equals(pageId)) {
						mHybridPageList.remove(i);
						removeInfo(tempPageId);
						break;
					}
				}
			}
		}
	}

	/**
	 * 只移除一个pageId
	 */
	public void onlyRemoveOnePageById(String pageId) {
		if (mHybridPageList != null) {
			if (TextUtils.isEmpty(pageId))
				return;
			mHybridPageList.remove(pageId);
			removeInfo(pageId);

			if (mCachePageMap != null) {
				PageObject pageObject = mCachePageMap.remove(pageId);
				if (pageObject != null)
					pageObject.close();
			}
		}
	}

	/**
	 * Closes the page and removes its id from the hidden list; the stack list is not touched.
	 */
	public void removeHiddenPage(String pageId) {
		if (mHiddenPageList != null) {
			int i = mHiddenPageList.size() - 1;
			if (pageId == null) {
				return;
			}
			synchronized (mHiddenPageList) {
				PageObject pageObject = mCachePageMap.remove(pageId);
				if (pageObject != null)
					pageObject.close();
				for (; i > -1; i--) {
					String tempPageId = mHiddenPageList.get(i);
					if (tempPageId != null
							&& tempPageId.equals(pageId)) {
						mHiddenPageList.remove(i);
						break;
					}
				}
			}
		}
	}

	/**
	 * Bookkeeping only, with no UI change: moves the page's id out of the hidden list and appends
	 * it to the top of the stack unless it is already there.
	 */
	public void showPage(Object page) {

		String pageId = "";
		if (mCachePageMap != null) {
			for (Map.Entry<String, PageObject> entry : mCachePageMap.entrySet()) {
				PageObject pageObject = entry.getValue();
				if (pageObject.getObject() == page) {
					pageId = pageObject.getPageId();
					break;
				}
			}
		}

		if (mHiddenPageList != null) {
			int size = mHiddenPageList.size();
			for (int i = 0; i < size; i++) {
				String hiddenPageId = mHiddenPageList.get(i);
				if (hiddenPageId != null
						&& hiddenPageId.equals(pageId)) {
					mHiddenPageList.remove(i);
					break;
				}
			}
			if (mHybridPageList != null) {
				size = mHybridPageList.size();
				for (int i = 0; i < size; i++) {
					String pgId = mHybridPageList.get(i);
					if (pgId.equals(pageId)) {
						return;
					}
				}
				if (!TextUtils.isEmpty(pageId)) {
					mHybridPageList.add(pageId);
				}
			}
		}
	}

	/**
	 * Same move by id; the id is appended even when no wrapper exists for it.
	 */
	public void showPage(String pageId) {
		if (mHiddenPageList != null) {
			int size = mHiddenPageList.size();
			for (int i = 0; i < size; i++) {
				String hiddenPageId = mHiddenPageList.get(i);
				if (pageId != null
						&& pageId.equals(hiddenPageId)) {
					mHiddenPageList.remove(i);
					break;
				}
			}
			if (mHybridPageList != null) {
				size = mHybridPageList.size();
				for (int i = 0; i < size; i++) {
					String hybridPageId = mHybridPageList.get(i);
					if (hybridPageId != null && hybridPageId.equals(pageId)) {
						return;
					}
				}
				if (!TextUtils.isEmpty(pageId)) {
					mHybridPageList.add(pageId);
				}
			}
		}
	}

	/**
	 * Moves the id from the stack to the hidden list and drops its history entry; the wrapper
	 * stays in the map so showPage can bring it back.
	 */
	public void hidePage(Object page) {
		String pageId = "";
		for (Map.Entry<String, PageObject> entry : mCachePageMap.entrySet()) {
			PageObject pageObject = entry.getValue();
			if (pageObject.getObject() == page) {
				pageId = pageObject.getPageId();
				break;
			}
		}
		if (mHybridPageList != null) {
			int size = mHybridPageList.size();
			for (int i = 0; i < size; i++) {
				String hybridPageId = mHybridPageList.get(i);
				if (hybridPageId != null
						&& hybridPageId.equals(pageId)) {
					mHybridPageList.remove(i);
					removeInfo(hybridPageId);
					break;
				}
			}
			if (mHiddenPageList != null) {
				size = mHiddenPageList.size();
				for (int i = 0; i < size; i++) {
					String pgId = mHiddenPageList.get(i);
					if (pgId.equals(pageId)) {
						return;
					}
				}
				if (!TextUtils.isEmpty(pageId)) {
					mHiddenPageList.add(pageId);
				}
			}
		}
	}

	/**
	 * Removes only the first stack occurrence, and an id that is not on the stack is still added
	 * to the hidden list.
	 */
	public void hidePage(String pageId) {
		if (mHybridPageList != null) {
			int size = mHybridPageList.size();
			for (int i = 0; i < size; i++) {
				String hybridPageId = mHybridPageList.get(i);
				if (pageId != null && pageId.equals(hybridPageId)) {
					mHybridPageList.remove(i);
					removeInfo(pageId);
					break;
				}
			}
			if (mHiddenPageList != null) {
				size = mHiddenPageList.size();
				for (int i = 0; i < size; i++) {
					String hiddenPageId = mHiddenPageList.get(i);
					if (hiddenPageId != null && hiddenPageId.equals(pageId)) {
						return;
					}
				}
				if (!TextUtils.isEmpty(pageId)) {
					mHiddenPageList.add(pageId);
				}
			}
		}
	}

	/**
	 * 使用自行定义的PageManager
	 *
	 * @param hasCustom
	 */
	public void setHasCustomPageManager(boolean hasCustom) {
		hasCustomPageManager = hasCustom;
	}

	/**
	 * Stack of floor indices; only the newest (last) entry bounds back, backButtonClick and
	 * backForwardWithIntercept.
	 */
	protected ArrayList mAppStatusList;

	/**
	 * Records the page count minus the offset. For example, 6 pages with offset 1 gives a floor of
	 * 5, so back is refused while its target index is 5 or less.
	 */
	public void entryNewAppStatus(int nOffsetPageCount) {
		if (mAppStatusList == null) {
			mAppStatusList = new ArrayList();
		}

		mAppStatusList.add(Integer.valueOf(getPageCount() - nOffsetPageCount));
	}

	/**
	 * Drops the newest floor and pops every page at or above it. For example, a floor of 5 removes
	 * index 5 upward, while a floor of 0 only notifies the listener.
	 */
	public void exitNewAppStatus() {
		if (mAppStatusList != null && mAppStatusList.size() > 0) {
			int startIndex = (Integer) mAppStatusList.get(mAppStatusList
					.size() - 1);
			mAppStatusList.remove(mAppStatusList.size() - 1);
			back(startIndex);
		}
	}

	/**
	 * True when more than floor+2 pages exist. With exactly floor+2, it is true only if the two
	 * pages above the floor have different containers or are both fragments. For example, [A0, F1]
	 * with F1 hosted by A0 and floor 0 returns false.
	 */
	@Deprecated
	public boolean canGoBack() {
		boolean nRetVal = false;
		int nPageCount = getPageCount();

		int nStartIndex = 0;
		if (mAppStatusList != null && mAppStatusList.size() > 0) {
			nStartIndex = (Integer) mAppStatusList.get(mAppStatusList
					.size() - 1);
		}
		nStartIndex += 2;
		if (nPageCount > nStartIndex) {
			nRetVal = true;
		} else if (nPageCount == nStartIndex) {
			Object oPage = this.getPageAt(nStartIndex - 2);
			Object oPageNext = this.getPageAt(nStartIndex - 1);
			if (getContainerActivity(oPage) != getContainerActivity(oPageNext)
					|| (oPage instanceof Fragment
					&& oPageNext instanceof Fragment)) {
				nRetVal = true;
			}
		}

		return nRetVal;
	}

	public ArrayList getHistory() {
		return mPageInfoList;
	}

	/**
	 * Ignores an item whose page id is already recorded, keeping the first entry.
	 */
	public void recordInfo(PageInfoItem info) {
		if (mPageInfoList != null && info != null) {
			int len = mPageInfoList.size();
			for (int j = 0; j < len; j++) {
				PageInfoItem item = mPageInfoList.get(j);
				if (item != null && item.getPageid().equals(info.getPageid()))
					return;
			}
			mPageInfoList.add(info);
		}

	}

	public PageInfoItem getPageInfo(String argu) {
		if (mPageInfoList != null) {
			int len = mPageInfoList.size();
			for (int j = 0; j < len; j++) {
				PageInfoItem item = mPageInfoList.get(j);
				if (item != null && item.getPageid().equals(argu)) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Removes only the first entry with that page id.
	 */
	public void removeInfo(String argu) {
		if (mPageInfoList != null) {
			int len = mPageInfoList.size();
			int k = -1;
			for (int j = 0; j < len; j++) {
				PageInfoItem item = mPageInfoList.get(j);
				if (item != null && item.getPageid().equals(argu)) {
					k = j;
					break;
				}
			}
			if (k != -1)
				mPageInfoList.remove(k);
		}
	}

	/**
	 * Process shutdown here is entirely the mini-app task and process cleanup below.
	 */
	public void killAppProcess() {
		killMiniappProcess();
	}

	// 杀死小程序的ActivityTask及其他进程
	public void killMiniappProcess() {
		try {
			ActivityManager activityManager = (ActivityManager) HybridCore.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(30);
			for (int i = 0; i < runningTasks.size(); i++) {
				if (runningTasks.get(i).baseActivity.getShortClassName().contains("LMA")) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						for (int j = 0; j < activityManager.getAppTasks().size(); j++) {
							// Running tasks are matched to app tasks by task id, re-querying
							// getAppTasks on each step.
							if (activityManager.getAppTasks().get(j).getTaskInfo().id == runningTasks.get(i).id) {
								activityManager.getAppTasks().get(j).finishAndRemoveTask();
							}

						}
					}
				}
			}
			List<ActivityManager.RunningAppProcessInfo> appList = activityManager.getRunningAppProcesses();
			if (appList == null || appList.size() == 0) {
				return;
			}
			for (ActivityManager.RunningAppProcessInfo app : appList) {
				if (app.pid != android.os.Process.myPid()) { // 杀死当前进程以外的进程
					android.os.Process.killProcess(app.pid);
				}
			}
		} catch (Exception e) {
			LogUtils.e("killMiniappProcess", e.getMessage());
		}
	}

	// 关闭小程序启动页所在的ActivityTask
	public void closeActivity() {
		// Finds the first running task whose base activity is in the AppConfig.getAppId() package
		// with a short class name equal to the mini app's configured splashPage, then finishes and
		// removes the app task with that id.
		ActivityManager activityManager = (ActivityManager) HybridCore.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(30);
		String packageName = AppConfig.getAppId();
		JSONObject confObj = MiniAppInfo.getConfig(mMiniAppKey);
		String pageFullPath = "";
		int taskId = 0;
		if (confObj != null)
			pageFullPath = confObj.optString("splashPage");
		for (int i = 0; i < runningTasks.size(); i++) {
			if (packageName.equals(runningTasks.get(i).baseActivity.getPackageName()) && runningTasks.get(i).baseActivity.getShortClassName().equals(pageFullPath)) {
				taskId = runningTasks.get(i).id;
				break;
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			for (int j = 0; j < activityManager.getAppTasks().size(); j++) {
				if (activityManager.getAppTasks().get(j).getTaskInfo().id == taskId) {
					activityManager.getAppTasks().get(j).finishAndRemoveTask();
				}
			}
		}
	}

	/**
	 * Returns the stack ids in order, bottom first, as formatted by List.toString.
	 */
	public String getPageListStr() {
		return mHybridPageList.toString();
	}

}
