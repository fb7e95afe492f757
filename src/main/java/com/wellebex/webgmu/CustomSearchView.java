/*
 * Replaces the header's title with a single-line search field and hands the submitted text to the
 * listener. A null activity or header leaves the header unchanged, and a null config leaves the
 * field with no hint and no text.
 */
package com.wellebex.webgmu;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.wellebex.gmubase.Interface.ISearchHeaderCallBack;
import com.wellebex.gmubase.widget.NavBarLayout;

import org.json.JSONObject;

/**
 * A search box in place of the header's title. Its config gives the hint ("placeholder") and the
 * starting text ("text"); the search key hands the text to the listener.
 */
public class CustomSearchView {

    public void init(FragmentActivity activity, NavBarLayout header, JSONObject config, final ISearchHeaderCallBack listener) {
        if (activity == null || header == null) {
            return;
        }
        final EditText searchBox = new EditText(activity);
        searchBox.setSingleLine(true);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        if (config != null) {
            // optString gives an empty string for a missing key, so a config without a placeholder
            // sets an empty hint.
            searchBox.setHint(config.optString("placeholder"));
            String text = config.optString("text");
            if (!TextUtils.isEmpty(text)) {
                searchBox.setText(text);
            }
        }
        // Every editor action, not only search, passes the current text. Returning true marks the
        // action as handled, so its default handling is skipped.
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (listener != null) {
                    listener.searchOnClick(v.getText().toString());
                }
                return true;
            }
        });
        header.setCustomTitleView(searchBox);
    }
}
