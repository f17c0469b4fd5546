/*
 * Edits one video segment on a horizontal strip of frame thumbnails: scrolling the strip picks a
 * time window, and each scroll prepares the player again on that window of the segment's media
 * URI. initList builds the adapter, the FramesWrapper and its decoration, then schedules
 * onDataUpdated for the first adapter update. onDataUpdated restores the initial scroll from
 * initStartMs and only then attaches the scroll and touch listeners. The scrolled start, end and
 * current time are shared fields: updateCurrentTimeMsFromScroll refreshes them from the
 * decoration, and the player callbacks read them back, converted to microseconds.
 */
package com.talrivel.video.activities.previewsegment.editmedia;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.recyclerview.dragndrop.list.RecyclerViewHelper;
import com.talrivel.video.utils.ObjectsHolder;
import com.talrivel.video.views.adapters.BaseSegmentAdapter;
import com.talrivel.video.views.adapters.SegmentFrameThumbnailAdapter;
import com.talrivel.video.views.timeline.FrameVideoDecoration;
import com.talrivel.video.views.timeline.FramesWrapper;
import com.talrivel.video.views.timeline.IDecoration;
import com.utils.ConvertUtils;
import com.utils.IdUtils;
import com.utils.ResourceUtils;
import com.utils.ViewUtils;
import com.utils.executor.Executor;

public class EditVideoActivity extends BaseEditVideoActivity {

	private final static String TAG = "EditVideoActivity";
	/**
	 * Opens the editor for the segment at segmentPos with no shared-element transition; the result
	 * comes back under REQUEST_CODE_EDIT_VIDEO_SEGMENT.
	 */
	public static void start(Activity activity, int segmentPos, float frameRatio) {
		EditVideoActivity_.intent(activity).segmentPos(segmentPos).frameRatio(frameRatio).startForResult(IdUtils.REQUEST_CODE_EDIT_VIDEO_SEGMENT);
	}

	public static void start(Activity activity, View view, float frameRatio, int segmentPos) {
		String transitionName = activity.getString(R.string.edit_segment_transition);
		view.setTransitionName(transitionName);
		ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, transitionName);
		Drawable drawable = getRoundedImageDrawableForTransition(view);

