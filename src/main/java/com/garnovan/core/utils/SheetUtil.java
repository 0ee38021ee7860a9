/*
 * Shows a centered QMUI bottom sheet with a cancel button and one row per item, and sends a tap to
 * that item's own click listener together with its tag.
 */
package com.garnovan.core.utils;

import android.content.Context;

import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;

public class SheetUtil {

    public static void show(Context context, final Item... items) {
        if (context == null) return;
        QMUIBottomSheet.BottomListSheetBuilder builder = new QMUIBottomSheet.BottomListSheetBuilder(context)
                .setGravityCenter(true)
                .setAddCancelBtn(true)
                .setOnSheetItemClickListener((dialog, itemView, position, tag) -> {
                    dialog.dismiss();
                    // Rows are added in the same order as the items, so the clicked position
                    // indexes straight into the array. The sheet is dismissed before the listener
                    // runs, and an item without a listener only closes the sheet.
                    Item item = items[position];
                    if (item.getCall() != null)
                        item.getCall().click(item.getTag(), item);
                });
        for (Item i : items) {
            builder.addItem(i.getText());
        }
        builder.build().show();
    }

    public static class Item {
        private Object tag;
        private String text;
        private OnClickListener call;

        public Object getTag() {
            return tag;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public OnClickListener getCall() {
            return call;
        }

        public void setCall(OnClickListener call) {
            this.call = call;
        }
    }

    public interface OnClickListener {
        void click(Object tag, Item item);
    }

}
