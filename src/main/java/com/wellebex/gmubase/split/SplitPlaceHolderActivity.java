/*
 * Shows the placeholder page beside the first-level page in tab split mode. Before the base
 * activity is created, it turns the configured tabSplitAction into a gmu JSON, builds the
 * GmuConfig and fragment class for it, and stores them as extras on its own intent.
 */
package com.wellebex.gmubase.split;

import android.os.Bundle;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.TemplateItem;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;

import org.json.JSONObject;

public class SplitPlaceHolderActivity extends FragmentWrapperActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        String placeholderUrl = GmuSplitParamsReader.tabAction();
        //如果没找到初始化的占位页路径，跳过参数构建
        if (!TextUtils.isEmpty(placeholderUrl)) {
            //将配置的占位页路径解析成gmuJson，取出其中参数，构建gmuConfig
            JSONObject gmuJson = GmuManager.getInstance().parseGmuUrl(GmuManager.getInstance().replaceParamsForString(placeholderUrl));
            if (gmuJson != null) {
                GmuConfig gmuConfig = GmuManager.getInstance().parseGmuConfig(gmuJson.optString("template"), gmuJson.optString("pageid"), gmuJson.optJSONObject("args"));
                TemplateItem templateItem = HybridCore.getInstance().getTemplateParser().getTemplate(gmuJson.optString("template"));
                //缓存加载fragment所需的参数
                getIntent().putExtra("bundle_key_fragment_class", templateItem.getClassname());
                // Stores the raw configured URL, not the one with parameters replaced.
                getIntent().putExtra("bundle_key_gmu_url", placeholderUrl);
                getIntent().putExtra("bundle_key_gmu_config", gmuConfig);
                getIntent().putExtra("bundle_key_is_split_placeholder", true);
            }
        }
        // Runs last so the extras are already on the intent; with an empty action or an unparsable
        // URL, the base activity starts without them.
        super.onCreate(savedInstanceState);

    }

}