		// The drawable itself is parked in ObjectsHolder and only its long key travels in the
		// intent; 0 is sent when no drawable could be built.
		EditVideoActivity_.intent(activity).key(drawable != null ? ObjectsHolder.put(drawable) : 0L).segmentPos(segmentPos).frameRatio(frameRatio).withOptions(transitionActivityOptions.toBundle()).startForResult(IdUtils.REQUEST_CODE_EDIT_VIDEO_SEGMENT);
	}

	@Override
	protected void updateActionBarTitle(ActionBar actionBar) {
		actionBar.setTitle(R.string.edit_video_title);
	}

	@Override
	protected void initList() { 
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(layoutManager);
		frameAdapter = new SegmentFrameThumbnailAdapter();
		recyclerView.setAdapter(frameAdapter);

		FrameVideoDecoration frameVideoDecoration = new FrameVideoDecoration(null);
		framesWrapper = new FramesWrapper(
				recyclerView,
				frameVideoDecoration,
				(seekPositionMs) -> {
					doIfNotPlaying(exoPlayer -> exoPlayer.seekTo(seekPositionMs));
				},
				(startMs, endMs, actionType) -> {
					doIfPlaying(simpleExoPlayer -> exoWrapper.pause());
					withSegment(mediaSegment -> {
						Executor.doIfExists(playerController, controller -> controller.prepareClip(mediaSegment.getMediaInfo().getUri(), startMs * 1000L, endMs * 1000L, false, (simpleExoPlayer) -> simpleExoPlayer.seekTo(0L)));
					});
				});

		recyclerView.setHasFixedSize(true);
		 itemSize = ResourceUtils.getDimensionPixelSize(R.dimen.timeline_thumbnail_size);
        // Caches about two screen widths of thumbnails: a 1080 px screen with 120 px items gives
        // 2*1080/120 = 18 views.
        recyclerView.setItemViewCacheSize(2 * ViewUtils.getScreenSize().x / itemSize);
        recyclerView.addItemDecoration(frameVideoDecoration);

		// Source start in ms, or 0 when no segment is set. A non-zero start holds back adapter
		// updates until onDataUpdated has scrolled to it.
		initStartMs = Executor.getIfExists(mediaSegment, segment -> segment.getSourceStartUs() / 1000L, 0L);
        getAdapter().setAllowUpdate(initStartMs == 0L);
		// The callback is registered before updateData so that it catches the first update.
		RecyclerViewHelper.runOnFirstUpdated(recyclerView, this::onDataUpdated, 100L);
		withSegment((mediaSegment) -> getAdapter().updateData(mediaSegment));
	}

    protected SegmentFrameThumbnailAdapter frameAdapter;

    protected int itemSize;
    protected FramesWrapper framesWrapper;

    @Override
    protected BaseSegmentAdapter getAdapter() {
        return frameAdapter;
    }

	@Override
	protected IDecoration getDecoration() {
		if (framesWrapper != null)
			return framesWrapper.getFrameVideoDecoration();
		return null;

	}
	@Override
	protected void applySpeed(@FloatRange(from = 0.1) float newSpeed) {
		// After a speed change, the decoration recomputes the visible window from the current
		// scroll. The player is then prepared on that window and seeked to the decoration's seek
		// position.
		super.applySpeed(newSpeed);
		if (getDecoration() != null) {
			((FrameVideoDecoration) getDecoration()).calcStartEndMs(recyclerView);
			long scrolledVideoStartMs = getDecoration().getStartMs();
			long scrolledVideoEndMs = getDecoration().getEndMs();

			this.scrolledVideoStartMs = scrolledVideoStartMs;
			this.scrolledVideoEndMs = scrolledVideoEndMs;

			// запускаем плейбек со скролл позиции в затраненной части
			withSegment((mediaSegment) -> {
				Executor.doIfExists(playerController, controller -> controller.prepareClip(mediaSegment.getMediaInfo().getUri(), this.scrolledVideoStartMs * 1000L, this.scrolledVideoEndMs * 1000L, false, (simpleExoPlayer) -> simpleExoPlayer.seekTo(getDecoration().getSeekPositionMs())));
			});
		}

	}

	/**
	 * Shows the time labels, scrolls to initStartMs and allows updates. The scroll and touch
	 * listeners are attached only afterwards, so the initial scrollBy is not handled as a user
	 * scroll; scrolledX is set directly instead.
	 */
	protected void onDataUpdated() {
		if (getAdapter() == null)
			return;

		MediaSegment mediaSegment = getAdapter().getMediaSegment();
		if (mediaSegment == null)
			return;

		long durationMs = ConvertUtils.usToMs(mediaSegment.getDurationUs());
		if (durationMs > -1) {
			scrolledVideoStartMs = initStartMs;
			ViewUtils.setText(progressCurrent, ConvertUtils.formatDuration(scrolledVideoStartMs));
			ViewUtils.setText(progressMax, ConvertUtils.formatDuration(initStartMs + durationMs));

			ViewUtils.setVisible(progressCurrent, true);
			ViewUtils.setVisible(progressMax, true);

			getDecoration().setMediaFile(mediaFile, usedPartsMs);
			getDecoration().updateTime(0L, durationMs);
		}
		if (initStartMs > 0 && getAdapter().hasFrameDuration()) {
			// The pixel offset is itemSize times the number of frames that fit before initStartMs.
			// With 120 px items of 500 ms each, a 1750 ms start gives 120*3.5 = 420 px.
			scrolledX = (int) (itemSize * (((float) initStartMs) / getAdapter().getFrameDuration()));
            recyclerView.scrollBy(scrolledX, 0);
		}
		if (getAdapter().setAllowUpdate(true)) {
			getAdapter().notifyVisibleAndCreateOthers();
		}

		updateCurrentTimeMsFromScroll();

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				// Every delta is added to scrolledX, but player work happens only for real
				// horizontal movement.
				scrolledX += dx;
				if (dx != 0) {
					getAdapter().notifyVisibleWhichNeedUpdate();

					// Any scroll stops playback, refreshes the window fields and prepares the clip
					// again. The seek is applied only when the full position actually changed.
					doIfPlaying(exoPlayer -> stopPreview(true,false));
					boolean updatePlayer = updateCurrentTimeMsFromScroll();
					updateProgressByScroll();
					withSegment((mediaSegment) -> {
						Executor.doIfExists(playerController, controller -> controller.prepareClip(mediaSegment.getMediaInfo().getUri(), scrolledVideoStartMs * 1000L, scrolledVideoEndMs * 1000L, false, (simpleExoPlayer) -> {
							if (updatePlayer) simpleExoPlayer.seekTo(getDecoration().getSeekPositionMs());
						}));
					});
				}
			}

			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					// A pending playAfterScroll resumes playback once scrolling settles, and it is
					// cleared on every idle state.
					if (playAfterScroll) {
						if (!exoWrapper.isPlaying()) 	exoWrapper.play();
					}
					playAfterScroll = false;
				}

			}
		});

		recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
			@Override
			public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
				// Any touch on the strip stops a running preview before RecyclerView handles the
				// event.
				doIfPlaying(exoPlayer -> stopPreview(true, false));
				return super.onInterceptTouchEvent(rv, e);
			}
		});


	}

	protected int scrolledX = 0;
	protected int rvCenterX = -1;

	/**
	 * Copies the decoration's window into the fields and returns true when the full position
	 * differs from currentTimeMs. An end below 0 means there is no window yet, so nothing changes
	 * and false is returned.
	 */
	protected boolean updateCurrentTimeMsFromScroll() {
		if (rvCenterX < 0) {
			// Centre of the padded content area, computed once. A width of 1080 with 40 px padding
			// on each side gives 40 + 1000/2 = 540.
			rvCenterX = recyclerView.getPaddingLeft() + (recyclerView.getWidth() - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight()) / 2;
		}

		long scrolledVideoStartMs = getDecoration().getStartMs();
		long scrolledVideoEndMs = getDecoration().getEndMs();
		boolean updatePlayer = false;

		if (scrolledVideoEndMs > -1) {

			this.scrolledVideoStartMs = scrolledVideoStartMs;
			this.scrolledVideoEndMs = scrolledVideoEndMs;
			updatePlayer = currentTimeMs != getDecoration().getFullPositionMs();

			currentTimeMs =	getDecoration().getFullPositionMs();
		}
		return updatePlayer;
	}

	@Override
	protected void onDestroy() {
		// Releases the wrapper and detaches the adapter before the base teardown runs.
		framesWrapper.onDestroy();
		recyclerView.setAdapter(null);
		super.onDestroy();
	}
}
