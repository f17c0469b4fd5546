/*
 * Lists the entries of one effects group. An entry that wraps an AudioEffect gets the audio view
 * type and its own layout; every other entry, including a null returned for an out-of-range
 * position, uses the base adapter's holder. Binding casts each row to ItemParamView, binds the
 * entry, then lets the base class finish.
 */
package com.talrivel.video.views.effects;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.IBaseEffect;
import com.talrivel.video.data.models.effects.IGroupEffect;
import com.talrivel.video.data.models.effects.IItemEffect;
import com.talrivel.video.views.adapters.ParamsItemsAdapters;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one effects group. A music track is drawn as a ListAudioEffectView (play state,
 * loading progress, "new" label); any other entry as a plain ItemParamView.
 */
public class EffectsAdapter extends ParamsItemsAdapters<IBaseEffect> {
    /**
     * Plain entries use the base adapter's holder.
     */
    private static final int TYPE_PARAM = 0;
    /**
     * Entries whose wrapped effect is an AudioEffect.
     */
    private static final int TYPE_AUDIO = 1;

    private final List<IBaseEffect> effects = new ArrayList<>();

    public EffectsAdapter(RecyclerView recyclerView) {
        super(recyclerView);
    }

    /**
     * Replaces the entries with the group's.
     */
    public void add(@NonNull IGroupEffect group) {
        // The entries are copied into this adapter's own list, so later changes to the group's
        // list show only after add is called again.
        effects.clear();
        effects.addAll(group.getEffects());
        notifyDataSetChanged();
    }

    public List<IBaseEffect> getEffects() {
        // This is the live list, not a copy; VerticalDivider reads it while drawing.
        return effects;
    }

    @Override
    public int getItemViewType(int position) {
        IBaseEffect effect = getItem(position);
        // A null entry fails the instanceof test and falls back to TYPE_PARAM.
        return effect instanceof IItemEffect && ((IItemEffect) effect).getEffect() instanceof AudioEffect ? TYPE_AUDIO : TYPE_PARAM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_AUDIO) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio_effect_view, parent, false));
        }
        // The base adapter creates the holder for every type except audio.
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ItemParamView) holder.itemView).bind(getItem(position));
        // The base binding runs after the row has been bound to its entry.
        super.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return effects.size();
    }

    @Override
    public IBaseEffect getItem(int position) {
        return position >= 0 && position < effects.size() ? effects.get(position) : null;
    }

    @Override
    protected void clearData() {
        // Clears the entries without notifying the list.
        effects.clear();
    }
}
