// Stand-in for Android-PickerView 3.x, which no registry serves: the time wheel is the platform
// DatePickerDialog then TimePickerDialog, as setType asks, kept within setRangDate.
package com.bigkoo.pickerview;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {

    private final Builder b;

    private TimePickerView(Builder builder) {
        b = builder;
    }

    public void show() {
        Calendar c = (Calendar) (b.date != null ? b.date : Calendar.getInstance()).clone();
        // Any one of the year, month or day flags brings up the whole platform date dialog, and
        // the seconds flag only keeps the starting seconds, unlike the library, which shows just
        // the wheels whose flags are set.
        if (b.type[0] || b.type[1] || b.type[2]) {
            DatePickerDialog d = new DatePickerDialog(b.context, (v, y, m, day) -> {
                c.set(y, m, day);
                pickTime(c);
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            if (b.start != null) d.getDatePicker().setMinDate(b.start.getTimeInMillis());
            if (b.end != null) d.getDatePicker().setMaxDate(b.end.getTimeInMillis());
            d.show();
        } else {
            pickTime(c);
        }
    }

    private void pickTime(Calendar c) {
        if (b.type[3] || b.type[4]) {
            new TimePickerDialog(b.context, (v, h, m) -> {
                c.set(Calendar.HOUR_OF_DAY, h);
                c.set(Calendar.MINUTE, m);
                done(c);
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
        } else {
            done(c);
        }
    }

    private void done(Calendar c) {
        if (!b.type[5]) c.set(Calendar.SECOND, 0);
        if (b.start != null && c.before(b.start)) c.setTimeInMillis(b.start.getTimeInMillis());
        if (b.end != null && c.after(b.end)) c.setTimeInMillis(b.end.getTimeInMillis());
        b.listener.onTimeSelect(c.getTime(), null);
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private boolean[] type = {true, true, true, true, true, true};
        private Calendar date, start, end;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        /**
         * This setter and the other styling setters store nothing, so they change nothing on
         * screen.
         */
        public Builder isCenterLabel(boolean centerLabel) {
            return this;
        }

        public Builder setDividerColor(int color) {
            return this;
        }

        public Builder setContentSize(int size) {
            return this;
        }

        public Builder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        public Builder setRangDate(Calendar start, Calendar end) {
            this.start = start;
            this.end = end;
            return this;
        }

        public Builder setBackgroundId(int color) {
            return this;
        }

        public Builder setDecorView(ViewGroup decorView) {
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }
}
