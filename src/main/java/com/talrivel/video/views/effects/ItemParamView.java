/*
 * Item view that shows a name, an info line and an icon, bound either from an effect or from a
 * ParamItem, and that mirrors its selected state onto those three children. onFinishInflate looks
 * the children up, so it must run before bind or setSelected.
 */
package com.talrivel.video.views.effects;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.talrivel.video.R;
import com.talrivel.video.data.models.effects.IBaseEffect;
import com.talrivel.video.utils.GlideUtils;
import com.talrivel.video.views.optionslist.ParamAddInfoWrapper;
import com.talrivel.video.views.optionslist.ParamItem;
import com.utils.ViewUtils;
import com.utils.executor.Executor;

public class ItemParamView extends RelativeLayout {
    protected AppCompatImageView icon;
    protected AppCompatTextView name;
    protected AppCompatTextView info;

    public ItemParamView(Context context) {
        super(context);
    }

    public ItemParamView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemParamView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ItemParamView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        name = findViewById(R.id.filter_name);
        info = findViewById(R.id.filter_info);
        icon = findViewById(R.id.filter_icon);
    }

    // effects
    public void bind(IBaseEffect effect){
        // Selection goes first because ListAudioEffectView overrides bindIcon and reads
        // isSelected() there.
        setSelected(effect.isSelected());
        ViewUtils.setText(name, effect.getTitle());
        bindInfo(effect);
        bindIcon(effect);
    }

    public void bind(ParamItem paramItem) {
        ViewUtils.setText(name, paramItem.getText());
        // Info text and icon exclude each other here: text shows the info line and clears the
        // icon, otherwise the info line hides and the icon comes from the add-info data.
        Executor.doIfExists(Executor.getIfExists(paramItem.getAddInfo(), ParamAddInfoWrapper::getAddInfoData), addInfoData -> {
            if (addInfoData.hasText()) {
                ViewUtils.setText(info, addInfoData.getText());
                ViewUtils.setVisible(info, true);
                // The cast picks the Uri overload among the three bindIcon methods; a null Uri
                // hides and clears the icon.
                bindIcon((Uri) null);
            } else {
                ViewUtils.setVisible(info, false);
                bindIcon(addInfoData.getIconUri());
            }
        });
    }

    protected void bindInfo(IBaseEffect effect) {
        Executor.doIfExists(effect.getInfo(),
                infoName -> {
                    ViewUtils.setText(info, infoName);
                    ViewUtils.setVisible(info, true);
                },
                () -> ViewUtils.setVisible(info, false)
        );
    }

    protected void bindIcon(IBaseEffect effect) {
        bindIcon(effect.getIcon());
    }

    protected void bindIcon(ParamItem paramItem) {
        bindIcon(paramItem.getIcon());
    }

    protected void bindIcon(Uri iconUri) {
        Executor.doIfExists(iconUri,
                iconName -> {
                    ViewUtils.setVisible(icon, true);
                    GlideUtils.loadIcon(icon, iconName);
                },
                () -> {
                    ViewUtils.setVisible(icon, false);
                    // Clearing the drawable matters to ListAudioEffectView, whose
                    // PLAY_READY_TO_START case loads an icon only when getDrawable() is null.
                    icon.setImageDrawable(null);
                }
        );
    }

    @Override
    public void setSelected(boolean selected) {
            // Returns early when the state is unchanged, so repeated binds with the same selection
            // do no work on the children.
            if (isSelected() != selected) {
                super.setSelected(selected);
                icon.setSelected(selected);
                name.setSelected(selected);
                info.setSelected(selected);
            }
    }

    public void toggleSelected() {
        setSelected(!isSelected());
    }
}
