package com.talrivel.video.views.effects;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrivel.video.data.models.effects.GroupEffect;
import com.talrivel.video.data.models.effects.IBaseEffect;
import com.talrivel.video.data.models.effects.IEffect;
import com.talrivel.video.data.models.effects.IGroupEffect;
import com.talrivel.video.data.models.effects.IItemEffect;
import com.utils.ArrayUtils;

import java.util.List;
import java.util.Objects;

/**
 * The entries of one effects list and which of them is selected. A group entry does not open
 * inside this list (its own screen shows it), so the list always shows the group it was made for.
 */
public class EffectsViewController {

    private final GroupEffect effects;

    public EffectsViewController(@NonNull GroupEffect effects) {
        this.effects = effects;
    }

    public IGroupEffect getCurrentEffects() {
        return effects;
    }

    /**
     * The entry at the tapped position, or null for a position outside the list.
     */
    @Nullable
    public IBaseEffect onTap(int position) {
        List<IBaseEffect> entries = effects.getEffects();
        return position >= 0 && position < entries.size() ? entries.get(position) : null;
    }

    /**
     * There is no outer level in this list to go back to, so nothing changes.
     */
    public boolean onUp() {
        return false;
    }

    @Nullable
    public IBaseEffect getSelectedEffect() {
        return ArrayUtils.getIf(effects.getEffects(), IBaseEffect::isSelected);
    }

    /**
     * Selects the entry that is, or wraps, this effect, and unselects the others. Returns the
     * entry, or null when the list has none for the effect.
     */
    @Nullable
    public IBaseEffect setSelected(@Nullable IEffect effect) {
        if (effect == null) {
            return null;
        }
        IBaseEffect entry = ArrayUtils.getIf(effects.getEffects(), item -> isEntryOf(item, effect));
        return entry != null ? select(entry) : null;
    }

    /**
     * Selects this entry of the list and unselects the others; null when it is not in the list.
     */
    @Nullable
    public IBaseEffect setSelected(@Nullable IBaseEffect entry) {
        return entry != null && effects.getEffects().contains(entry) ? select(entry) : null;
    }

    private IBaseEffect select(@NonNull IBaseEffect entry) {
        clearSelection(effects.getEffects(), entry);
        entry.setSelected(true);
        return entry;
    }

    /**
     * A track chosen inside one group becomes the only selected item of all the list's groups; the
     * groups themselves are unselected until the chosen one's group is selected again.
     */
    public void clearParentsSelection(@NonNull IItemEffect chosen) {
        for (IBaseEffect entry : effects.getEffects()) {
            entry.setSelected(false);
            if (entry instanceof IGroupEffect) {
                clearSelection(((IGroupEffect) entry).getEffects(), chosen);
            }
        }
        chosen.setSelected(true);
    }

    public static void clearSelection(@NonNull List<IBaseEffect> entries, @Nullable IBaseEffect except) {
        for (IBaseEffect entry : entries) {
            if (entry != except) {
                entry.setSelected(false);
            }
        }
    }

    /**
     * The first group of the list that holds an entry for this effect, or null.
     */
    @Nullable
    public static IBaseEffect findGroupByChild(@NonNull List<IBaseEffect> entries, @Nullable IEffect effect) {
        if (effect == null) {
            return null;
        }
        for (IBaseEffect entry : entries) {
            if (entry instanceof IGroupEffect
                    && ArrayUtils.getIf(((IGroupEffect) entry).getEffects(), child -> isEntryOf(child, effect)) != null) {
                return entry;
            }
        }
        return null;
    }

    /**
     * An entry stands for an effect when it is the effect or wraps an equal one.
     */
    private static boolean isEntryOf(@NonNull IBaseEffect entry, @NonNull IEffect effect) {
        return entry == effect || (entry instanceof IItemEffect && Objects.equals(((IItemEffect) entry).getEffect(), effect));
    }
}
