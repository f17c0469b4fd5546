package com.talrivel.video.data.models.effects;

import android.net.Uri;

import com.utils.PackageUtils;
import com.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A group of effects shown as one list entry. The summary form (icon, title and value resources)
 * stands for a setting and has no children.
 */
public class GroupEffect implements IGroupEffect {
    private final List<IBaseEffect> effects;
    private final Uri icon;
    private final String title;
    private final String info;
    private boolean selected;

    public GroupEffect(List<IBaseEffect> effects) {
        this(effects, null, null);
    }

    public GroupEffect(List<IBaseEffect> effects, Uri icon, String title) {
        this.effects = effects;
        this.icon = icon;
        this.title = title;
        this.info = null;
    }

    /**
     * Summary form: the value is shown as the info text. An icon id of 0 means no icon.
     */
    public GroupEffect(int iconResId, int titleResId, String value) {
        this.effects = new ArrayList<>();
        this.icon = iconResId != 0 ? UriUtils.fromResource(iconResId) : null;
        this.title = PackageUtils.getString(titleResId);
        this.info = value;
    }

    @Override
    public List<IBaseEffect> getEffects() {
        return effects;
    }

    @Override
    public IBaseEffect getEffect(int index) {
        return effects.get(index);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getInfo() {
        return info;
    }

    @Override
    public Uri getIcon() {
        return icon;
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
     * Groups of the same class with the same title, info and children are equal; selection does not
     * count.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GroupEffect that = (GroupEffect) o;
        return Objects.equals(title, that.title) && Objects.equals(info, that.info)
                && Objects.equals(effects, that.effects);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, info, effects);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{title=" + title + ", info=" + info + ", effects=" + effects.size() + "}";
    }
}
