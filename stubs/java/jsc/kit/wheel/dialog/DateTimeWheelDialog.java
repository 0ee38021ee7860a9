/*
 * Stand-in for the wheel date dialog (jsc.kit.wheel.dialog), which no package registry serves:
 * Android's DatePicker in a dialog with a cancel and an OK button, each handing its callback the
 * picked date.
 */
package jsc.kit.wheel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public class DateTimeWheelDialog extends Dialog {
    private final DatePicker picker;
    private final Button cancelButton;
    private final Button okButton;
    private int showLevel = 2;

    public DateTimeWheelDialog(Context context) {
        super(context);
        picker = new DatePicker(context);
        cancelButton = new Button(context);
        okButton = new Button(context);
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(cancelButton);
        buttons.addView(okButton);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(picker);
        root.addView(buttons);
        setContentView(root);
    }

    /** How fine the picked date is: 0 the year, 1 the month, 2 the day. */
    public void configShowUI(int level) {
        showLevel = level;
    }

    public void setCancelButton(CharSequence text, OnClickCallBack callBack) {
        bind(cancelButton, text, callBack);
    }

    public void setOKButton(CharSequence text, OnClickCallBack callBack) {
        bind(okButton, text, callBack);
    }

    /** The picker keeps its date within start and end. */
    public void setDateArea(Date start, Date end, boolean keepInArea) {
        picker.setMinDate(start.getTime());
        picker.setMaxDate(end.getTime());
    }

    public void updateSelectedDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    public Date getSelectedDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(picker.getYear(), showLevel < 1 ? 0 : picker.getMonth(), showLevel < 2 ? 1 : picker.getDayOfMonth());
        return calendar.getTime();
    }

    /** A callback that returns false lets the dialog close. */
    private void bind(Button button, CharSequence text, OnClickCallBack callBack) {
        button.setText(text);
        button.setOnClickListener(view -> {
            if (callBack == null || !callBack.callBack(view, getSelectedDate())) {
                dismiss();
            }
        });
    }

    public interface OnClickCallBack {
        boolean callBack(View view, Date selectedDate);
    }
}
