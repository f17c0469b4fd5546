/*
 * Timeline screen that lists media segments, opens a picker or an editor for a tapped segment, and
 * applies the returned results. The start methods launch it through the TimelineActivity_ builder
 * with request code 7, optionally with a shared-element transition. getAdapter picks the manual or
 * automatic thumbnail adapter from isManualMode. editSegmentForItem waits until the tapped item is
 * fully visible. It then asks for storage permission and opens the file picker for an empty
 * segment, or collapses the item and opens the video or image editor. onActivityResult reads that
 * screen's extras, updates the adapter item, and then calls applyChangesAsync.
 */
package com.talrivel.video.activities.previewsegment.timeline;

import android.app.Activity;
import android.app.SharedElementCallback;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.StringRes;
import androidx.core.app.ActivityOptionsCompat;

import com.talrivel.video.activities.previewsegment.editmedia.EditImageActivity;
import com.talrivel.video.activities.previewsegment.editmedia.EditVideoActivity;
import com.talrivel.video.activities.previewsegment.editmedia.ManualEditVideoActivity_;
import com.talrivel.video.activities.selected.SelectedFilesFragmentActivity;
import com.talrivel.video.activities.selected.SelectedFilesManager;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.data.models.effects.ImageTransformEffect;
import com.talrivel.video.permissions.PermissionDispatcher;
import com.talrivel.video.recyclerview.dragndrop.list.RecyclerViewHelper;
import com.talrivel.video.utils.ObjectsHolder;
import com.talrivel.video.views.ImageFileView;
import com.talrivel.video.views.adapters.BaseTimelineThumbnailAdapter;
import com.talrivel.video.views.adapters.ManualTimelineThumbnailAdapter;
import com.talrivel.video.views.adapters.TimelineThumbnailAdapter;
import com.utils.IdUtils;
import com.utils.ViewUtils;
import com.utils.executor.Executor;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class TimelineActivity extends BaseTimelineActivity {
    /**
     * Starts without a transition; the result comes back under request code 7.
     */
    public static void start(Activity activity, boolean isManualMode) {
        TimelineActivity_.intent(activity)
                .isManualMode(isManualMode)
                .startForResult(7);
    }

    /**
     * A null thumbnail falls back to the plain start with no shared element.
     */
    public static void start(Activity activity, boolean isManualMode, View thumbnail, @StringRes int rStringPreviewImageTransitionName) {
        if (thumbnail == null) {
            start(activity, isManualMode);
        } else {
            String imageSharedElementName = activity.getString(rStringPreviewImageTransitionName);
            // The transition name is set on the source view so it matches the shared element name
            // passed to makeSceneTransitionAnimation.
            thumbnail.setTransitionName(imageSharedElementName);
            ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity,
                    thumbnail,
                    imageSharedElementName);

            // passing drawable for shared element
            Drawable drawable = null;
            if (thumbnail instanceof ImageView) {
                drawable = ((ImageView) thumbnail).getDrawable();
            }

            // Only an ImageView supplies a drawable. It is stored in ObjectsHolder and only its
            // long key travels in the intent, so a drawable is never put into the Bundle, and 0
            // stands for no drawable.
            long key = (drawable == null ? 0 : ObjectsHolder.put(drawable));

            TimelineActivity_.intent(activity)
                    .isManualMode(isManualMode)
                    .key(key)   // 0 when drawable is not set
                    .withOptions(activityOptionsCompat.toBundle())
                    .startForResult(7);
        }
    }

    @Override
    protected BaseTimelineThumbnailAdapter getAdapter() {
        // A new adapter is built on each call, so the mode must already be read from the extras
        // before this runs.
        return isManualMode ? new ManualTimelineThumbnailAdapter(this, null) : new TimelineThumbnailAdapter(this, null);
    }

    @Override
    protected void editSegmentForItem(final Activity activity, final ImageFileView imageFileView, final int position, final MediaSegment segment) {
        // Waiting for full visibility makes the collapse animation and shared element start from a
        // view that is entirely on screen.
        RecyclerViewHelper.runOnItemFullyVisible(recyclerView, position, () -> {
            // An empty segment has no media yet, so the user picks a file for this position
            // instead of editing.
            if (segment.isEmpty()) {
                // start SelectedFilesFragmentActivity
                Executor.doIfExists(getWorkSpace(), workspace -> {
                    PermissionDispatcher.getInstance().requestStoragePermissions(activity, new PermissionDispatcher.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            // The picker gets the whole workspace contents plus the position to
                            // replace. Its result returns as REQUEST_CODE_SELECT_SINGLE_FILE.
                            SelectedFilesFragmentActivity.start(activity, workspace.getContents(), position);
                        }
                    });
                });
            } else if (!segment.getMediaInfo().isVideoOrImage()) {
                // unsupported type
            } else {
                // start EditActivity
                imageFileView.collapseToFrame(f -> {
                    // The item stays hidden while the editor shows its frame. The exit callback
                    // clears itself at the end of the shared-element transition, so it restores
                    // and expands the item only once.
                    ViewUtils.setVisibleNoGone(imageFileView, false);
                    activity.setExitSharedElementCallback(new SharedElementCallback() {
                        @Override
                        public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                            activity.setExitSharedElementCallback(null);
                            ViewUtils.setVisibleNoGone(imageFileView, true);
                            imageFileView.expandFromFrame();
                        }
                    });
                    if (segment.getMediaInfo().isVideo()) {
                        if (isManualMode) {
                            // Manual mode opens the manual video editor with an extra true flag;
                            // automatic mode opens the standard video editor.
                            ManualEditVideoActivity_.start(TimelineActivity.this, imageFileView, f, position, true);
                        } else {
                            EditVideoActivity.start(TimelineActivity.this, imageFileView, f, position);
                        }
                    } else { // image
                        EditImageActivity.start(TimelineActivity.this, imageFileView, f, position);
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results for the three edit and select request codes are handled here;
        // anything else falls through to the base class.
        if (resultCode == RESULT_OK) {
            if (requestCode == IdUtils.REQUEST_CODE_EDIT_VIDEO_SEGMENT) {
                // updating video

                int index = data.getIntExtra("EXTRA_RESULT", -1);
                long position = data.getLongExtra("EXTRA_POSITION", -1);
                long endPosition = data.getLongExtra("EXTRA_END_POSITION", -1);
                float speed = data.getFloatExtra("EXTRA_SPEED", -1);
                float volume = data.getFloatExtra("EXTRA_VOLUME", -1);
                // Each extra defaults to -1 when missing. The update needs a valid index and at
                // least one of position, speed or volume. For example, index 2 with speed 1.5 and
                // no position proceeds and passes position -1 along.
                if (index > -1 && (position > -1 || speed > -1 || volume > -1)) {
                    Executor.doIfExists(getWorkSpace(), (space) -> {
                        if (isManualMode) {
                            Executor.doIfExists(timelineThumbnailAdapter, (adapter) -> {
                                // In manual mode the end position is also applied. After the
                                // changes are applied, the adapter reloads play info and maximum
                                // durations from the workspace on the UI thread.
                                adapter.updateItem(index, position, endPosition, speed, volume, () -> applyChangesAsync(() -> Executor.runInUIThread(() -> {
                                    adapter.updateData(space.getMediaPlayInfo(), false);
                                    adapter.updateMaxDurationValues(space.getTargetDurationMs(), space.getMaxAudioDurationMs());
                                })));
                            });
                        } else {
                            Executor.doIfExists(timelineThumbnailAdapter, (adapter) -> {
                                // Automatic mode ignores endPosition and runs applyChangesAsync
                                // once the item is updated.
                                adapter.updateItem(index, position, speed, volume, this::applyChangesAsync);
                            });
                        }
                    });
                }
                // Returning here keeps handled results away from super.onActivityResult.
                return;
            } else if (requestCode == IdUtils.REQUEST_CODE_SELECT_SINGLE_FILE) {
                // updating files
                int index = data.getIntExtra("EXTRA_RESULT", -1);
                Collection<Uri> uris = SelectedFilesManager.getParamSelectedFiles(data);
                long position = data.getLongExtra("EXTRA_POSITION", -1);
                // Exactly one selected URI is accepted; zero or several leave the item unchanged.
                if (index > -1 && uris != null && uris.size() == 1) {
                    // This needs both the workspace and the adapter, passed together through
                    // Executor.doIfExists.
                    Executor.doIfExists(getWorkSpace(), timelineThumbnailAdapter, (space, adapter) -> {
                        adapter.updateItem(index, uris.iterator().next(), position, this::applyChangesAsync);
                    });
                }
                return;
            } else if (requestCode == IdUtils.REQUEST_CODE_EDIT_IMAGE_SEGMENT) {
                // updating image effects
                int index = data.getIntExtra("EXTRA_RESULT", -1);
                ImageTransformEffect imageTransformEffect = (ImageTransformEffect) data.getSerializableExtra("EXTRA_IMAGE_TRANSFORM");
                if (index > -1 && imageTransformEffect != null) {
                    Executor.doIfExists(getWorkSpace(), (space) -> {
                        Executor.doIfExists(timelineThumbnailAdapter, (adapter) -> {
                            // The previous effect is read before updateItem replaces it. This lets
                            // restartPreview be told whether the transform actually changed, and
                            // Objects.equals also covers a null previous effect.
                            ImageTransformEffect prev = adapter.getItem(index).getImageTransformEffect();
                            adapter.updateItem(index, imageTransformEffect, () -> {
                                applyChangesAsync(() -> restartPreview(!Objects.equals(prev, imageTransformEffect)));
                            });
                        });
                    });
                }
                return;
            }
        }

        // Non-OK results and unhandled request codes are left to the base activity.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
