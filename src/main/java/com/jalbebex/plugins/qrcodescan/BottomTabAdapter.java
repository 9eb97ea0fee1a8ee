/*
 * Binds each ScanModel to a tab cell showing its name and an optional icon, and tracks one
 * selected index. A tap updates that index, rebinds every cell and reports the new index to an
 * optional listener. In scene 0 no tab is ever drawn as selected.
 */
package com.jalbebex.plugins.qrcodescan;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbebex.appUniverse.R;

import java.util.ArrayList;

/**
 * The horizontal tab strip of the multi-function scan page: one tab per ScanModel, with its name
 * and icon. The selected tab is marked, and a tap selects it and is reported to the listener.
 */
public class BottomTabAdapter extends RecyclerView.Adapter<BottomTabAdapter.TabHolder> {

    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }

    private final ArrayList<ScanModel> mList;
    /**
     * Starts at the constructor's value and follows each tap.
     */
    private int mCurrentSelect;
    /**
     * Only compared against 0, which turns off the selected marking.
     */
    private final int mScene;
    private OnTabSelectedListener mListener;

    public BottomTabAdapter(ArrayList<ScanModel> list, int currentSelect, int scene) {
        mList = list;
        mCurrentSelect = currentSelect;
        mScene = scene;
    }

    public void setListener(OnTabSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public TabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TabHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scan_tab, parent, false));
    }

    @Override
    public void onBindViewHolder(TabHolder holder, int position) {
        ScanModel model = mList.get(position);
        holder.name.setText(model.getName());
        // A null or empty icon string hides the icon; any other string is parsed as a URI for the
        // image.
        if (TextUtils.isEmpty(model.getIcon())) {
            holder.icon.setVisibility(View.GONE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageURI(Uri.parse(model.getIcon()));
        }
        // Scene 0 acts on a tap at once, so no tab stays marked there
        holder.itemView.setSelected(mScene != 0 && position == mCurrentSelect);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because items may have moved since binding. A
                // holder that is being removed reports NO_POSITION, and that tap is ignored.
                int index = holder.getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) {
                    return;
                }
                mCurrentSelect = index;
                // A full rebind is needed because both the previously marked cell and the new one
                // change state.
                notifyDataSetChanged();
                if (mListener != null) {
                    mListener.onTabSelected(index);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no cells are bound.
        return mList == null ? 0 : mList.size();
    }

    static class TabHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        TabHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.tab_icon);
            name = itemView.findViewById(R.id.tab_name);
        }
    }
}
