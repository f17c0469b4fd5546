/*
 * Shows one music genre's tracks in a vertical list and returns the track the user picks. The
 * genre arrives as an ObjectsHolder key: showEffects stores it, and onInit looks it up, fills the
 * adapter and scrolls to the selected track. itemClickListener handles touches on the list. A row
 * tap calls choose, which stores the track and finishes with its key, while an accepted child tap
 * calls togglePreview. Sample player events come back through onEffectPlayerEvent to the matching
 * rows, and the lifecycle methods resume, pause, unregister and reset that player.
 */
package com.talrivel.video.activities.filters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.activities.BaseActivity;
import com.talrivel.video.data.models.effects.AudioEffects;
import com.talrivel.video.data.models.effects.IBaseEffect;
import com.talrivel.video.data.models.effects.IItemEffect;
import com.talrivel.video.preview.PreviewEffectController;
import com.talrivel.video.utils.ObjectsHolder;
import com.talrivel.video.views.effects.EffectsAdapter;
import com.talrivel.video.views.effects.EffectsViewController;
import com.talrivel.video.views.effects.FilterItemClickListener;
import com.talrivel.video.views.effects.ListAudioEffectView;
import com.utils.ArrayUtils;
import com.utils.IdUtils;
import com.utils.UriUtils;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IEventHolder;


/**
 * The tracks of one music genre. A tap on a track's icon plays or pauses its sample; a tap on the
 * track chooses it: the result is RESULT_OK with "EXTRA_KEY", the ObjectsHolder key of the chosen
 * entry. The genre comes in the same way, under the "key" extra.
 */
public class ListEffectsActivity extends BaseActivity {

    /**
     * Filled from the "key" extra before onInit runs. If the extra is missing, it stays 0.
     */
    protected long key;

    protected Toolbar toolbar;

    protected RecyclerView effectsList;

    /**
     * Set in onInit from ObjectsHolder. If the lookup gives null, the screen finishes before the
     * list is built.
     */
    private AudioEffects effects;
    private TracksAdapter adapter;

    /**
     * Only the long key returned by ObjectsHolder.put goes into the intent, not the AudioEffects
     * object itself.
     */
    public static void showEffects(@NonNull Activity activity, @NonNull AudioEffects effects) {
        // Callers must match request code 2 when reading the result.
        ListEffectsActivity_.intent(activity).key(ObjectsHolder.put(effects)).startForResult(IdUtils.REQUEST_CODE_SELECT_EFFECT);
    }

    /**
     * Sample player states reach the row of their track. A prepared sample starts playing at once.
     */
    private final IEventHolder onEffectPlayerEvent = EventsController.onReceiveEvent(this,
            PreviewEffectController.EffectPlayerEvent.class, (event, activity) -> {
                // Playback starts here, in reply to the ready state, and not inside previewEffect.
                if (event.getPlayerState() == PreviewEffectController.EffectPlayerState.PLAY_READY_TO_START) {
                    PreviewEffectController.getInstance().play(event.getUri());
                }
                // Only the row views currently attached to the list are visited. Each row whose
                // file URI matches the event's URI gets the progress and total, both cast to int,
                // along with the state.
                for (int i = 0; i < activity.effectsList.getChildCount(); i++) {
                    Executor.doIfCast(activity.effectsList.getChildAt(i), ListAudioEffectView.class, view -> {
                        if (UriUtils.equals(view.getFileUri(), event.getUri())) {
                            view.updateByState((int) event.getProgress(), (int) event.getTotal(), event.getPlayerState());
                        }
                    });
                }
            });

