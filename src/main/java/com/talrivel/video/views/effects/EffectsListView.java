/*
 * Shows a horizontal list of effects for a GroupEffect and routes each tapped position through
 * EffectsViewController.onTap: a group result goes to onOpenGroup, while an item result is
 * selected here and then passed to onApplyEffect. Binding a group that differs from the top of the
 * stack pushes it, builds a fresh controller and hands that controller's current effects to the
 * adapter. A parent selection asked for before a controller and adapter exist waits in
 * selectedOnBind until such a bind. onFinishInflate creates the list and adapter, so it must run
 * before the other methods.
 */
package com.talrivel.video.views.effects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.data.models.effects.AllAudioEffects;
import com.talrivel.video.data.models.effects.GroupEffect;
import com.talrivel.video.data.models.effects.IBaseEffect;
import com.talrivel.video.data.models.effects.IEffect;
import com.talrivel.video.data.models.effects.IGroupEffect;
import com.talrivel.video.data.models.effects.IItemEffect;
import com.talrivel.video.utils.ObjectsHolder;
import com.talrivel.video.views.adapters.ParamsItemsAdapters;
import com.utils.executor.Executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class EffectsListView extends RelativeLayout {

    private RecyclerView effectsList;
    private EffectsAdapter adapter;
    private IEffect selectedOnBind;
    private EffectsViewController effectsViewController;

    /**
     * Groups bound so far, newest on top; bind compares against the top to skip rebinding the same
     * group.
     */
    private final Stack<GroupEffect> effects = new Stack<>();
    /**
     * Decorations added through addDecoration, tracked so none is added twice; the spacing
     * decoration from onFinishInflate is not in it.
     */
    private final List<RecyclerView.ItemDecoration> decorations = new ArrayList<>();

    /**
     * Built in a field initializer, which runs after the RelativeLayout constructor, so
     * getContext() already returns the view's context.
     */
    private final FilterItemClickListener itemClickListener = new FilterItemClickListener(
            getContext(),
            new FilterItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // A negative position, such as RecyclerView.NO_POSITION, means the tapped
                    // child has no adapter position, so the tap is dropped.
                    if (position < 0) {
                        return;
                    }
                    Executor.doWhen(effectsViewController.onTap(position))
                            .ifCast(IGroupEffect.class, group
                                    -> Executor.doIfExists(actionEffectListener, listener
                                    -> listener.onOpenGroup(group)))
                            .ifCast(IItemEffect.class, itemEffect -> {
                                select(itemEffect.getEffect());
                                Executor.doIfExists(actionEffectListener, listener
                                        -> listener.onApplyEffect(itemEffect));
                            });
                }

                @Override
                public boolean onChildItemClick(View parent, View child, int position) {
                    // Returning false lets no child view claim a tap, so every detected tap
                    // reaches onItemClick.
                    return false;
                }
            }
    );

    private ActionEffectListener actionEffectListener;

    public interface ActionEffectListener {
        void onOpenGroup(IGroupEffect effect);

        void onApplyEffect(IItemEffect itemEffect);
    }


    public EffectsListView(Context context) {
        super(context);
    }

    public EffectsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EffectsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EffectsListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        effectsList = findViewById(R.id.filters_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        effectsList.setLayoutManager(layoutManager);

        adapter = new EffectsAdapter(effectsList);
        // Starts with the item-space dimension as padding; the width-based value from
        // calcDecorationWidth replaces it later.
        EffectDecoration decoration = new EffectDecoration(adapter,
                (int) getResources().getDimension(R.dimen.effect_item_space)
        );
        effectsList.addItemDecoration(decoration);
        effectsList.setItemAnimator(new DefaultItemAnimator());
        effectsList.addOnItemTouchListener(itemClickListener);
        effectsList.setAdapter(adapter);

        // calcDecorationWidth reads list.getWidth(), which is zero until the list has been laid
        // out.
        Executor.runOnViewSize(effectsList, () -> decoration.setPadding(calcDecorationWidth(effectsList)));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onFinishInflate already registered the listener, so removing it first keeps a
        // re-attached view from registering it twice.
        effectsList.removeOnItemTouchListener(itemClickListener);
        effectsList.addOnItemTouchListener(itemClickListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the selected marks on the current group's effects when the view leaves the
        // window.
        Executor.doIfExists(effectsViewController, effectsViewController
                -> EffectsViewController.clearSelection(effectsViewController.getCurrentEffects().getEffects(), null));
        effectsList.removeOnItemTouchListener(itemClickListener);
        // Only forgets the tracked decorations; they stay attached to effectsList, and because
        // addDecoration removes before adding, re-adding one later does not duplicate it.
        decorations.clear();
        super.onDetachedFromWindow();
    }

    public void addDecoration(RecyclerView.ItemDecoration itemDecoration) {
        if (!decorations.contains(itemDecoration)) {
            effectsList.removeItemDecoration(itemDecoration);
            effectsList.addItemDecoration(itemDecoration);
            decorations.add(itemDecoration);
        }
    }

    public void removeDecoration(RecyclerView.ItemDecoration itemDecoration) {
        decorations.remove(itemDecoration);
        effectsList.removeItemDecoration(itemDecoration);
    }


    /**
     * Returns the padding for each item side. Since availableWidth equals maxParts *
     * itemTotalWidth + residue, the wide branch is (residue - 0.6 * itemWidth) / maxParts, floored
     * at itemSpace; a residue between one fifth and four fifths of an item keeps itemSpace.
     * Example: layout padding 16, space 8, item 72, width 262 give available 230, maxParts 2,
     * residue 70 (above 57.6), so (230 - 43.2) / 2 - 80 = 13.4, returned as 13.
     */
    private int calcDecorationWidth(View list) {
        final float layoutPadding = getResources().getDimension(R.dimen.effect_layout_padding);
        final float itemSpace = getResources().getDimension(R.dimen.effect_item_space);
        final float itemWidth = getResources().getDimension(R.dimen.effect_item_width);
        final float availableWidth = list.getWidth() - 2.f * layoutPadding;

        final float itemTotalWidth = itemWidth + itemSpace;
        final float maxParts = (int) (availableWidth / itemTotalWidth);
        final float residue = availableWidth - maxParts * itemTotalWidth;
        return (int) ((residue < itemWidth / 5 || residue > 4 * itemWidth / 5)
                ? Math.max(itemSpace, (availableWidth - itemWidth * 3 / 5) / maxParts - itemTotalWidth)
                : itemSpace);
    }


    public void setActionEffectListener(ActionEffectListener actionEffectListener) {
        this.actionEffectListener = actionEffectListener;
    }

    public void bind(GroupEffect groupEffect) {
        // Binding the group already on top does nothing, so the same group is never pushed twice
        // in a row.
        if (effects.isEmpty() || !groupEffect.equals(effects.peek())) {
            effects.push(groupEffect);
            effectsViewController = new EffectsViewController(groupEffect);
            adapter.add(effectsViewController.getCurrentEffects());

            // A selection deferred by selectParent is applied now that the controller and adapter
            // exist.
            if (selectedOnBind != null) {
                select(selectedOnBind);
                selectParent(selectedOnBind);
                selectedOnBind = null;
            }
        }
    }

    public void reset() {
        // Keeps effectsViewController, so onUp and the selection calls still act on the last bound
        // group.
        effects.clear();
        Executor.doIfExists(adapter, ParamsItemsAdapters::clear);
    }

    public void release() {
        reset();
        effectsList.setAdapter(null);
    }

    public boolean onUp() {
        return Executor.getIfExists(effectsViewController, EffectsViewController::onUp, false);
    }

    public void handleSelection(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("EXTRA_KEY")) {
                // The intent carries a long key to an object held in ObjectsHolder; the object is
                // taken out of the holder and cast to IItemEffect.
                setSelectEffect((IItemEffect) ObjectsHolder.getAndRemove(data.getLongExtra("EXTRA_KEY", -1L)));
            }
        }
        // Runs for every result code, not only RESULT_OK.
        onUp();
    }

    public void setSelectEffect(IItemEffect itemEffect) {
        if (itemEffect != null) {
            // Clears the parents' selection before marking the group that contains the effect,
            // then reports the item to the listener; a null item is ignored.
            Executor.doIfExists(effectsViewController, effectsViewController
                    -> effectsViewController.clearParentsSelection(itemEffect));
            selectParent(itemEffect.getEffect());
            Executor.doIfExists(actionEffectListener, listener -> listener.onApplyEffect(itemEffect));
        }
    }

    /**
     * Returns the selected item's view only while the current group is AllAudioEffects and its
     * view holder is laid out, otherwise null; effectsViewController is read directly, so a group
     * must have been bound.
     */
    public View getSelectedView() {
        View view = null;
        final IGroupEffect currentEffects = effectsViewController.getCurrentEffects();
        if (currentEffects instanceof AllAudioEffects) {
            final IBaseEffect selectedEffect = effectsViewController.getSelectedEffect();
            final int position = currentEffects.getEffects().indexOf(selectedEffect);
            RecyclerView.ViewHolder viewHolder = effectsList.findViewHolderForAdapterPosition(position);
            if (viewHolder != null) {
                view = viewHolder.itemView;
            }
        }
        return view;
    }

    public void selectParent(IEffect effect) {
        if(!Executor.doIfExists(effectsViewController, adapter, (effectsViewController, adapter) -> {
            // Finds, among the adapter's effects, the group that contains the given effect, and
            // selects that group rather than the effect itself.
            IBaseEffect baesEffectForUpdate = EffectsViewController.findGroupByChild(adapter.getEffects(), effect);
            if (baesEffectForUpdate != null) {
                effectsViewController.setSelected(baesEffectForUpdate);
                adapter.notifyAllItems();
                adapter.scrollTo(baesEffectForUpdate);
            }
        })){
            // When the two-argument doIfExists reports false, the effect waits in selectedOnBind
            // for the next bind.
            selectedOnBind = effect;
        }
    }

    public void select(IEffect effect) {
        intSelect(effect, false);
    }

    public void selectAndCenter(IEffect effect) {
        intSelect(effect, true);
    }

    private void intSelect(IEffect effect, boolean center) {
        Executor.doIfExists(effectsViewController, adapter, (effectsViewController, adapter) -> {
            // setSelected returns the entry to refresh, or null, in which case nothing is redrawn
            // or scrolled.
            IBaseEffect baesEffectForUpdate = effectsViewController.setSelected(effect);
            if (baesEffectForUpdate != null) {
                adapter.notifyAllItems();
                if (center) {
                    adapter.scrollToCenter(baesEffectForUpdate);
                } else {
                    adapter.scrollTo(baesEffectForUpdate);
                }
            }
        });
    }

    public void update() {
        Executor.doIfExists(effectsViewController, adapter, (effectsViewController, adapter) -> {
            adapter.notifyAllItems();
            Executor.doIfExists(effectsViewController.getSelectedEffect(), adapter::scrollTo);
        });
    }
}
