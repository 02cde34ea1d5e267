/*
 * Lists places (map points of interest) in a RecyclerView, showing each one's title and snippet,
 * with a check mark on the row at selectedIndex. The adapter itself listens for clicks on every
 * row. It turns the tapped view into an adapter position through the RecyclerView given to the
 * constructor, then calls onItemClick with it.
 */
package com.calnelin.miyuan.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.calnelin.miyuan.R;

import java.util.List;

public class PlaceAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private List<PoiItem> places;
    private int selectedIndex;
    /**
     * Must be the RecyclerView showing this adapter, since clicks are mapped to positions through
     * it.
     */
    private RecyclerView recyclerView;

    public PlaceAdapter(List<PoiItem> places, int selectedIndex, RecyclerView recyclerView) {
        this.places = places;
        this.selectedIndex = selectedIndex;
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return places == null ? 0 : places.size();
    }

    public PlaceViewHolder createPlaceViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_place, parent, false);
        // One listener, this adapter, is shared by all rows.
        view.setOnClickListener(this);
        return new PlaceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPlaceView((PlaceViewHolder) holder, position);
    }

    public void bindPlaceView(PlaceViewHolder holder, int position) {
        PoiItem place = places.get(position);
        holder.placeNameView.setText(place.getTitle());
        holder.locationView.setText(place.getSnippet());
        // Hidden first so that a recycled row that was once selected loses its mark.
        holder.checkmarkView.setVisibility(View.GONE);

        if (position == selectedIndex) {
            holder.checkmarkView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPlaceViewHolder(parent, viewType);
    }

    /**
     * Leaves sendingPos as the selected index; preSelectedPos is only held between the two
     * refreshes. For example, selectPosition(2, 5) ends with index 5 and the mark on row 5. Each
     * setSelectedIndex call redraws every row.
     */
    public void selectPosition(int preSelectedPos, int sendingPos) {
        this.selectedIndex = sendingPos;
        setSelectedIndex(preSelectedPos);
        setSelectedIndex(sendingPos);
    }

    // Hook for subclasses; called with the adapter position of the clicked item
    public void onItemClick(int position) {
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // getChildAdapterPosition returns RecyclerView.NO_POSITION for a view no longer bound to
        // an item, and that value is passed on unchanged.
        onItemClick(recyclerView.getChildAdapterPosition(v));
    }

    public static class PlaceViewHolder extends RecyclerView.ViewHolder {

        TextView placeNameView;
        TextView locationView;
        ImageView checkmarkView;

        public PlaceViewHolder(View view) {
            super(view);
            checkmarkView = (ImageView) view.findViewById(R.id.album_checkmark);
            placeNameView = (TextView) view.findViewById(R.id.place_name);
            locationView = (TextView) view.findViewById(R.id.location);
        }
    }

}