    private final FilterItemClickListener.OnItemClickListener itemClickListener = new FilterItemClickListener.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            Executor.doIfCast(adapter.getItem(position), IItemEffect.class, ListEffectsActivity.this::choose);
        }

        @Override
        public boolean onChildItemClick(View parent, View child, int position) {
            // A child tap counts only when the row is a ListAudioEffectView and handleChildView
            // accepts the child. In every other case this returns false and nothing is previewed.
            if (parent instanceof ListAudioEffectView && ((ListAudioEffectView) parent).handleChildView(child)) {
                Executor.doIfCast(adapter.getItem(position), IItemEffect.class,
                        effect -> togglePreview(effect, ((ListAudioEffectView) parent).getFileUri()));
                return true;
            }
            return false;
        }
    };

    protected void onInit() {
        // Set first so that leaving without choosing reports cancellation.
        setResult(Activity.RESULT_CANCELED);
        // If no genre is found for the key, the screen closes at once and reports the cancellation
        // set above.
        effects = (AudioEffects) ObjectsHolder.getAndRemove(key);
        if (effects == null) {
            finish();
            return;
        }
        setSupportActionBar(toolbar);
        // The navigation icon goes through onBackPressed, so the result stays RESULT_CANCELED.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        Executor.doIfExists(getSupportActionBar(), sb -> {
            sb.setDisplayShowTitleEnabled(true);
            sb.setTitle(effects.getTitle());
        });

        effectsList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The adapter is given the list itself, filled with the whole genre and only then
        // attached.
        adapter = new TracksAdapter(effectsList);
        adapter.add(effects);
        effectsList.setAdapter(adapter);
        effectsList.addOnItemTouchListener(new FilterItemClickListener(this, itemClickListener));
        // When a selected track is found, the list scrolls to it. With none, the list stays at its
        // start.
        Executor.doIfExists(ArrayUtils.getIf(effects.getEffects(), IBaseEffect::isSelected), adapter::scrollTo);
    }

    /**
     * The track being sampled is the selected row, so a rebound row shows the sample's state.
     */
    protected void togglePreview(@NonNull IItemEffect effect, Uri fileUri) {
        PreviewEffectController controller = PreviewEffectController.getInstance();
        // The tapped row counts as playing only if its URI equals the controller's playing URI.
        // For any other row, the state is treated as NONE.
        boolean playing = UriUtils.equals(fileUri, controller.getPlayingUri());
        // Resumed, paused or finished samples of this same track only toggle. Any other state,
        // including a different track or no track at all, falls to default and starts a new
        // preview.
        switch (playing ? controller.getCurrentState() : PreviewEffectController.EffectPlayerState.NONE) {
            case PLAY_RESUMED:
            case PLAY_PAUSED:
            case PLAY_FINISHED:
                controller.togglePlay();
                break;
            default:
                // clearSelection runs over the genre's tracks before this one is marked. Every row
                // is then refreshed, so the selection shown matches the sample being prepared.
                EffectsViewController.clearSelection(effects.getEffects(), effect);
                effect.setSelected(true);
                adapter.notifyAllItems();
                controller.previewEffect(effect.getEffect());
                break;
        }
    }

    protected void choose(@NonNull IItemEffect effect) {
        // Only the stored track's ObjectsHolder key travels back. The caller reads it under
        // "EXTRA_KEY".
        setResult(Activity.RESULT_OK, new Intent().putExtra("EXTRA_KEY", ObjectsHolder.put(effect)));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Player events reach this screen only between onResume and onPause.
        EventsController.resumeEvents(onEffectPlayerEvent);
    }

    @Override
    protected void onPause() {
        EventsController.pauseEvents(onEffectPlayerEvent);
        // The sample stops whenever the screen leaves the foreground, not only when it closes.
        PreviewEffectController.getInstance().pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventsController.unregister(onEffectPlayerEvent);
        // The sample player is let go whichever way the screen closes.
        PreviewEffectController.getInstance().reset();
        // effectsList is checked first, because it may still be unbound. Clearing the adapter
        // detaches it from the list before the activity goes.
        Executor.doIfExists(effectsList, list -> list.setAdapter(null));
        super.onDestroy();
    }

    /**
     * One row per track of the genre, each a full-width row of the list.
     */
    private static class TracksAdapter extends EffectsAdapter {
        TracksAdapter(RecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is ignored, so every row inflates item_list_audio_effect without attaching
            // it to the parent.
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_audio_effect, parent, false));
        }
    }
}
