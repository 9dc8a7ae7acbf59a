/*
 * Binds a WorkBenchViewHolder's single text field to the report-type text view under a root view,
 * and clears it on unbind. The stored target also acts as the flag that lets unbind run only once.
 */
package com.zaltanix.ship.adapter.workbench;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zaltanix.ship.R;

public class WorkBenchAdapter$WorkBenchViewHolder_ViewBinding implements Unbinder {

    private WorkBenchAdapter.WorkBenchViewHolder target;

    @UiThread
    public WorkBenchAdapter$WorkBenchViewHolder_ViewBinding(WorkBenchAdapter.WorkBenchViewHolder target,View root){

        this.target = target;

        // Throws if the id is not found or the view is not a TextView; the quoted field name
        // appears in the error.
        target.textView = Utils.findRequiredViewAsType(root,R.id.text_report_type ,"field 'textView'",TextView.class);

    }

    @CallSuper
    @Override
    public void unbind() {
        WorkBenchAdapter.WorkBenchViewHolder view = target;
        // A null target means the bindings were already cleared, so repeating the call fails.
        if (view == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        view.textView = null;
    }
}
