/*
 * Backs a RecyclerView of ParamItem entries kept in its own list. add replaces the whole list and
 * asks for a full rebind, and each bound row, which must be an ItemParamView, shows its item.
 */
package com.talrivel.video.views.optionslist;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.views.adapters.ParamsItemsAdapters;
import com.talrivel.video.views.effects.ItemParamView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("Duplicates")
class OptionsItemsAdapter extends ParamsItemsAdapters<ParamItem>
{
    private final List<ParamItem> data = new ArrayList<>();

    public OptionsItemsAdapter(final RecyclerView attachedTo)
    {
        super(attachedTo);
    }

    /**
     * Replaces rather than appends, because the previous items are cleared first.
     */
    public void add(final List<ParamItem> data)
    {
        clearData();

        this.data.addAll(data);

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position)
    {
        final ParamItem item = getItem(position);

        ((ItemParamView)holder.itemView).bind(item);

        // The row is filled before the base class does its own binding work for the same holder.
        super.onBindViewHolder(holder, position);
    }

    /**
     * Returns the live list itself, so callers that change it must also notify the adapter.
     */
    public List<ParamItem> getData()
    {
        return data;
    }

    @Override
    public int getItemCount()
    {
        return data.size();
    }

    @Override
    public ParamItem getItem(final int pos)
    {
        // An out-of-range position, including RecyclerView.NO_POSITION (-1), gives null instead of
        // throwing.
        return (pos >= 0) && (pos < data.size()) ? data.get(pos) : null;
    }

    @Override
    protected void clearData()
    {
        data.clear();
    }
}
