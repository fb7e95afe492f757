package com.wellebex.gmubase.split;

import android.os.Bundle;

import com.wellebex.gmubase.widget.FragmentWrapperActivity;

import java.util.concurrent.atomic.AtomicInteger;

public class SplitFragmentWrapperActivity extends FragmentWrapperActivity {
    public static final String INTENT_FROM_PLACEHOLDER_ACTIVITY = "from_placeholder_activity";
    public static final String INTENT_FROM_SPLIT_FRAGMENT_WRAPPER_ACTIVITY = "from_split_fragment_wrapper_activity";
    /**
     * Counts live instances across the process. It goes up in onCreate and down in onDestroy.
     */
    public static final AtomicInteger SPLIT_ACTIVITY_COUNT = new AtomicInteger(0);
    private boolean fromPlaceHolderActivity = false;
    private boolean fromSplitFragmentWrapperActivity = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        fromSplitFragmentWrapperActivity = getIntent().getBooleanExtra(INTENT_FROM_SPLIT_FRAGMENT_WRAPPER_ACTIVITY, false);
        fromPlaceHolderActivity = getIntent().getBooleanExtra(INTENT_FROM_PLACEHOLDER_ACTIVITY, false);
        //设置全局计数器
        SPLIT_ACTIVITY_COUNT.incrementAndGet();

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SPLIT_ACTIVITY_COUNT.decrementAndGet();
    }

    /**
     * Outside tab mode, back is always allowed. In tab mode, an embedded page may go back only
     * when it was opened from another wrapper or from the placeholder. Otherwise the live count
     * decides: another live instance must be below this one.
     */
    public boolean canGoBack() {
        boolean isEmbedded = SplitRuleRegister.getInstance().isActivityEmbedded(this);
        if (GmuSplitParamsReader.isTabMode()) {
            if (isEmbedded) {
                return fromSplitFragmentWrapperActivity || fromPlaceHolderActivity;
            } else {
                return SPLIT_ACTIVITY_COUNT.get() > 1;
            }
        } else {
            return true;
        }
    }
}
