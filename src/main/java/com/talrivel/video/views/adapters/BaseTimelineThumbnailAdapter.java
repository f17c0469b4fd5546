/*
 * Backs a horizontal RecyclerView timeline of media segments. It keeps the live segment list, a
 * baseline copy used to detect changes, and per-segment durations and offsets from which item
 * widths and the ms-per-pixel scale are derived. In DEFAULT mode each segment binds as a
 * thumbnail. In START_TIME mode the adapter reports a single item sized from the scrollable audio
 * duration. Drag callbacks reorder segments, keep measured beats with their slots and exchange
 * source start times, while a drop over the delete view marks a segment EMPTY and a snapshot taken
 * at selection can revert the order.
 */
package com.talrivel.video.views.adapters;

import android.animation.ValueAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieDrawable;
import com.talrivel.video.R;
import com.talrivel.video.controllers.media.MediaContentUtils;
import com.talrivel.video.controllers.media.MediaSegmentsFactory;
import com.talrivel.video.controllers.media.metadata.MetaDataReaderManager;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.core.MediaPlayInfo;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.core.processors.MeasuredBeat;
import com.talrivel.video.data.models.custom.SegmentType;
import com.talrivel.video.data.models.effects.ImageTransformEffect;
import com.talrivel.video.data.models.templates.SpeedMarker;
import com.talrivel.video.recyclerview.dragndrop.itemtouchhelper.IDragDropHolder;
import com.talrivel.video.recyclerview.dragndrop.itemtouchhelper.ItemTouchHelperAdapter;
import com.talrivel.video.views.holder.ISelectionHolder;
import com.talrivel.video.views.holder.StartTimeHolder;
import com.talrivel.video.views.holder.TimelineThumbnailHolder;
import com.talrivel.video.views.timeline.TimeTicksFactory;
import com.talrivel.video.views.timeline.WaveformFactory;
import com.utils.ArrayUtils;
import com.utils.ConvertUtils;
import com.utils.ResourceUtils;
import com.utils.ViewUtils;
import com.utils.executor.Executor;
import com.utils.executor.SuspendValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseTimelineThumbnailAdapter extends ReleasableRecyclerViewAdapter<TimelineThumbnailHolder>
		implements ItemTouchHelperAdapter, IDragDropHolder, ISelectionHolder {

	private static final int TIMELINE_SCREENS_COUNT = 5; //5 экранов
	/**
	 * Used by calcSizeByDuration: each 30 s of scrollable duration maps to one screen width.
	 */
	private static final long TIMELINE_SCREEN_DURATION_MS = 30000L; //30сек
	private static final int TIMELINE_MIN_RATE = 3;
    private static final long START_TIME_MIN_DIFF_MS = 50L;

	/**
	 * Live list that is bound, reordered and edited in place; getAdapterData returns this same
	 * list object.
	 */
	protected final List<MediaSegment> adapterData = new ArrayList<>(64);

	/**
	 * Baseline holding MediaSegment.copy results, replaced only when updateData runs with
	 * updateInit true; isModified compares against it.
	 */
	private final List<MediaSegment> initData = new ArrayList<>(64);
	/**
	 * Duration in ms of each segment in current adapter order, cleared and refilled by
	 * updateDurations.
	 */
	private final List<Long> initDurationMsData = new ArrayList<>(64);
	/**
	 * Start offset of each segment, the running sum of earlier durations; durations 2000, 3000,
	 * 1500 give offsets 0, 2000, 5000 and a total of 6500.
	 */
	private final List<Long> initOffsetMsData = new ArrayList<>(64);

	/**
	 * Copies of adapterData taken when a non-empty item is selected, used by onItemCleared to
	 * revert the order after a delete.
	 */
	private final List<MediaSegment> restoreData = new ArrayList<>(64);
	/**
	 * Position of the selected segment inside restoreData, or -1 when the selected item was empty.
	 */
	private int restoredSegmentPos = -1;

	private ITimelineUpdated callback;
	private ITimelineItemClicked itemCallback;
	private Mode mode = Mode.DEFAULT;

	/**
	 * -1 means no start time has been set.
	 */
	private long startTimeMs = -1L;
	/**
	 * Together with maxAudioDurationMs, set through updateMaxDurationValues and read by
	 * getScrollableDurationMs.
	 */
	private long targetDurationMs = -1L;
	private long maxAudioDurationMs = -1L;

	private WaveformFactory.WaveformInfo waveformInfo;
	private long totalDurationMs;
	private long maxDurationMs;
	private long minDurationMs;

	private int dragIndex = -1;
	protected int selectedIndex = -1;

	/**
	 * True from onChildMovedOutOfPlace until onChildExpandFinished; while true, setDragIndex(-1)
	 * leaves selectedIndex untouched.
	 */
	private boolean isCollapsed = false;
	/**
	 * Remembers whether the delete animation last played forward, so each direction plays once per
	 * crossing.
	 */
	private boolean isOverDelete = false;

	private ValueAnimator colorAnimator;
	/**
	 * Sum of the widths of all items, reset in updateDurations whenever durations change.
	 */
	private final SuspendValue<Integer> totalWidthOfItems = new SuspendValue<>(() -> getWidthOfItemsBeforePos(getDurationMsData().size()));
	/**
	 * Current temporary-waveform color, written on every frame of colorAnimator.
	 */
	private final AtomicInteger colorTempWaveform = new AtomicInteger(0);
	/**
	 * Width unit passed to new holders and to calcWidth, recomputed by updateDurations.
	 */
	private int collapsedSize;
	private final int itemPadding;

	private ISelectionHolder selectionHolder;
	private ImageView deleteView;

	private final int colorWaveform1;
	private final int colorWaveform2;
	private final int defaultThumbnailHeight;

	public BaseTimelineThumbnailAdapter(ITimelineUpdated callback) {
		this(callback, null);
	}

	public BaseTimelineThumbnailAdapter(ITimelineUpdated updateCallback, ITimelineItemClicked clickCallback) {
		// Ids come from getItemId: a fixed id in START_TIME mode, otherwise the segment's
		// hashCode.
		setHasStableIds(true);

		collapsedSize = ResourceUtils.getDimensionPixelSize(R.dimen.timeline_thumbnail_min_width);
		defaultThumbnailHeight = ResourceUtils.getDimensionPixelSize(R.dimen.timeline_thumbnail_size);

		callback = updateCallback;
		this.itemCallback = clickCallback;

		this.colorWaveform1 = ResourceUtils.getResources().getColor(R.color.timeline_waveform_temp_1);
		this.colorWaveform2 = ResourceUtils.getResources().getColor(R.color.timeline_waveform_temp_2);
		this.colorTempWaveform.set(colorWaveform1);
		this.itemPadding = ResourceUtils.getDimensionPixelSize(R.dimen.timeline_thumbnail_padding);
	}

	/**
	 * Drops callback and view references; run from onDetachedFromRecyclerView, so
	 * setSelectionHolder must be called again after a reattach.
	 */
	private void release() {
		this.callback = null;
		this.itemCallback = null;
		this.selectionHolder = null;
		this.deleteView = null;
	}

	public void updateData(MediaPlayInfo playInfo) {
		updateData(playInfo, true);
	}

	public void updateData(MediaPlayInfo playInfo, boolean updateInit) {
		// A null playInfo is treated as an empty list; segments are filtered before they reach the
		// diff.
		List<MediaSegment> segments = playInfo != null ?
				playInfo.getVideoSegments() : Collections.emptyList();
		MediaSegmentsFactory.filterSegments(segments);

		updateData(segments, updateInit);
	}

	public void updateData(List<MediaSegment> updData, boolean updateInit) {
		// The diff is calculated here, before adapterData is cleared, because the callback reads
		// adapterData itself as its old list.
		FilesDiffCallback callback = new FilesDiffCallback(adapterData, updData);
		DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback);

		adapterData.clear();
		adapterData.addAll(updData);

		// Restores pass false so the baseline stays the last loaded list.
		if (updateInit) {
			initData.clear();

			if (updData.size() > 0)
				initData.addAll(ArrayUtils.convert(updData, MediaSegment::copy));
		}

		// Durations and collapsedSize are refreshed before dispatching, so rebound holders see the
		// new minDurationMs.
		updateDurations(updData);

		diffResult.dispatchUpdatesTo(this);
	}

	/**
	 * Обновление вставки в таймлайне
	 */
	public void updateItem(int index, long startMs, float speedRate, float volume, Runnable callback) {
		updateItem(index, startMs, -1L, speedRate, volume, callback);
	}

	/**
	 * Обновление вставки в таймлайне
	 */
	public void updateItem(int index, long startMs, long endMs, float speedRate, float volume, Runnable callback) {
		final MediaSegment segment = getItem(index);

		// Negative times and rates or volumes at or below -1 mean leave unchanged; updateItem(i,
		// -1, 4000, -1f, 0f, cb) only sets the end to 4000 ms and the volume to 0.
		if (startMs >= 0L) segment.setSourceStartUs(ConvertUtils.msToUs(startMs));
		if (endMs >= 0L) segment.setSourceEndUs(ConvertUtils.msToUs(endMs));
		if (speedRate > -1f) segment.getSpeedEffect().setSpeedRate(speedRate);
		if (volume > -1f) segment.getVolumeEffect().setVolume(volume);

		// Order is rebind, then the timeline listener, then the caller's runnable.
		notifyItemChanged(index);
		onUpdated();

		Executor.doIfExists(callback, Runnable::run);
	}

	public void updateItem(int index, ImageTransformEffect effect, Runnable callback) {
		// A null effect keeps the current one, yet the item is still rebound and listeners
		// notified.
		Executor.doIfExists(effect, getItem(index)::setImageTransformEffect);
		notifyItemChanged(index);
		onUpdated();

		Executor.doIfExists(callback, Runnable::run);
	}

	/**
	 * Обновление элемента с заменой контента
	 */
	public void updateItem(int index, Uri uri, long startMs, Runnable callback) {
		// The media file and its metadata are read on a background thread; the segment is changed
		// only on the UI thread.
		Executor.runInBackground(() -> {
			MediaInfo mediaInfo = new MediaInfo(MediaContentUtils.getMediaFile(uri));
			mediaInfo.getMediaFile().setMetaData(MetaDataReaderManager.read(mediaInfo));

			Executor.runInUIThread(() -> {
				MediaSegment segment = getItem(index);
				segment.setMediaInfo(mediaInfo);
				// A negative start becomes 0; setting DEFAULT turns an EMPTY slot back into a
				// regular one.
				segment.setSourceStartUs(startMs < 0L ? 0L : ConvertUtils.msToUs(startMs));
				segment.setSegmentType(SegmentType.DEFAULT);

				notifyItemChanged(index);
				onUpdated();

				Executor.doIfExists(callback, Runnable::run);
			});
		});
	}

	protected void updateDurations(List<MediaSegment> list) {
		maxDurationMs = 0L;
		// Starting at Long.MAX_VALUE lets the first segment set the minimum; an empty list gives
		// 0, which skips the widening below.
		minDurationMs = list.isEmpty() ? 0L : Long.MAX_VALUE;
		totalDurationMs = 0L;

		totalWidthOfItems.reset();
		// Both lists must be cleared because calcMaxMinDurations appends to them.
		getDurationMsData().clear();
		getOffsetMsData().clear();
		calcMaxMinDurations(list);

		// The base unit is a third of the thumbnail height. If the default total width is under
		// five screen widths, the unit is scaled up in proportion and capped at the thumbnail
		// height. With a 180 px thumbnail the unit is 60; on a 1080 px screen the limit is 5400; a
		// 2700 px total gives 120, and a 1000 px total gives 324, capped to 180.
		int collapsedSize = defaultThumbnailHeight / 3;

		if (minDurationMs > 0L) {
			int maxItemWidth = ViewUtils.getScreenSize().x * 5;
			int widthItems = calcDefaultTotalWidth(list, collapsedSize);

			if (widthItems < maxItemWidth) {
				collapsedSize = (int) (collapsedSize * (maxItemWidth / (float) widthItems));
				collapsedSize = collapsedSize > defaultThumbnailHeight ? defaultThumbnailHeight : collapsedSize;
			}
		}

		this.collapsedSize = collapsedSize;
	}

	protected void calcMaxMinDurations(List<MediaSegment> list) {
		// Each offset is added before totalDurationMs grows, so it equals the sum of the earlier
		// durations.
		ArrayUtils.forEach(list, it -> {
			long durationMs = getDuration(it);
			maxDurationMs = Math.max(maxDurationMs, durationMs);
			minDurationMs = Math.min(minDurationMs, durationMs);
			initDurationMsData.add(durationMs);
			initOffsetMsData.add(totalDurationMs);
			totalDurationMs += durationMs;
		});
	}

	/**
	 * Every duration, width and offset calculation goes through this method, so subclasses can
	 * change the measure here.
	 */
	protected long getDuration(MediaSegment it) {
		return ConvertUtils.usToMs(it.getDurationUs());
	}

	protected int calcDefaultTotalWidth(List<MediaSegment> list, int collapsedSize) {
		AtomicInteger defaultWidth = new AtomicInteger(0);
		// The AtomicInteger serves only as a mutable accumulator inside the lambda.
		ArrayUtils.forEach(list, it -> defaultWidth.addAndGet(TimelineThumbnailHolder.calcWidth(getDuration(it), minDurationMs, collapsedSize)));
		return defaultWidth.get();
	}

	@Override
	public long getItemId(int position) {
		return getMode() == Mode.START_TIME ? StartTimeHolder.ID : adapterData.get(position).hashCode();
	}

	@Override
	public int getItemViewType(int position) {
		//для начального времени свой тип
		return getMode() == Mode.START_TIME ? 1 : super.getItemViewType(position);
	}

	@NonNull
	@Override
	public TimelineThumbnailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timeline_thumbnail, parent, false);
		// The holder class follows the current mode, not viewType; both kinds inflate the same
		// layout.
		return (getMode() == Mode.START_TIME) ?
				new StartTimeHolder(this, v, collapsedSize, defaultThumbnailHeight) :
				new TimelineThumbnailHolder(this, v, collapsedSize, defaultThumbnailHeight);
	}

	public MediaSegment getItem(int index) {
		return adapterData.get(index);
	}

	public boolean isEmptyItem(TimelineThumbnailHolder holder) {
		// If no segment is found at the holder's position, the null fallback makes the result
		// false.
		return Executor.getIfExists(ArrayUtils.getItemByIdx(adapterData, holder.getAdapterPosition(), null),
				MediaSegment::isEmpty, false);
	}

	@Override
	public void onBindViewHolder(@NonNull TimelineThumbnailHolder holder, int position) {
		switch (getMode()) {
			case DEFAULT:
				MediaSegment segment = getItem(position);
				SpeedMarker marker = SpeedMarker.findBySpeed(segment.getSpeedEffect().getSpeedRate());
				// The flag is true for DEFAULT and EMPTY segments; a speed label is passed only
				// for non-x1 markers; the volume flag is true when volume is above 0.
				holder.bind(position,
						segment.getSegmentType() == SegmentType.DEFAULT || segment.getSegmentType() == SegmentType.EMPTY,
						segment, minDurationMs,
						(marker != SpeedMarker.x1 ? marker.getName() : null),
						segment.getVolumeEffect().getVolume() > 0f,
						itemCallback);
				break;
			case START_TIME:
				// Without waveform info the single start-time item is not sized.
				if (waveformInfo != null && holder instanceof StartTimeHolder)
					((StartTimeHolder) holder).bindSize(calcSizeByDuration());
		}
	}

	@Override
	public int getItemCount() {
		// START_TIME always shows exactly one item, whatever the segment count.
		return getMode() == Mode.START_TIME ? 1 : adapterData.size();
	}

	@Override
	public int getDragIndex() {
		return dragIndex;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public boolean isCollapsed() {
		return isCollapsed;
	}

	public long getMinDurationMs() {
		return minDurationMs;
	}

	public long getScrollableDurationMs() {
		// Result depends on the values last given to updateMaxDurationValues.
		return TimeTicksFactory.calcMaxStartTimePositionMs(maxAudioDurationMs, targetDurationMs);
	}

	@Override
	public void setDragIndex(int index) {
		dragIndex = index;
		// Clearing with -1 during a collapsed drag keeps the selection; a real index always
		// becomes selected.
		if (dragIndex > -1 || !isCollapsed)
			selectedIndex = index;
	}

	@Override
	public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}

	@Override
	public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
		release();
		super.onDetachedFromRecyclerView(recyclerView);
	}

	@Override
	public void onUpdated() {
		if (callback != null)
			callback.onUpdated();
	}

	@Override
	public void onItemSelected(TimelineThumbnailHolder holder) {
		// The snapshot holds copies, so later moves and EMPTY marking on the live list do not
		// alter it.
		restoreData.clear();

		if (!isEmptyItem(holder)) {
			restoredSegmentPos = holder.getAdapterPosition();
			restoreData.addAll(ArrayUtils.convert(adapterData, MediaSegment::copy));
		} else {
			restoredSegmentPos = -1;
		}

		if (selectionHolder != null)
			selectionHolder.onItemSelected(holder);
	}

	@Override
	public void onItemClearStarted(TimelineThumbnailHolder holder) {
		// Only a non-empty item dropped over the delete view is deleted: the animation reverses,
		// the selection holder is told, and the segment is marked EMPTY but stays in the list.
		if (!isEmptyItem(holder)) {
			boolean isOverDeleted = checkOverDeleted(holder);

			if (isOverDeleted && selectionHolder != null) {
				tryShowDeleteAnimation(false);
				selectionHolder.onItemClearStarted(holder);
				deleteItem(holder);
			}
		}
	}

	private void deleteItem(TimelineThumbnailHolder holder) {
		int position = holder.getAdapterPosition();
		// Guards against RecyclerView.NO_POSITION (-1) for a holder no longer bound.
		if (position > -1) {
			MediaSegment segment = getItem(position);
			segment.setSegmentType(SegmentType.EMPTY);
		}
	}

	private boolean checkOverDeleted(RecyclerView.ViewHolder viewHolder) {
		// Hit test in global coordinates: the delete zone is a circle around the delete view's
		// center with half its width as radius. The item counts as over it if any corner lies
		// inside, or if its center lies within the radius plus half the item's smaller side. With
		// a 100 px delete view (radius 50) and a 200x120 item whose center is 100 px away, 100 is
		// at most 50 + 60, so it is over.
		boolean isOverDelete = false;

		if (deleteView != null) {
			Rect deleteRect = new Rect();
			deleteView.getGlobalVisibleRect(deleteRect);

			Point deletePoint = new Point(deleteRect.centerX(), deleteRect.centerY());
			// Integer division happens before widening to double, so odd widths round down.
			double deleteDistance = deleteRect.width() / 2;
			Rect itemRect = new Rect();
			viewHolder.itemView.getGlobalVisibleRect(itemRect);

			Point lt = new Point(itemRect.left, itemRect.top);
			Point rt = new Point(itemRect.right, itemRect.top);
			Point lb = new Point(itemRect.left, itemRect.bottom);
			Point rb = new Point(itemRect.right, itemRect.bottom);
			Point center = new Point(itemRect.centerX(), itemRect.centerY());

			double lengthLT = Math.hypot(lt.x - deletePoint.x, lt.y - deletePoint.y);
			double lengthRT = Math.hypot(rt.x - deletePoint.x, rt.y - deletePoint.y);
			double lengthLB = Math.hypot(lb.x - deletePoint.x, lb.y - deletePoint.y);
			double lengthRB = Math.hypot(rb.x - deletePoint.x, rb.y - deletePoint.y);
			double lengthC = Math.hypot(center.x - deletePoint.x, center.y - deletePoint.y);

			isOverDelete = lengthLT <= deleteDistance ||
					lengthRT <= deleteDistance ||
					lengthLB <= deleteDistance ||
					lengthRB <= deleteDistance ||
					lengthC <= deleteDistance + (Math.min(itemRect.width(), itemRect.height()) >> 1);
		}

		return isOverDelete;
	}

	@Override
	public void onItemCleared(TimelineThumbnailHolder holder) {
		// A drag that ended with the item deleted reverts to the pre-drag order, with only the
		// deleted slot marked EMPTY; false keeps the baseline.
		if (isEmptyItem(holder) && restoreData.size() > 0) {
			if (restoredSegmentPos != -1)
				restoreData.get(restoredSegmentPos).setSegmentType(SegmentType.EMPTY);
			updateData(restoreData, false);
		}

		if (selectionHolder != null)
			selectionHolder.onItemCleared(holder);

		// Reset so the next drag starts without a stale snapshot; the delete animation reverses if
		// it was shown.
		restoredSegmentPos = -1;
		restoreData.clear();

		tryShowDeleteAnimation(false);
	}

	@Override
	public void onItemDismiss(int position) {
		//реализация перетаскивания без удаления
	}

	/**
	 * Обмен позиций видео.
	 * Необходимо циклически поменять данные между начальной позицией и позицией курсора, сдвигая данные на 1 шаг в сторону курсора.
	 *
	 * @param fromViewHolder сдвигаемый итем
	 * @param toViewHolder   итем, до которого переходим
	 */
	@Override
	public boolean onItemMove(RecyclerView.ViewHolder fromViewHolder, RecyclerView.ViewHolder toViewHolder) {
		// Positions are sorted into fromPos and toPos so the range can be walked upward whatever
		// the drag direction.
		int fromAdapterPos = fromViewHolder.getBindingAdapterPosition();
		int toAdapterPos = toViewHolder.getBindingAdapterPosition();

		int fromPos = Math.min(fromAdapterPos, toAdapterPos);
		int toPos = Math.max(fromAdapterPos, toAdapterPos);

		List<TimelinePosData> measuredBeats = new ArrayList<>(toPos - fromPos + 1);

		// Measured beats belong to slots, not media: the beats of the range are copied before the
		// shift and written back to the same indices afterwards.
		for (int i = fromPos; i <= toPos; i++) {
			measuredBeats.add(new TimelinePosData(adapterData.get(i).getMeasuredBeat().copy()));
		}

		//Обмен позиций видео
		ArrayUtils.swapWithShift(adapterData, fromAdapterPos, toAdapterPos);

		for (int i = fromPos; i <= toPos; i++) {
			measuredBeats.get(i - fromPos).setTo(adapterData.get(i));
		}

		selectedIndex = toAdapterPos;

		// Source start times are exchanged between the two endpoint segments after the shift.
		checkStartPositions(fromAdapterPos, toAdapterPos);

		// Durations and offsets are rebuilt for the new order before the holders are resized.
		updateDurations(adapterData);

		// The views are moved by notifyItemMoved rather than rebound, so each holder's width
		// limits are updated here from the segment now at the opposite endpoint.
		Executor.doIfCast(fromViewHolder, TimelineThumbnailHolder.class,
				holder -> holder.updateMinMaxWidthsBySegment(adapterData.get(toAdapterPos)));

		Executor.doIfCast(toViewHolder, TimelineThumbnailHolder.class,
				holder -> holder.updateMinMaxWidthsBySegment(adapterData.get(fromAdapterPos)));

		notifyItemMoved(fromAdapterPos, toAdapterPos);
		return true;
	}

	private void checkStartPositions(int fromPos, int toPos) {
		MediaSegment old = adapterData.get(fromPos);
		MediaSegment cur = adapterData.get(toPos);

		//Необходимо в случае, если новый видеосегмент имеет отличную от предыдущего длительность,
		//сдвинуть его стартовую позицию (без зацикливания).
		long prevDurationUs = old.getSourceDurationUs();
		long dstDurationUs = cur.getSourceDurationUs();

		// Each start is first clamped so that, taken by the other segment, it does not run past
		// that segment's media. A 2 s piece starting at 8 s and ending at 10 s, moved onto media 9
		// s long, gets a start of 9 - 2 = 7 s, floored at 0. A start of 0 is never adjusted.
		long prevStartUs = old.getSourceStartUs();
		long dstStartUs = cur.getSourceStartUs();

		long prevEndUs = old.getSourceEndUs();
		long dstEndUs = cur.getSourceEndUs();

		long prevMediaDurationUs = ConvertUtils.msToUs(old.getMediaInfo().getDurationMs());
		long dstMediaDurationUs = ConvertUtils.msToUs(cur.getMediaInfo().getDurationMs());

		//Корректировка стартовых значений до сохранения при двунаправленном перетаскивании
		if (prevStartUs > 0L && prevEndUs > dstMediaDurationUs) {
			prevStartUs = dstMediaDurationUs - prevDurationUs;
			if (prevStartUs < 0L) prevStartUs = 0L;
		}

		if (dstStartUs > 0L && dstEndUs > prevMediaDurationUs) {
			dstStartUs = prevMediaDurationUs - dstDurationUs;
			if (dstStartUs < 0L) dstStartUs = 0L;
		}

		//Задается обратное стартовое значение
		cur.setSourceStartUs(prevStartUs);
		old.setSourceStartUs(dstStartUs);
	}

	@Override
	public void onChildMoving(RecyclerView.ViewHolder holder) {
		// Plays forward when a non-empty item is over the delete zone and backward otherwise;
		// repeated calls in the same state do nothing.
		Executor.doIfCast(holder, TimelineThumbnailHolder.class, it ->
				tryShowDeleteAnimation(!isEmptyItem(it) && checkOverDeleted(it)));
	}

	@Override
	public void onChildMovedOutOfPlace(RecyclerView.ViewHolder holder) {
		isCollapsed = true;
	}

	@Override
	public void onChildExpandFinished() {
		// Clears drag and selection state, redraws the list, then notifies the timeline listener.
		isCollapsed = false;
		selectedIndex = -1;
		dragIndex = -1;

		Executor.doIfExists(getRecyclerView(), View::invalidate);

		onUpdated();
	}

	/**
	 * Возвращает, были ли изменения в списке
	 *
	 * @return true, если элементы или их последовательность изменились
	 */
	public boolean isModified() {
		// Compares contentHash sequences, so a reorder, an edit or a changed count all count as
		// modified; equal sequences give false.
		return !ArrayUtils.equals(ArrayUtils.convert(initData, MediaSegment::contentHash),
				ArrayUtils.convert(adapterData, MediaSegment::contentHash));
	}

	public List<MediaSegment> getAdapterData() {
		return adapterData;
	}

	public List<MediaSegment> getInitData() {
		return initData;
	}

	public void setWaveformInfo(WaveformFactory.WaveformInfo waveformInfo) {
		this.waveformInfo = waveformInfo;
	}

	public WaveformFactory.WaveformInfo getWaveformInfo() {
		return waveformInfo;
	}

	public long getTotalDurationMs() {
		return totalDurationMs;
	}

	public List<Long> getDurationMsData() {
		return initDurationMsData;
	}

	public List<Long> getOffsetMsData() {
		return initOffsetMsData;
	}

	public int getMaxWidthOfItem(int pos) {
		// Uses the holder's width formula, so it is only valid after updateDurations has run for
		// the current list.
		return TimelineThumbnailHolder.calcWidth(getDurationMsData().get(pos), minDurationMs, collapsedSize);
	}

	public int getTotalWidthOfItems() {
		return totalWidthOfItems.get();
	}

	public int getWidthOfItemsBeforePos(int position) {
		// Positions past the end are clamped, so passing the item count gives the width of every
		// item.
		position = Math.min(position, getDurationMsData().size());
		int width = 0;

		for (int i = 0; i < position; i++)
			width += getMaxWidthOfItem(i);

		return width;
	}

	private int calcSizeByDuration() {
		// Example: 75 s of scrollable duration on a 1080 px screen gives 2.5 × 1080 = 2700 px.
		return (int) (ViewUtils.getScreenSize().x * (getScrollableDurationMs() / (float) TIMELINE_SCREEN_DURATION_MS));
	}

	public float msInPx() {
		switch (getMode()) {
			case START_TIME:
				// With the example above, 75000 / 2700 gives about 27.8 ms per pixel.
				return getScrollableDurationMs() / (float) calcSizeByDuration();
			case DEFAULT:
				int itemsCount = getItemCount();

				if (itemsCount > 0)
					return getTotalDurationMs() / (float) (getTotalWidthOfItems() + itemsCount * itemPadding);
				break;
		}

		return 0f;
	}

	public void animateTempWaveform(boolean animate) {
		if (animate) {
			// Only one animator runs at a time. It moves between the two colors over 2 s,
			// reversing forever, and each frame invalidates the list so the waveform redraws.
			if (colorAnimator == null) {
				colorAnimator = ValueAnimator.ofArgb(colorWaveform1, colorWaveform2);
				colorAnimator.setDuration(2000L);
				colorAnimator.setRepeatMode(ValueAnimator.REVERSE);
				colorAnimator.setRepeatCount(ValueAnimator.INFINITE);

				colorAnimator.addUpdateListener(valueAnimator -> {
					colorTempWaveform.set((int) valueAnimator.getAnimatedValue());

					if (recyclerView != null)
						recyclerView.invalidate();
				});

				colorAnimator.start();
			}
		} else if (colorAnimator != null) {
			// The animator is cancelled and dropped so that a later call with true creates a fresh
			// one.
			colorAnimator.cancel();
			colorAnimator = null;
		}
	}

	public void setSelectionHolder(ISelectionHolder holder, ImageView deleteImageView) {
		selectionHolder = holder;
		deleteView = deleteImageView;
	}

	private void tryShowDeleteAnimation(boolean over) {
		// Acts only when the delete view's drawable is a LottieDrawable; negative speed plays the
		// same animation backward.
		Executor.doIfExists(deleteView, view ->
				Executor.doIfCast(view.getDrawable(), LottieDrawable.class, lottie -> {
					if (over && !isOverDelete) {
						isOverDelete = true;
						lottie.setSpeed(1f);
						lottie.playAnimation();
					} else if (!over && isOverDelete) {
						isOverDelete = false;
						lottie.setSpeed(-1f);
						lottie.playAnimation();
					}
				}));
	}

	public boolean updateMode(Mode updatedMode) {
		//проверяется, если маркер начального времени неактивен, то не отображать
		boolean noTransparentMode = noTransparentMode();
		// START_TIME falls back to DEFAULT unless the waveform is usable; returns true only when
		// the mode actually changed, and then rebinds everything because the item count and type
		// change.
		updatedMode = noTransparentMode ? Mode.DEFAULT : updatedMode;
		boolean isUpdated = false;

		if (mode != updatedMode) {
			mode = updatedMode;

			switch (mode) {
				case START_TIME:
				case DEFAULT:
					notifyDataSetChanged();
					isUpdated = true;
					break;
			}
		}

		return isUpdated;
	}

	/**
	 * Возвращается, не отображать ли маркер начального времени
	 *
	 * @return = true, если не отображать маркер
	 */
	private boolean noTransparentMode() {
		// The start-time marker needs a non-empty waveform longer than a positive video total: a
		// 60 s waveform over 45 s of video allows START_TIME, while a 40 s waveform does not.
		return !(waveformInfo != null && waveformInfo.durationMs > totalDurationMs &&
				totalDurationMs > 0L && minDurationMs > 0L && waveformInfo.heights != null && waveformInfo.heights.length != 0);
	}

	public Mode getMode() {
		return mode;
	}

	public long getStartTimeMs() {
		return startTimeMs;
	}

	public boolean isStartTimeEquals(long startTimeMs) {
		// Values within 50 ms count as equal: with 1000 stored, 1040 matches and 1060 does not.
		return Math.abs(getStartTimeMs() - startTimeMs) <= START_TIME_MIN_DIFF_MS;
	}

	public void setStartTimeMs(long startTimeMs) {
		this.startTimeMs = startTimeMs;
	}

	public void updateMaxDurationValues(long targetDurationMs, long maxAudioDurationMs) {
		this.targetDurationMs = targetDurationMs;
		this.maxAudioDurationMs = maxAudioDurationMs;
	}

	/**
	 * Identity and contents are both judged by contentHash, so an edited segment is dispatched as
	 * a removal plus an insertion rather than a change.
	 */
	static class FilesDiffCallback extends DiffUtil.Callback {

		private final List<MediaSegment> oldList;
		private final List<MediaSegment> newList;

		public FilesDiffCallback(List<MediaSegment> oldLst, List<MediaSegment> newList) {
			this.oldList = oldLst;
			this.newList = newList;
		}

		@Override
		public int getOldListSize() {
			return oldList.size();
		}

		@Override
		public int getNewListSize() {
			return newList.size();
		}

		@Override
		public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
			MediaSegment oldItem = oldList.get(oldItemPosition);
			MediaSegment newItem = newList.get(newItemPosition);
			return Objects.equals(oldItem.contentHash(), newItem.contentHash());
		}

		@Override
		public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
			return areItemsTheSame(oldItemPosition, newItemPosition);
		}

	}

	/**
	 * DEFAULT binds one thumbnail per segment; START_TIME binds one sized item.
	 */
	public enum Mode {
		DEFAULT, START_TIME
	}

	/**
	 * Fired after item edits, after a finished expand, and wherever onUpdated is called.
	 */
	public interface ITimelineUpdated {
		void onUpdated();
	}

	/**
	 * Passed to each thumbnail holder when it is bound.
	 */
	public interface ITimelineItemClicked {
		void onItemClicked(TimelineThumbnailHolder holder, int index, MediaSegment segment);
	}

	/**
	 * Carries a copied beat across the reorder so it can be reattached to whichever segment ends
	 * up at its slot.
	 */
	static class TimelinePosData {
		MeasuredBeat measuredBeat;

		public TimelinePosData(MeasuredBeat measuredBeat) {
			this.measuredBeat = measuredBeat;
		}

		public void setTo(MediaSegment segment) {
			segment.setMeasuredBeat(measuredBeat);
		}
	}
}
