package com.talrivel.video.data.models.effects;

import android.net.Uri;

/**
 * An entry of an effects list: a single effect or a group of them.
 */
public interface IBaseEffect {
    String getTitle();

    /**
     * Extra text shown beside the title, or null.
     */
    String getInfo();

    /**
     * The icon, or null for none.
     */
    Uri getIcon();

    boolean isSelected();

    void setSelected(boolean selected);
}
