/*
 * Holds one effect plus the resource ids of its icon, title and info, and turns those ids into
 * text or a Uri through PackageUtils and UriUtils on every getter call, so nothing resolved is
 * cached. Only the selection flag changes after construction.
 */
package com.talrivel.video.data.models.effects;

import android.net.Uri;

import com.utils.PackageUtils;
import com.utils.UriUtils;

import java.util.Objects;

/**
 * A list entry that wraps an effect with an icon, a title and an optional info text, all given as
 * resources. An id of 0 means none.
 */
public class ItemEffect implements IItemEffect {
    private final IEffect effect;
    private final int iconResId;
    private final int titleResId;
    private final int infoResId;
    private boolean selected;

    public ItemEffect(IEffect effect, int iconResId, int titleResId) {
        // Passing 0 as infoResId makes getInfo return null for entries built this way.
        this(effect, iconResId, titleResId, 0);
    }

    public ItemEffect(IEffect effect, int iconResId, int titleResId, int infoResId) {
        this.effect = effect;
        this.iconResId = iconResId;
        this.titleResId = titleResId;
        this.infoResId = infoResId;
    }

    @Override
    public IEffect getEffect() {
        return effect;
    }

    @Override
    public String getTitle() {
        return titleResId != 0 ? PackageUtils.getString(titleResId) : null;
    }

    @Override
    public String getInfo() {
        return infoResId != 0 ? PackageUtils.getString(infoResId) : null;
    }

    @Override
    public Uri getIcon() {
        return iconResId != 0 ? UriUtils.fromResource(iconResId) : null;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Entries are equal when they wrap equal effects.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Icon, title, info and selection are ignored, and the getClass check means a subclass
        // instance is never equal to a plain ItemEffect wrapping the same effect.
        return Objects.equals(effect, ((ItemEffect) o).effect);
    }

    @Override
    public int hashCode() {
        // Hashes the effect alone, matching equals; a null effect hashes to 0.
        return Objects.hashCode(effect);
    }

    @Override
    public String toString() {
        return "ItemEffect{" + effect + "}";
    }
}
