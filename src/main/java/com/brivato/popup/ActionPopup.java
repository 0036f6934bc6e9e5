/*
 * Builds its popup afresh on every show. A white LinearLayout gets one padded TextView per
 * ActionItem, in the order added, with a one-pixel grey divider before each item except the first
 * and those marked first. The list goes into a focusable PopupWindow dropped below the anchor. A
 * click dismisses that window before calling the selection listener, and any dismissal, whether by
 * click or by an outside touch, reaches the DismissListener.
 */
package com.brivato.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup menu anchored on a view, listing its ActionItems one under another. Picking an item
 * tells the OnOptionSelectedListener its index and action id, then closes the popup.
 */
public class ActionPopup {

    public interface OnOptionSelectedListener {
        void onOptionSelected(ActionPopup source, int index, int actionId);
    }

    public interface DismissListener {
        void onDismiss();
    }

    private final Context context;
    private final int orientation;
    /**
     * Items stay across show calls; each show builds the rows from the current list.
     */
    private final ArrayList<ActionItem> items = new ArrayList<ActionItem>();
    private OnOptionSelectedListener optionSelectedListener;
    private DismissListener dismissListener;
    /**
     * Replaced on each show; a click dismisses whichever window was shown last.
     */
    private PopupWindow window;

    /** orientation: 1 lists the items vertically, any other value horizontally. */
    public ActionPopup(Context context, int orientation) {
        this.context = context;
        this.orientation = orientation;
    }

    public void addActionItem(ActionItem item) {
        items.add(item);
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        optionSelectedListener = listener;
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    public void show(View anchor) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(orientation == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        list.setBackgroundColor(Color.WHITE);
        // 12 dp in pixels for the current density; for example, 24 px at density 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            final ActionItem item = items.get(i);
            // The i > 0 test keeps a divider from leading the list even when no item is marked
            // first.
            if (!item.first && i > 0) {
                View divider = new View(context);
                divider.setBackgroundColor(Color.LTGRAY);
                // The divider is 1 px thick across the list's other axis: full width in a vertical
                // list, full height in a horizontal one.
                list.addView(divider, orientation == 1 ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                        : new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            TextView option = new TextView(context);
            option.setText(item.title);
            option.setPadding(padding, padding, padding, padding);
            option.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
            option.setSelected(item.selected);
            // Grey text marks an item that is already chosen; the item still takes clicks.
            option.setTextColor(item.selected ? Color.GRAY : Color.BLACK);
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first means the DismissListener runs before the selection
                    // listener.
                    window.dismiss();
                    if (optionSelectedListener != null) {
                        optionSelectedListener.onOptionSelected(ActionPopup.this, index, item.actionId);
                    }
                }
            });
            list.addView(option);
        }
        // A focusable window takes the touches and the back key while it is shown.
        window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setOutsideTouchable(true);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
        // The window opens below the anchor's bottom-left corner.
        window.showAsDropDown(anchor);
    }
}
