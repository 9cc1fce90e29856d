/*
 * Station picker for a RecyclerView: the adapter keeps every station it was given and shows only
 * those of the current direction, sorted by index. A tap goes through onTap, which updates the
 * boarding and alighting pair, redraws all rows and passes the pair to the listener; the alighting
 * station stays null until a valid second tap.
 */
package com.alrato.changdu.ui;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrato.changdu.core.model.record.StationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stations of one direction (0 up, 1 down) in index order, so a position equals the station's
 * index. The first tap picks the boarding station, a later station picks the alighting one; any
 * other tap starts the choice again. Switching direction clears the choice.
 */
public class StationAdapter extends RecyclerView.Adapter<StationAdapter.Holder> {

    private final ArrayList<StationInfo> allStations;
    private final List<StationInfo> list = new ArrayList<>();
    private int direction = 0;
    private StationInfo upStation;
    private StationInfo downStation;
    private OnStationSelectListener listener;

    public StationAdapter(ArrayList<StationInfo> stations) {
        // The caller's list is kept, not copied, and null becomes an empty list, so fillList and
        // getItemCount work when there are no stations.
        allStations = stations == null ? new ArrayList<>() : stations;
        fillList();
    }

    public void setListener(OnStationSelectListener listener) {
        this.listener = listener;
    }

    public int getDirection() {
        return direction;
    }

    public List<StationInfo> getList() {
        return list;
    }

    public void switchDirection(int direction) {
        this.direction = direction;
        upStation = null;
        downStation = null;
        fillList();
        notifyDataSetChanged();
    }

    private void fillList() {
        list.clear();
        for (StationInfo info : allStations) {
            if (info.getDirection() == direction) {
                list.add(info);
            }
        }
        // Sorting by index makes the row order independent of the order the stations were given
        // in.
        Collections.sort(list, Comparator.comparingInt(StationInfo::getIndex));
    }

    private void onTap(StationInfo station) {
        // Example: boarding station at index 3 and no alighting station yet; tapping index 5 sets
        // alighting to 5, while tapping index 2 or 3 makes that station the new boarding station.
        // Once both are set, any tap starts over.
        if (upStation != null && downStation == null && station.getIndex() > upStation.getIndex()) {
            downStation = station;
        } else {
            upStation = station;
            downStation = null;
        }
        notifyDataSetChanged();
        if (listener != null) {
            listener.onStationSelect(upStation, downStation);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView tv = new TextView(parent.getContext());
        tv.setPadding(16, 16, 16, 16);
        return new Holder(tv);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        StationInfo station = list.get(position);
        TextView tv = (TextView) holder.itemView;
        tv.setText(station.getName());
        // Highlighting compares references, which works because the chosen stations are the same
        // objects held in list.
        tv.setBackgroundColor(station == upStation || station == downStation ? Color.LTGRAY : Color.TRANSPARENT);
        tv.setOnClickListener(v -> onTap(station));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView itemView) {
            super(itemView);
        }
    }

    public interface OnStationSelectListener {
        void onStationSelect(StationInfo upStation, StationInfo downStation);
    }
}
