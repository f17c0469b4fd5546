/*
 * Audio-effect row built on ItemParamView. For an AudioEffect it resolves the audio file Uri,
 * shows a new-label and passes new effects to HistoryManager.tryUpdateSeenTime. In place of the
 * effect's own icon it shows normal, active or pause icons and a progress bar, driven by the
 * PreviewEffectController state for that Uri. updateByState takes a state with progress, or no
 * state, in which case it reads the state itself. Theme colors and the label padding are cached in
 * static fields shared by every instance.
 */
package com.talrivel.video.views.effects;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;

import com.talrivel.video.R;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.IBaseEffect;
import com.talrivel.video.data.models.effects.IEffect;
import com.talrivel.video.data.models.effects.IItemEffect;
import com.talrivel.video.loaders.ResourceLoader;
import com.talrivel.video.loaders.ResourceType;
import com.talrivel.video.managers.HistoryManager;
import com.talrivel.video.preview.PreviewEffectController;
import com.talrivel.video.utils.GlideUtils;
import com.talrivel.video.views.ScrollingGradient;
import com.utils.ResourceUtils;
import com.utils.ViewUtils;

public class ListAudioEffectView extends ItemParamView {
    private final static String TAG = "ListAudioEffectView";

    /**
     * -1 marks the cache as empty; it is filled on the first inflate from that view's context, and
     * only gradientColorStart is checked.
     */
    private static int gradientColorStart = -1;
    private static int gradientColorEnd = -1;
    private static int labelNewTextPaddingEnd = -1;

    private ProgressBar progressEffect;
    protected AppCompatTextView addInfo;
    /**
     * Hides ItemParamView.info; both fields are set from filter_info, so they refer to the same
     * view.
     */
    protected AppCompatTextView info;
    private View labelNew;

    private Uri fileUri;

    public ListAudioEffectView(Context context) {
        super(context);
    }

    public ListAudioEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListAudioEffectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListAudioEffectView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if(gradientColorStart == -1){
            gradientColorStart = ViewUtils.getThemeColor(getContext(), R.attr.progressGradientStartColor);
            gradientColorEnd = ViewUtils.getThemeColor(getContext(), R.attr.progressGradientEndColor);
            labelNewTextPaddingEnd = ResourceUtils.getDimensionPixelSize(R.dimen.label_new_text_padding_end);
        }
        progressEffect = findViewById(R.id.progressEffect);
        progressEffect.setIndeterminateDrawable(new ScrollingGradient(gradientColorStart, gradientColorEnd));

        info = findViewById(R.id.filter_info);
        addInfo = findViewById(R.id.filter_add_info);
        labelNew = findViewById(R.id.label_new);
    }

    @Override
    public void bind(IBaseEffect effect) {
        AudioEffect audioEffect = null;
        IEffect iEffect = effect instanceof IItemEffect ? ((IItemEffect) effect).getEffect() : null;
        if (iEffect instanceof AudioEffect) {
            audioEffect = (AudioEffect) iEffect;
            // fileUri has to be set before super.bind, since super.bind calls bindIcon, which is
            // overridden here to read fileUri through updateByState.
            fileUri = ResourceLoader.getResourceUri(audioEffect.getAudioUri(), ResourceType.AUDIO_RESOURCE);
        }
        else {
            // Non-audio entries get no Uri, so the player state lookup uses null.
            fileUri = null;
        }
        super.bind(effect);

        String infoText = effect.getInfo();
        info.setText(infoText);
        // TextUtils.isEmpty hides the line for both null and empty info.
        ViewUtils.setVisible(info, !TextUtils.isEmpty(infoText));

        if(audioEffect != null) {
            boolean newEffect = audioEffect.isNewEffect();
            ViewUtils.setVisible(labelNew, newEffect);
            // The extra end padding keeps the name clear of the new-label while the label is
            // shown.
            ViewUtils.setPaddingEnd(name, newEffect ? labelNewTextPaddingEnd : 0);
            if (newEffect) {
                // Runs on each bind of an effect that is still flagged as new.
                HistoryManager.tryUpdateSeenTime(audioEffect);
            }
        }
        else {
            ViewUtils.setVisible(labelNew, false);
            ViewUtils.setPaddingEnd(name, 0);
        }
    }

    public String getText() {
        return name.getText().toString();
    }

    @Override
    protected void bindIcon(IBaseEffect effect) {
        // Ignores the effect's icon; the icon reflects the preview state instead.
        updateByState();
    }

    public void updateByState() {
        updateByState(0, 0, null);
    }

    public void updateByState(int currentProgress, int duration, PreviewEffectController.EffectPlayerState state) {
        // Without an explicit state, only a selected row asks PreviewEffectController for its
        // file's state, and an unselected row is treated as NONE. Example: an unselected row shows
        // ic_filter_normal and hides the progress.
        if(state == null) {
            if(isSelected()){
                state = PreviewEffectController.getInstance().getStateFor(fileUri);
            }
            else{
                state = PreviewEffectController.EffectPlayerState.NONE;
            }
        }

        switch (state) {
            case PREPARE_STARTED:
                GlideUtils.loadIcon(icon, R.drawable.ic_filter_active);
                showIndeterminate();
                break;
            case PREPARE_FINISHED:
                GlideUtils.loadIcon(icon, R.drawable.ic_filter_active);
                hideProgress();
                break;
            case PLAY_RESUMED:
            case PREPARE_PROGRESS:
                GlideUtils.loadIcon(icon, R.drawable.ic_filter_active);
                // The add-info line shows during PREPARE_PROGRESS and hides during PLAY_RESUMED.
                showProgress(currentProgress, duration, state == PreviewEffectController.EffectPlayerState.PREPARE_PROGRESS);
                break;
            case PLAY_PAUSED:
                GlideUtils.loadIcon(icon, R.drawable.ic_filter_pause);
                break;
            case PLAY_READY_TO_START:
                // Loads the normal icon only when none is set, leaving any current icon and
                // progress as they are.
                if(icon.getDrawable() == null){
                    GlideUtils.loadIcon(icon, R.drawable.ic_filter_normal);
                    hideProgress();
                }
                break;
            case NONE:
            case PLAY_FINISHED:
                // A selected row that is idle or has finished playing shows the pause icon.
                GlideUtils.loadIcon(icon, isSelected() ? R.drawable.ic_filter_pause : R.drawable.ic_filter_normal);
                hideProgress();
                break;
        }
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public boolean handleChildView(View child) {
        return child == icon;
    }

    protected void hideProgress() {
        ViewUtils.setVisible(progressEffect, false);
        ViewUtils.setVisible(addInfo, false);
    }

    protected void showIndeterminate(){
        ViewUtils.setVisible(progressEffect, true);
        ViewUtils.setVisible(addInfo, true);
        progressEffect.setIndeterminate(true);
    }

    protected void showProgress(int currentPosition, int duration, boolean showInfo) {
        ViewUtils.setVisible(progressEffect, true);
        ViewUtils.setVisible(addInfo, showInfo);
        // ProgressBar clamps progress to its max, so the max is set first.
        progressEffect.setMax(duration);
        progressEffect.setProgress(currentPosition);
        progressEffect.setIndeterminate(false);
    }
}
