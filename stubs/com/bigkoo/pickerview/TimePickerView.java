// Stand-in for Android-PickerView 3.x's TimePickerView (not served by any registry here), with the
// members the app calls. It is a working year/month/day picker: the custom layout set with
// setLayoutRes must hold NumberPickers with the ids year, month and day; it is shown in a dialog at
// the bottom of the screen, and returnData() hands the wheels' date to the OnTimeSelectListener.
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.CustomListener;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    private final Builder builder;
    private final Dialog dialog;
    private NumberPicker year, month, day;

    private TimePickerView(Builder b) {
        builder = b;
        Context ctx = b.context;
        View view = LayoutInflater.from(ctx).inflate(b.layoutRes, null);
        year = wheel(view, "year", 0, 1900, 2100, b.date.get(Calendar.YEAR));
        month = wheel(view, "month", 1, 1, 12, b.date.get(Calendar.MONTH) + 1);
        day = wheel(view, "day", 2, 1, b.date.getActualMaximum(Calendar.DAY_OF_MONTH), b.date.get(Calendar.DAY_OF_MONTH));
        NumberPicker.OnValueChangeListener fitDays = (p, o, n) -> {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(year.getValue(), month.getValue() - 1, 1);
            day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
        };
        year.setOnValueChangedListener(fitDays);
        month.setOnValueChangedListener(fitDays);
        if (b.customListener != null) b.customListener.customLayout(view);
        dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(b.outSideCancelable);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private static View find(View root, String name) {
        Context ctx = root.getContext();
        return root.findViewById(ctx.getResources().getIdentifier(name, "id", ctx.getPackageName()));
    }

    private NumberPicker wheel(View root, String name, int index, int min, int max, int value) {
        NumberPicker p = (NumberPicker) find(root, name);
        // Labelled values: min..max, or 1..31 for the day wheel, whose max follows the month.
        String label = builder.label[index] == null ? "" : builder.label[index];
        String[] shown = new String[index == 2 ? 31 : max - min + 1];
        for (int i = 0; i < shown.length; i++) shown[i] = (min + i) + label;
        p.setMinValue(min);
        p.setDisplayedValues(shown);
        p.setMaxValue(max);
        p.setValue(value);
        p.setVisibility(builder.type[index] ? View.VISIBLE : View.GONE);
        return p;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /** Hands the picked date (midnight of the picked day) to the listener. */
    public void returnData() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year.getValue(), month.getValue() - 1, Math.min(day.getValue(), day.getMaxValue()));
        builder.listener.onTimeSelect(c.getTime(), null);
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private Calendar date = Calendar.getInstance();
        private int layoutRes;
        private CustomListener customListener;
        private boolean[] type = {true, true, true, true, true, true};
        private String[] label = new String[6];
        private boolean outSideCancelable = true;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        public Builder setLayoutRes(int res, CustomListener customListener) {
            this.layoutRes = res;
            this.customListener = customListener;
            return this;
        }

        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        public Builder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
            this.label = new String[]{year, month, day, hours, mins, seconds};
            return this;
        }

        public Builder setOutSideCancelable(boolean cancelable) {
            this.outSideCancelable = cancelable;
            return this;
        }

        // Wheel styling (text size, spacing, offsets, centred labels, divider colour) is kept by the
        // platform NumberPicker's own look in this stand-in.
        public Builder setContentSize(int size) {
            return this;
        }

        public Builder setLineSpacingMultiplier(float multiplier) {
            return this;
        }

        public Builder setTextXOffset(int year, int month, int day, int hours, int mins, int seconds) {
            return this;
        }

        public Builder isCenterLabel(boolean center) {
            return this;
        }

        public Builder setDividerColor(int color) {
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}
