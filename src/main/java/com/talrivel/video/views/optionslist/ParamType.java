/*
 * Lists the parameters the options strip can show, each with its title text, button text and icon
 * resource ids.
 */
package com.talrivel.video.views.optionslist;

import com.talrivel.video.R;
import com.utils.ConvertUtils;

public enum ParamType
{
    SPEED(R.string.options_speed_title, R.string.options_item_speed, R.drawable.ic_options_speed),
    VOLUME(R.string.options_volume_title, R.string.options_item_volume, R.drawable.ic_blank24),
    LAYOUT(R.string.options_layout_title, R.string.options_item_layout, R.drawable.ic_blank24),
    ROTATION(R.string.options_rotate_title, R.string.options_item_rotate, R.drawable.ic_image_rotate),
    RESET(R.string.options_reset_title, R.string.options_item_reset, R.drawable.ic_image_reset);

    private final int titleRes;
    private final int btnTextRes;
    private final int iconRes;

    /**
     * Inverse of getTag: ConvertUtils turns the int back into a constant of this enum.
     */
    public static ParamType wrap(final int tag)
    {
        return ConvertUtils.getEnumByInt(ParamType.class, tag);
    }

    private ParamType(final int titleRes, final int btnTextRes, final int iconRes)
    {
        this.titleRes = titleRes;
        this.btnTextRes = btnTextRes;
        this.iconRes = iconRes;
    }

    /**
     * The tag is the ordinal, so it depends on declaration order: SPEED is 0 and RESET is 4.
     * Inserting or reordering constants changes the tag of every later constant.
     */
    public int getTag()
    {
        return this.ordinal();
    }

    public int getTitleRes()
    {
        return titleRes;
    }

    public int getBtnTextRes()
    {
        return btnTextRes;
    }

    public int getIconRes()
    {
        return iconRes;
    }
}
