// Stand-in for Android-PickerView 3.x, which no registry serves: the options wheel is an AlertDialog
// single-choice list.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView<T> {

    private final Context context;
    private final OnOptionsSelectListener listener;
    private List<T> items = new ArrayList<>();
    private int selected;
    private AlertDialog dialog;

    private OptionsPickerView(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setPicker(List<T> items) {
        this.items = items;
    }

    public void setSelectOptions(int option) {
        selected = option;
        if (dialog != null) {
            dialog.getListView().setItemChecked(option, true);
            dialog.getListView().setSelection(option);
        }
    }

    public void show() {
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = String.valueOf(items.get(i));
        // Tapping a row closes the list at once and reports only the first-level index, with 0, 0
        // and a null view for the rest, unlike the library's wheels, which report on their confirm
        // button.
        dialog = new AlertDialog.Builder(context).setSingleChoiceItems(labels, selected, (d, which) -> {
            d.dismiss();
            listener.onOptionsSelect(which, 0, 0, null);
        }).show();
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public <T> OptionsPickerView<T> build() {
            return new OptionsPickerView<>(context, listener);
        }
    }

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }
}
