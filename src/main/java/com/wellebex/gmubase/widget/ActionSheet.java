/*
 * Shows a dialog anchored to the bottom of the screen, with one row per added action and a final
 * cancel row. addActionItem collects actions in order, and show turns them into rows only when it
 * runs, so items must be added before showing. Each show rebuilds the whole layout from the
 * current list. The dialog window is made transparent and full-width, and its height wraps the
 * rows at the screen bottom.
 */
package com.wellebex.gmubase.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.gmubase.R;

import java.util.ArrayList;

/**
 * A list of actions at the bottom of the screen with a cancel line under it. Choosing an action
 * runs its listener and leaves the sheet open (its opener closes it when the action's result
 * comes); cancel, back or a touch outside close it.
 */
public class ActionSheet extends Dialog {

    /**
     * Kept in insertion order, which is the top-to-bottom order of the rows; adding the same item
     * twice yields two rows.
     */
    private final ArrayList<ActionItem> mItems = new ArrayList<>();

    public ActionSheet(Context context) {
        super(context);
        // Must run before any content is set, which show does later; otherwise the dialog's title
        // area would take space above the rows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
    }

    public void addActionItem(ActionItem item) {
        mItems.add(item);
    }

    @Override
    public void show() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(getContext().getResources().getColor(R.color.hlgb_action_sheet_bg));
        for (final ActionItem item : mItems) {
            TextView itemView = createItemView(item.text, item.iconId);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null listener makes the row inert; the sheet stays open either way.
                    if (item.onClickListener != null) {
                        item.onClickListener.onClick(v);
                    }
                }
            });
            layout.addView(itemView);
        }
        TextView cancelView = createItemView(getContext().getString(R.string.hlgb_action_sheet_cancel), 0);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Of all the rows, only this one dismisses the sheet.
                dismiss();
            }
        });
        layout.addView(cancelView);
        setContentView(layout);

        Window window = getWindow();
        // Clears the default dialog frame so only the layout's own background shows, edge to edge.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        super.show();
    }

    private TextView createItemView(String text, int iconId) {
        TextView itemView = new TextView(getContext());
        itemView.setText(text);
        itemView.setGravity(Gravity.CENTER);
        itemView.setTextSize(17);
        itemView.setTextColor(getContext().getResources().getColor(R.color.hlgb_action_sheet_text));
        // An iconId of 0 sets no drawable, so the cancel row and icon-less items show text only;
        // any icon sits to the left of the text.
        itemView.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getContext().getResources().getDimensionPixelSize(R.dimen.hlgb_action_sheet_item_height)));
        return itemView;
    }

    /**
     * One action: its text, an optional icon (0 for none) and what it does.
     */
    public static class ActionItem {
        private final String text;
        private final int iconId;
        private final View.OnClickListener onClickListener;

        public ActionItem(String text, int iconId, View.OnClickListener onClickListener) {
            this.text = text;
            this.iconId = iconId;
            this.onClickListener = onClickListener;
        }
    }
}
