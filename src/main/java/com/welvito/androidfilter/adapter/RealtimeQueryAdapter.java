/*
 * Feeds a RecyclerView with a live text log of the DNS traffic the proxy sees. The constructor
 * registers a QueryLogger with ProxyLauncher. Its device-query callback adds a "?: " row with the
 * question, and its response callback adds one "!: " row per answer record. Both post the append
 * and the insert notification onto the RecyclerView's thread. destroy() unregisters the logger and
 * clears the view, after which new callbacks are ignored.
 */
package com.welvito.androidfilter.adapter;

import app.dns.ForwardedQuery;
import app.dns.QueryLogger;
import app.dns.RemappedDestination;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvito.androidfilter.R;
import com.welvito.androidfilter.util.proxy.ProxyLauncher;

import java.util.ArrayList;
import java.util.List;

import org.minidns.dnsmessage.DnsMessage;
import org.minidns.record.Data;
import org.minidns.record.Record;

public class RealtimeQueryAdapter extends RecyclerView.Adapter<RealtimeQueryAdapter.ViewHolder> {

    /**
     * Read by the RecyclerView and appended to only inside posted runnables, so every change
     * happens on the main thread.
     */
    private List<QueryItem> items = new ArrayList<>();
    private LayoutInflater layoutInflater;
    /**
     * Volatile because proxy threads read it while destroy() may set it to null on the main
     * thread.
     */
    private volatile RecyclerView recyclerView;

    private QueryLogger queryLogger;

    public RealtimeQueryAdapter(LayoutInflater layoutInflater, RecyclerView recyclerView) {
        // Only the device-query and response callbacks produce rows; cleanup and forwarding are
        // no-ops.
        queryLogger = new QueryLogger() {
            @Override
            public void cleanup() {

            }

            @Override
            public void onQueryForwarded(DnsMessage request, RemappedDestination remappedDestination,
                                         ForwardedQuery forwardedQuery) {

            }

            @Override
            public void onDeviceQuery(DnsMessage request, int ipVersion) {
                // After destroy() clears recyclerView, late callbacks are dropped. The field is read
                // once, as destroy() may clear it on the main thread meanwhile.
                final RecyclerView view = RealtimeQueryAdapter.this.recyclerView;
                if (view == null) {
                    return;
                }
                // Requests without questions add no row.
                if (request.questions.isEmpty()) {
                    return;
                }
                // This runs on a proxy thread: the row is appended on the main thread, where the
                // RecyclerView reads the list, together with its notification.
                final QueryItem row = new QueryItem("?: " + request.getQuestion().toString(), false);
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        items.add(row);
                        notifyItemRangeInserted(items.size() - 1, 1);
                    }
                });
            }

            @Override
            public void onQueryResponse(DnsMessage upstreamResponse, QueryLogger.ResponseSource source) {
                final RecyclerView view = RealtimeQueryAdapter.this.recyclerView;
                if (view == null) {
                    return;
                }
                // Built off the main thread so the posted runnable only appends; a response with a
                // null or empty answer section posts an insert of zero rows.
                final List<QueryItem> rows = new ArrayList<>();
                if (upstreamResponse.answerSection != null && upstreamResponse.answerSection.size() != 0) {
                    for (Record<? extends Data> record : upstreamResponse.answerSection) {
                        rows.add(new QueryItem("!: " + record.getQuestion().toString() +
                                " --> " + record.toString(), true));
                    }
                }
                // Example: 10 rows before and 3 records gives 13 rows, notified as 3 inserted at
                // position 10.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        items.addAll(rows);
                        notifyItemRangeInserted(items.size() - rows.size(), rows.size());
                    }
                });
            }
        };

        this.layoutInflater = layoutInflater;
        this.recyclerView = recyclerView;

        ProxyLauncher.Companion.addQueryLogger(queryLogger);
    }

    /**
     * Must be called when the view goes away, since the proxy keeps the logger until it is
     * removed. Runnables already posted still run and append their rows.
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
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = layoutInflater.inflate(R.layout.row_realtime_query, parent, false);
        return new ViewHolder(view);
    }

    /**
     * One log row; upstreamResponse is true for answer rows and false for device-query rows.
     */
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

    /**
     * Caches the row's TextView (id text) so binding skips the lookup.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView textView;

        ViewHolder(View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.text);
        }

    }
}
