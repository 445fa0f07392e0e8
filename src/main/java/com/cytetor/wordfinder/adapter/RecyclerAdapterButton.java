/*
 * Shows one tappable button per string key, such as the keys from MapWord, and highlights at most
 * one position by swapping which of two images is visible. A tap goes through the activity's
 * recyclerAdapterButton field. It ignores the already selected position. Otherwise it stores the
 * new selection, reloads the keys from MapWord.getKeys(), and asks the activity to display the
 * matching list. The selection index starts at 0, so the first button looks selected until another
 * is tapped.
 */
package com.cytetor.wordfinder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytetor.wordfinder.MainActivityFinder;
import com.cytetor.wordfinder.R;
import com.cytetor.wordfinder.wordmapper.MapWord;

import java.util.ArrayList;
import java.util.List;

public class RecyclerAdapterButton extends RecyclerView.Adapter<RecyclerAdapterButton.SingleItemRowHolder> {

    public static final String TAG = "RECYCLEVIEW.ADAPTER";
    /**
     * Kept by reference, so refresh() clears and refills the caller's list.
     */
    private ArrayList<String> itemsList;

    private int selectedItem;
    private Context mContext;
    MainActivityFinder ma;

    public RecyclerAdapterButton(Context context, ArrayList<String> itemsList, MainActivityFinder ma) {
        this.itemsList = itemsList;
        this.mContext = context;
        this.ma = ma;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    @Override
    public SingleItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.single_button, null);
        return new SingleItemRowHolder(v);
    }

    @Override
    public void onBindViewHolder(SingleItemRowHolder holder, int i) {


        String key = itemsList.get(i);

        holder.textSingleButton.setText(key);
        holder.ma = this.ma;
        // Holders are recycled, so the position read by the click listener is rewritten on every
        // bind instead of being fixed when the holder is created.
        holder.position = i;

        // Both images are set in each branch because a recycled holder may still show the look of
        // the position it held before.
        if (i == this.selectedItem) {
            holder.normal.setVisibility(View.INVISIBLE);
            holder.selected.setVisibility(View.VISIBLE);
        } else {
            holder.normal.setVisibility(View.VISIBLE);
            holder.selected.setVisibility(View.INVISIBLE);
        }


    }

    @Override
    public int getItemCount() {
        return (null != itemsList ? itemsList.size() : 0);
    }

    public void refresh(List<String> keys) {
        itemsList.clear();
        itemsList.addAll(keys);
        // notifyDataSetChanged rebinds every visible holder, which also redraws the selected and
        // normal images after a selection change.
        notifyDataSetChanged();
    }

    public static class SingleItemRowHolder extends RecyclerView.ViewHolder {

        protected TextView textSingleButton;

        protected ImageView normal;
        protected ImageView selected;
        protected int position;

        protected MainActivityFinder ma;

        public SingleItemRowHolder(View view) {
            super(view);


            this.textSingleButton = view.findViewById(R.id.textSingleButton);

            this.normal = view.findViewById(R.id.normal);
            this.selected = view.findViewById(R.id.selected);

            // New holders start with the unselected look until onBindViewHolder decides.
            this.normal.setVisibility(View.VISIBLE);
            this.selected.setVisibility(View.INVISIBLE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the button that is already selected returns here, so neither the
                    // refresh nor the list reload happens.
                    if (position == SingleItemRowHolder.this.ma.recyclerAdapterButton.getSelectedItem()) {
                        return;
                    }
                    SingleItemRowHolder.this.ma.recyclerAdapterButton.setSelectedItem(position);

                    // Refreshing rebinds all rows, so the highlight moves to the new position, and
                    // the labels are reloaded from MapWord's current keys.
                    SingleItemRowHolder.this.ma.recyclerAdapterButton.refresh(MapWord.getKeys());

                    SingleItemRowHolder.this.ma.displayNewList(v);

                }
            });

        }

    }

}
