package com.welvito.androidfilter.adapter;

import app.dns.ForwardedQuery;
import app.dns.QueryLogger;
import app.dns.RemappedDestination;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvito.androidfilter.ResourceIds;
import com.welvito.androidfilter.util.proxy.ProxyLauncher;

import java.util.ArrayList;
import java.util.List;

import z1.u_2;

/**
 * Live feed of proxied DNS traffic: a "?:" row per device query and a "!:" row per record in an
 * upstream response. The constructor registers with ProxyLauncher; destroy() must be called to
 * unregister.
 */
public class RealtimeQueryAdapter extends RecyclerView.Adapter<RealtimeQueryAdapter.ViewHolder> {

    private List<QueryItem> items = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private RecyclerView recyclerView;

    private QueryLogger queryLogger;

    public RealtimeQueryAdapter(LayoutInflater layoutInflater, RecyclerView recyclerView) {
        queryLogger = new QueryLogger() {
            @Override
            public void cleanup() {

            }

            @Override
            public void onQueryForwarded(u1.a_2 request, RemappedDestination remappedDestination,
                                         ForwardedQuery forwardedQuery) {

            }

            @Override
            public void onDeviceQuery(u1.a_2 request, int ipVersion) {
                // After destroy() clears recyclerView, late callbacks are dropped.
                if (RealtimeQueryAdapter.this.recyclerView == null) {
                    return;
                }
                // Requests whose k is empty add no row.
                if (request.k.isEmpty()) {
                    return;
                }
                // The row is appended here and the notification is posted to the RecyclerView. The
                // notification reports one row at the list's current end.
                items.add(new QueryItem("?: " + request.h().toString(), false));
                RealtimeQueryAdapter.this.recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (items.size() == 0) {
                            return;
                        }
                        notifyItemRangeInserted(items.size() - 1, 1);
                    }
                });
            }

            @Override
            public void onQueryResponse(u1.a_2 upstreamRequest, QueryLogger.Response answers) {
                if (RealtimeQueryAdapter.this.recyclerView == null) {
                    return;
                }
                // Counts the rows added so the posted notification covers exactly this batch. With
                // no records it reports a range of zero.
                int i = 0;
                if (upstreamRequest.l != null && upstreamRequest.l.size() != 0) {
                    for (u_2 record : upstreamRequest.l) {
                        items.add(new QueryItem("!: " + record.b().toString() +
                                " --> " + record.toString(), true));
                        i++;
                    }
                }
                // Example: 10 rows before and 3 records gives 13 rows, notified as 3 inserted at
                // position 10, provided nothing else was appended before the post runs.
                final int finalItemCount = i;
                RealtimeQueryAdapter.this.recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemRangeInserted(items.size() - finalItemCount, finalItemCount);
                    }
                });
            }
        };

        this.layoutInflater = layoutInflater;
        this.recyclerView = recyclerView;

        ProxyLauncher.Companion.addQueryLogger(queryLogger);
    }

    /**
     * Unregisters the logger and drops references. Any callback arriving afterwards sees the null
     * recyclerView and returns.
     */
    public void destroy() {
        ProxyLauncher.Companion.removeQueryLogger(queryLogger);
        recyclerView = null;
        queryLogger = null;
        layoutInflater = null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        QueryItem item = items.get(position);
        holder.textView.setText(item.getText());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(ResourceIds.layout.row_realtime_query, parent, false);
        return new ViewHolder(view);
    }

    private class QueryItem {
        private String text;
        private boolean upstreamResponse;

        QueryItem(String text, boolean upstreamResponse) {
            this.text = text;
            this.upstreamResponse = upstreamResponse;
        }

        public String getText() {
            return text;
        }

        public boolean isUpstreamResponse() {
            return upstreamResponse;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView textView;

        ViewHolder(View itemView) {
            super(itemView);

            textView = itemView.findViewById(ResourceIds.id.text);
        }

    }
}
