// Stand-in for the AppLovin MAX SDK (not served here): only the members AdsManager calls.
package com.applovin.mediation.nativeAds.adPlacer;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/** Wraps an adapter and shows only its items; loadAds and destroy do nothing. */
public class MaxRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> originalAdapter;

    public MaxRecyclerAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> originalAdapter) {
        this.originalAdapter = originalAdapter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return originalAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        originalAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return originalAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return originalAdapter.getItemViewType(position);
    }

    public void loadAds() {
    }

    public void destroy() {
    }
}
