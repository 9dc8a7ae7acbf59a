/*
 * Shows a list of report-type strings in a RecyclerView, one text row per string, and passes row
 * clicks to a listener. The list and context are kept as given. Rows are inflated from
 * item_report_type and filled with the string at their position. Each holder's click handler
 * reports its adapter position to the listener set through setOnItemClickListener.
 */
package com.zaltanix.ship.adapter.workbench;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zaltanix.ship.R;
import com.zaltanix.ship.base.BaseViewHolder;
import com.zaltanix.ship.callback.OnItemClickListener;

import java.util.List;

public class WorkBenchAdapter extends RecyclerView.Adapter<WorkBenchAdapter.WorkBenchViewHolder> {
    private List<String> reportTypes;
    private Context context;
    private OnItemClickListener onItemClickListener;

    public WorkBenchAdapter(List<String> reportTypes,Context context){
        this.reportTypes = reportTypes;
        this.context = context;
    }

    /**
     * This must be set before any row is clicked, because the click handler calls the listener
     * without a null check.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public WorkBenchAdapter.WorkBenchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself; the parent
        // is still passed so its layout params apply.
        return new WorkBenchAdapter.WorkBenchViewHolder(LayoutInflater.from(context).inflate(R.layout.item_report_type,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull WorkBenchAdapter.WorkBenchViewHolder holder, int position) {
        holder.textView.setText(reportTypes.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are shown.
        return reportTypes != null ? reportTypes.size() : 0;
    }

    class WorkBenchViewHolder extends BaseViewHolder {

        @BindView(R.id.text_report_type)
        TextView textView;

        public WorkBenchViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    // The analytics agent is told about the click first, then the listener is
                    // called.
                    VdsAgent.onClick(this,v);
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the adapter
                    // has pending changes not yet laid out, so the listener can receive -1.
                    onItemClickListener.onItemClick(getAdapterPosition());
                }
            });
        }
    }
}
