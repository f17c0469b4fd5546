/*
 * Draws an audio waveform as rounded bars along the bottom of a timeline RecyclerView, together
 * with time ticks, a start-time label and a start-time button. onDraw reads the sample heights
 * from the adapter and maps times to sample indices. It draws the selected or centred holder
 * first, then walks outward to the holders on each side through drawHolder, and finally draws the
 * samples that lie before the start time. In start-time mode the whole waveform is drawn from zero
 * under a fixed centre line. tryDrawCurrentTime then writes the chosen start time back to the
 * adapter and reports it. The button bounds rectangle is shared between drawing and the touch
 * listener, and onDestroy detaches that listener.
 */
package com.talrivel.video.views.timeline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.recyclerview.dragndrop.list.RecyclerViewHelper;
import com.talrivel.video.utils.ImageUtils;
import com.talrivel.video.views.adapters.BaseTimelineThumbnailAdapter;
import com.talrivel.video.views.holder.HoldersHelper;
import com.talrivel.video.views.holder.TimelineThumbnailHolder;
import com.utils.ArrayUtils;
import com.utils.ConvertUtils;
import com.utils.PackageUtils;
import com.utils.ResourceUtils;
import com.utils.ViewUtils;
import com.utils.executor.Executor;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jcodec.common.model.Size;

public class WaveformItemDecoration extends TimelineItemDecoration implements TimeTicksFactory.ITimeLabelDecoration {
	/**
	 * Receives the start time chosen in start-time mode, reported only when it changes, and taps
	 * on the start-time button.
	 */
	public interface IStartTimeCallback {
		void onStartTimeChanged(long startTimeMs);
		void onStartTimeButtonClicked();
	}

	public interface IDrawTimeCallback {
		/** @return played time relative to the center line [ms]. */
		long onDrawPlayedTime();
		/**
		 * Called after the ticks are drawn, and only when the interpolated centre-line time is
		 * known (not -1).
		 */
		void onDrawTimeTicksFinished(long centerLineTimeMs);
	}

	public static final int START_TIME_MODE_LINES_COUNT = 6;
	/**
	 * Fixed tick spacing used by calcTickLinesDistanceMs in start-time mode, instead of the base
	 * class spacing.
	 */
	public static final long START_TIME_MODE_LINES_DISTANCE_MS = 5000L;

	private final Paint paintWave = new Paint();
	private final Rect rectStartTimeLabel = new Rect();
	private final Paint paintStartTimeLabel = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	private final TextPaint paintStartTimeButton = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	private final TextPaint noMusicPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	private final Rect rectStartTimeButtonBounds = new Rect();

	private final int wfWidth;
	private final int wfSpace;
	private final int wfMaxHeight;
	private final int wfColorSelected;
	private final int wfColorNormal;
	private final int wfColorSkipped;
	private final int wfThumbnailPadding;
	private final int startTimeButtonMarginStart;
	private final int startTimeButtonMarginEnd;

	private final TimeTicksFactory timeTicksFactory;
	/**
	 * Last start time passed to onStartTimeChanged; -1 means none has been reported since leaving
	 * start-time mode.
	 */
	private long lastTimeMs = -1;
	/**
	 * Centre-line time captured on the first start-time draw; once the centre line moves away from
	 * it, the captured start-time difference is dropped.
	 */
	private long initCenterLineMs = -1;
	/**
	 * Null until the first draw in start-time mode; it holds the gap between the adapter's start
	 * time and the one derived from scrolling, so the initial value survives until the user
	 * scrolls.
	 */
	private Long startTimeDiffMs = null;
	private StaticLayout noMusicLayout;
	private Bitmap startTimeButtonBitmap;

	private IStartTimeCallback startTimeCallback;
	private IDrawTimeCallback drawTimeCallback;
	private boolean isNoMusicMode = false;

	private ItemTouchListener startTimeButtonTouchListener;

	/**
	 * Set once by onDestroy; after that the start-time button is no longer drawn.
	 */
	private final AtomicBoolean isDestroyed = new AtomicBoolean(false);

	/**
	 * Out-parameter that drawHolder fills so onDraw knows how many bars a neighbour took and where
	 * that neighbour's bars began.
	 */
	static class WaveDrawInfo {
		int linesInHolder;
		float linesStartX;

		public void update(int linesInHolder, float linesStartX) {
			this.linesInHolder = linesInHolder;
			this.linesStartX = linesStartX;
		}
	}

	private final WaveDrawInfo waveDrawInfo = new WaveDrawInfo();

	/**
	 * Colour last set on paintWave, kept so setPaintColor only calls setColor when the colour
	 * actually changes.
	 */
	private int wfPaintColor;

	/**
	 * Reads all sizes and colours from resources once; the TimeTicksFactory receives this object
	 * as its label source.
	 */
	public WaveformItemDecoration(boolean reversedRv) {
		super(reversedRv);

		wfWidth = ResourceUtils.getDimensionPixelSize(R.dimen.timeline_wave_form_width);
		wfSpace = ResourceUtils.getDimensionPixelSize(R.dimen.timeline_wave_form_space);
		wfMaxHeight = ResourceUtils.getDimensionPixelSize(R.dimen.timeline_wave_form_max_height);
		wfColorSelected = ResourceUtils.getResources().getColor(R.color.timeline_waveform_selected);
		wfColorNormal = ResourceUtils.getResources().getColor(R.color.timeline_waveform_normal);
		wfColorSkipped = ResourceUtils.getResources().getColor(R.color.timeline_waveform_skipped);
		wfThumbnailPadding = ResourceUtils.getDimensionPixelSize(R.dimen.timeline_thumbnail_padding);
		startTimeButtonMarginStart = ResourceUtils.getDimensionPixelSize(R.dimen.start_time_button_icon_margin_start);
		startTimeButtonMarginEnd = ResourceUtils.getDimensionPixelSize(R.dimen.start_time_button_text_margin_end);

		paintWave.setStyle(Paint.Style.FILL_AND_STROKE);
		wfPaintColor = wfColorNormal;
		paintWave.setColor(wfColorNormal);

		ImageUtils.setTextAppearance(PackageUtils.getAppContext(), paintStartTimeLabel, R.style.segment_start_time_txt);
		ImageUtils.setTextAppearance(PackageUtils.getAppContext(), paintStartTimeButton, R.style.segment_start_time_label_txt);
		ImageUtils.setTextAppearance(PackageUtils.getAppContext(), noMusicPaint, R.style.segment_no_music_label_txt);

		timeTicksFactory = new TimeTicksFactory(this, false);
	}

	/**
	 * Read by setPaintColor on every bar, but it picks the button bitmap only while that bitmap is
	 * still null.
	 */
	public void setNoMusicMode(boolean isNoMusicMode) {
		this.isNoMusicMode = isNoMusicMode;
	}

	public void setStartTimeButtonClickListener(IStartTimeCallback callback) {
		startTimeCallback = callback;
	}
	public void setDrawTimeCallback(IDrawTimeCallback callback) {
		drawTimeCallback = callback;
	}

	@Override
	protected int getMinTimeLabelsDistancePx() {
		return timeTicksFactory.getMinTimeLabelsDistancePx();
	}

	@Override
	protected float msInPx(RecyclerView rv) {
		// Milliseconds per pixel, as both conversions below use it; 0 when the adapter is not a
		// BaseTimelineThumbnailAdapter, so callers check for a value above 0.
		BaseTimelineThumbnailAdapter a = Executor.getIfCast(rv.getAdapter(), BaseTimelineThumbnailAdapter.class);
		return a != null ? a.msInPx() : 0;
	}

	@Override
	protected long calcTickLinesDistanceMs(RecyclerView view, int distancePx) {
		BaseTimelineThumbnailAdapter a = Executor.getIfCast(view.getAdapter(), BaseTimelineThumbnailAdapter.class);

		if (a != null) {
			if (a.getMode() == BaseTimelineThumbnailAdapter.Mode.START_TIME) {
				return START_TIME_MODE_LINES_DISTANCE_MS;
			}
		}

		return super.calcTickLinesDistanceMs(view, distancePx);
	}

	@Override
	protected int calcTickLinesDistancePx(RecyclerView view) {
		// Converts the millisecond step to pixels, e.g. 5000 ms at 25 ms per px gives 200 px; it
		// falls back to the base distance when no scale is known.
		long timelineStepMs = calcTickLinesDistanceMs(view, super.calcTickLinesDistancePx(view));

		float msPx = msInPx(view);
		if (msPx > 0) {
			return (int) (timelineStepMs / msPx);
		}
		return super.calcTickLinesDistancePx(view);
	}

	@Override
	protected int calcTickLinesStartX(RecyclerView view, RecyclerView.ViewHolder viewHolder) {
		int thumbOffset = 0;
		BaseTimelineThumbnailAdapter a = Executor.getIfCast(view.getAdapter(), BaseTimelineThumbnailAdapter.class);
		if (a != null && a.getItemCount() > 0) {
			int position = viewHolder.getAdapterPosition();
			// Moves the tick origin left by the widths of all earlier items plus one gap each, so
			// ticks count from the start of the first item.
			thumbOffset = -(a.getWidthOfItemsBeforePos(position) + padding * position);
		}
		return super.calcTickLinesStartX(view, viewHolder) + thumbOffset;
	}

	@Override
	protected void onTimeTicksDrawn(Canvas c, RecyclerView recyclerView, List<Integer> rightXPositions, int startX, int startWidth) {
		// Labels are drawn only when the decoration reserves a margin below the waveform for them.
		if (timeTicksMargin > 0) {
			timeTicksFactory.drawTimeLabels(c, recyclerView, rightXPositions, startX, startWidth);
		}

		long centerTimeMs = getCenterLineDrawnTimeMs(recyclerView);
		if (centerTimeMs > -1 && drawTimeCallback != null) {
			drawTimeCallback.onDrawTimeTicksFinished(centerTimeMs);
		}
	}

	protected boolean isStartTimeMode(RecyclerView rv) {
		BaseTimelineThumbnailAdapter a = Executor.getIfCast(rv.getAdapter(), BaseTimelineThumbnailAdapter.class);
		return isStartTimeMode(a);
	}

	protected boolean isStartTimeMode(BaseTimelineThumbnailAdapter a) {
		// A null adapter counts as normal mode.
		return a != null && (a.getMode() == BaseTimelineThumbnailAdapter.Mode.START_TIME);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);

		if (isStartTimeMode(parent)) {
			// In start-time mode each item's rectangle is shifted up by the full parent height and
			// narrowed by one bar width on the right.
			outRect.offset(0, parent.getHeight()*-1);
			outRect.right -= wfWidth;
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// The base class draws first, so the bars are painted over whatever it drew.
		super.onDraw(c, parent, state);

		if (parent.getHeight() == 0 || parent.getWidth() == 0) {
			return;
		}

		final BaseTimelineThumbnailAdapter a = Executor.getIfCast(parent.getAdapter(), BaseTimelineThumbnailAdapter.class);
		if (a == null) {
			return;
		}

		final WaveformFactory.WaveformInfo waveformInfo = a.getWaveformInfo();
		if (waveformInfo == null || waveformInfo.durationMs <= 0) {
			return;
		}

		final int widgetStartX = parent.getPaddingLeft();
		final int widgetEndX = parent.getWidth() - parent.getPaddingRight();
		// Bars grow upward from this baseline, which sits above the padding and the tick-label
		// margin.
		final int bottomY = parent.getHeight() - parent.getPaddingBottom() - timeTicksMargin;

		final int centerX = getCenterX(parent);
		final int wfItemSizePx = wfWidth + wfSpace;

		final int selectedPosition = a.getSelectedIndex();
		final List<TimelineThumbnailHolder> vhList =
				ArrayUtils.convert(RecyclerViewHelper.getViewHolders(parent), h -> Executor.getIfCast(h, TimelineThumbnailHolder.class));

		// A selected item wins; with no selection the holder under the centre x is used instead.
		TimelineThumbnailHolder centerHolder =
				(selectedPosition > -1)
						? ArrayUtils.getIf(vhList, vh -> vh.getAdapterPosition() == selectedPosition)
						: Executor.getIfCast(HoldersHelper.getCenterViewHolder(parent, centerX, wfThumbnailPadding), TimelineThumbnailHolder.class);

		if (centerHolder == null) {
			return;
		}

		int centerPosition = centerHolder.getAdapterPosition();
		if (centerPosition == RecyclerView.NO_POSITION) {
			return;
		}

		final float msPx = a.msInPx();
		final boolean isTimeMode = isStartTimeMode(a);
		// In start-time mode the drawn span reaches from the left edge to the end of the centred
		// holder, and its length in pixels times ms per pixel gives the duration.
		final int wfEndX = isTimeMode
				? ((Math.max(0, centerHolder.getMaxWidth()) + centerX))
				: 0;
		final long durationMs = isTimeMode ? (long)(wfEndX*msPx) : a.getTotalDurationMs();
		if (durationMs <= 0) {
			return;
		}

		final long startTimeMs = isTimeMode ? 0 : a.getStartTimeMs();  // Render audio wave form always from the beginning in this mode.
		// Sample index of the start time; e.g. 1000 samples over 20000 ms with a start of 5000 ms
		// gives 250, and a 4000 ms duration then gives an end index of 200 + 250 = 450.
		int waveFormCount = (int)((waveformInfo.heights.length*startTimeMs)/((float)waveformInfo.durationMs));
		int waveFormCount2 = (int)((waveformInfo.heights.length*durationMs)/((float)waveformInfo.durationMs)) + waveFormCount;

		// Stops on a start past the samples, a negative start, or an empty range.
		if (waveFormCount > waveformInfo.heights.length || waveFormCount < 0 || waveFormCount >= waveFormCount2) {
			return;
		}

		// Samples before the start time and the samples of the drawn duration.
		final float[] heightsForLeft = Arrays.copyOfRange(waveformInfo.heights, 0, waveFormCount);
		// When the end index runs past the samples, Arrays.copyOfRange pads the tail with zeros,
		// so those bars are drawn at the minimum height.
		final float[] heights = Arrays.copyOfRange(waveformInfo.heights, waveFormCount, waveFormCount2);

		if (heights == null || heights.length == 0) {
			return;
		}

		// In start time mode, the samples after the drawn duration (none when it runs past the waveform).
		final float[] heightsForRight = isTimeMode
				? Arrays.copyOfRange(waveformInfo.heights, Math.min(waveFormCount2, waveformInfo.heights.length), waveformInfo.heights.length)
				: new float[0];

		final boolean revertedRv = RecyclerViewHelper.shouldReverseLayout(parent);
		@SuppressWarnings("ConstantConditions")
		final long centerPositionOffsetMs = a.getOffsetMsData().get(centerPosition);

		int from;
		final int visibleCount;
		if (isTimeMode) {
			from = 0;
			visibleCount = heights.length;
		} else {
			// First sample of the centre holder; e.g. 450 samples, a 9000 ms duration and a 2000
			// ms offset give index 100.
			from = (int) ((((float) (heights.length * centerPositionOffsetMs)) / durationMs));
			final int endIndex = getEndIndexForPosition(centerPosition, revertedRv, a, heights.length, durationMs);
			visibleCount = endIndex - from + 1;
		}

		final int calculatedMaxWidthPx = isTimeMode ? wfEndX : centerHolder.getMaxWidth();
		// Number of bars that fit in the holder including its padding on both sides; e.g. a 200 px
		// width, 10 px padding and 6 px bars give 220 / 6 = 36 bars, spaced 220 / 36 ≈ 6.11 px
		// apart.
		final int linesInHolder = (calculatedMaxWidthPx + wfThumbnailPadding * 2) / (wfItemSizePx);
		final float holderWidth = calculatedMaxWidthPx + wfThumbnailPadding * 2;
		final float lineStepPx = holderWidth / (float) linesInHolder;	// Gaps between lines will depend on holder max width.

		float linesStartX;
		// A collapsed holder centres its bars on the holder's middle; otherwise the bars start at
		// its left edge minus the padding.
		if (centerHolder.isCollapsed()) {
			linesStartX = (centerHolder.itemView.getLeft() + centerHolder.itemView.getRight()) / 2f;
			linesStartX -= (linesInHolder/2f)*lineStepPx;
		} else {
			linesStartX = centerHolder.itemView.getLeft() - wfThumbnailPadding;
		}

		// Samples averaged into each bar; it is 0 when there are fewer samples than bars, and
		// getSpreadJump then spreads them out.
		int step = visibleCount / linesInHolder;	// Gets step between samples to reach the max no. of lines in holder.
		int skippedMultiplier = 1;
		long startLineTime = 0;
		final long linesDistanceMs;
		final long currentTimeMs;
		final IDrawTimeCallback drawTimeCallbackLocal = drawTimeCallback;

		if (isTimeMode) {
			// Time covered by one bar, used to find which bars have already been played.
			linesDistanceMs = durationMs / linesInHolder;
			final long centerLineTimeMs = getCenterLineTimeMs(parent);
			// The callback's played time is relative to the centre line, so the centre-line time
			// is added; without a callback it stays -1 and no bar counts as played.
			currentTimeMs = drawTimeCallbackLocal != null ? drawTimeCallbackLocal.onDrawPlayedTime() + centerLineTimeMs : -1;
		} else {
			linesDistanceMs = -1; // Not used for this mode.
			currentTimeMs = -1; // Not used for this mode.
		}

		float x = linesStartX;
		for (int i = 0; i < linesInHolder; i++) {
			// In start-time mode a bar is shown as selected only once the played time reaches its
			// start, and as skipped when its middle lies left of the centre line.
			drawLine(c, x, x + wfWidth, bottomY, wfMaxHeight, from,
					step, heights,
					!isTimeMode || (currentTimeMs > 0 && startLineTime <= currentTimeMs),
					(isTimeMode && x + wfWidth / 2f < centerX)
			);
			x += lineStepPx;
			if (x > widgetEndX) {
				break;
			}

			// Jump to the next step.
			startLineTime += linesDistanceMs;
			// A positive step moves on by whole windows; a zero step uses the even spread so the
			// samples last across every bar.
			final int jump = step > 0
					? skippedMultiplier * step
					: getSpreadJump(i, visibleCount, linesInHolder);
			from += jump;
			// Grows the multiplier while the step is below one sample.
			if (step < 1 && jump <= 1) {
				skippedMultiplier++;
			} else {
				skippedMultiplier = 1;
			}
			// Stops once the samples run out, even if the holder has room for more bars.
			if (from >= heights.length) {
				break;
			}
			if (from + step >= heights.length) {
				// Shrinks the final window so the averaging ends on the last sample.
				step = heights.length - 1 - from; // last
			}
		}

		// In start-time mode, samples past the drawn duration continue to the right edge, using
		// the same spacing and step.
		if (isTimeMode && heightsForRight.length > step) {
			// Continues with the samples after the drawn duration.
			final float widgetEndXf = widgetEndX;
			if (x < widgetEndXf) {
				int rightStep = step;
				int rightFrom = 0;
				int rightLine = 0;
				while (x < widgetEndXf && rightFrom < heightsForRight.length) {
					drawLine(c, x, x + wfWidth, bottomY, wfMaxHeight, rightFrom,
							rightStep, heightsForRight,
							currentTimeMs > 0 && startLineTime <= currentTimeMs,
							(x + wfWidth / 2f < centerX)
					);
					x += lineStepPx;

					// Jump to the next step.
					startLineTime += linesDistanceMs;
					final int jump = rightStep > 0
							? skippedMultiplier * rightStep
							: getSpreadJump(rightLine, visibleCount, linesInHolder);
					rightLine++;
					rightFrom += jump;
					if (rightStep < 1 && jump <= 1) {
						skippedMultiplier++;
					} else {
						skippedMultiplier = 1;
					}
					// Same clamp as the main loop, so the last window ends on the final sample.
					rightStep = rightFrom + rightStep >= heightsForRight.length ? heightsForRight.length - 1 - rightFrom : rightStep; // last wave form item
				}
			}
		}

		if (vhList.size() > 1) {
			// Compares the first and last holders' left edges to learn which list direction runs
			// toward the right of the screen.
			final boolean isLeftToRight = vhList.get(0).itemView.getLeft() < vhList.get(vhList.size() - 1).itemView.getLeft();
			final int centerChildPos = vhList.indexOf(centerHolder);
			float currentLeft = linesStartX;
			// The right neighbours start where the centre holder's bars end.
			currentLeft += linesInHolder*lineStepPx;

			for (int i = centerChildPos + (isLeftToRight ? 1 : -1); (isLeftToRight ? i < vhList.size() : i >= 0); i += (isLeftToRight ? 1 : -1)) {
				final TimelineThumbnailHolder h = vhList.get(i);
				// The centre holder's bar spacing is passed as the item size, so each neighbour's
				// bar count is its own width divided by that spacing.
				drawHolder(c, a, lineStepPx, widgetStartX, widgetEndX, bottomY, centerX,
						heights, durationMs, h, currentLeft, true, centerPosition, revertedRv, waveDrawInfo);
				currentLeft += waveDrawInfo.linesInHolder*lineStepPx;

				if (currentLeft > widgetEndX) {
					break;
				}
			}

			// Walks the holders to the left of the centre one; each one ends where the previously
			// drawn holder began.
			for (int i = centerChildPos + (isLeftToRight ? -1 : 1); (isLeftToRight ? i >= 0 : i < vhList.size()); i += (isLeftToRight ? -1 : 1)) {
				final TimelineThumbnailHolder h = vhList.get(i);

				drawHolder(c, a, wfItemSizePx, widgetStartX, widgetEndX, bottomY, centerX,
						heights, durationMs, h, linesStartX, false, centerPosition, revertedRv, waveDrawInfo);

				// Stops once a holder begins left of the visible area, since any further holders
				// are off screen.
				if (waveDrawInfo.linesStartX < widgetStartX) {
					break;
				}

				linesStartX = waveDrawInfo.linesStartX;
			}
		}

		// Samples before the start time are drawn as skipped bars to the left of the first item,
		// but only with at least one sample per bar.
		if (heightsForLeft.length > 0 && step >= 1) {
			// Draws the samples before the start time as skipped ones.
			final RecyclerView.ViewHolder firstHolder = RecyclerViewHelper.getStartHolder(parent);
			// This applies only while the adapter's first item is on screen.
			if (firstHolder != null && firstHolder.getAdapterPosition() <= 0) {
				// Begins with the last full window before the start time and walks backward
				// through the samples.
				int leftFrom = heightsForLeft.length - (int) Math.ceil(step);
				float leftX = firstHolder.itemView.getLeft() - wfWidth;
				// Moves one bar slot left per step and clips the leftmost bar at the widget's
				// start edge.
				while (leftX + wfWidth > widgetStartX && leftFrom >= 0) {
					drawLine(c, Math.max(leftX, widgetStartX), leftX + wfWidth, bottomY, wfMaxHeight, leftFrom,
							step, heightsForLeft, false, true);
					leftX -= wfItemSizePx;
					leftFrom -= step;
				}
			}
		}

		tryDrawCurrentTime(c, parent);

		tryDrawStartTimeButton(c, parent, a);
	}

	private void drawHolder(Canvas c, BaseTimelineThumbnailAdapter a, float wfItemSizePx, int widgetStartX, int widgetEndX, int bottomY,
							int centerX, float[] heights, long durationMs, TimelineThumbnailHolder h, float startPos, boolean toRightOfTheCenterHolder,
							int centerPosition, boolean isRtl, WaveDrawInfo outDrawInfo) {
		// Holders that have no adapter position yet are skipped, and outDrawInfo keeps its earlier
		// values.
		int i = h.getAdapterPosition();
		if (i < 0) {
			return;
		}

		@SuppressWarnings("ConstantConditions")
		final long holderOffset = a.getOffsetMsData().get(i);
		// First sample of this holder, found the same way as for the centre holder, by scaling its
		// offset by samples per millisecond.
		int start = (int) ((heights.length * holderOffset) / ((float) durationMs));
		final int count = getEndIndexForPosition(i, isRtl, a, heights.length, durationMs);
		final int visibleCount = count - start + 1;
		// Rounded here, unlike the centre holder's floor, so a neighbour's bar count is taken to
		// the nearest whole bar.
		final int linesInHolder = Math.round(((float) h.getMaxWidth() + wfThumbnailPadding * 2) / wfItemSizePx) ;
		float holderWidth = h.getMaxWidth() + wfThumbnailPadding * 2;

		final float lineStepPx = holderWidth / (float) linesInHolder;
		// For holders left of the centre, startPos comes in as the right edge, so it is moved back
		// by the holder's full bar span.
		if (!toRightOfTheCenterHolder) {
			startPos -= linesInHolder*lineStepPx;
		}

		int step = visibleCount / linesInHolder;
		final boolean isTimeMode = isStartTimeMode(a);
		final IDrawTimeCallback drawTimeCallbackLocal = drawTimeCallback;
		if (drawTimeCallbackLocal != null) {
			drawTimeCallbackLocal.onDrawPlayedTime();
		}

		// Draws only when some part of the holder lies right of the widget's start edge; the
		// layout info is still reported otherwise.
		if (linesInHolder*lineStepPx + startPos > widgetStartX) {
			float x = startPos;
			for (int i2 = 0; i2 < linesInHolder; i2++) {
				drawLine(c, x, x + wfWidth, bottomY, wfMaxHeight, start, step,
						heights, i == centerPosition, (isTimeMode && x + wfWidth / 2f < centerX));
				x += lineStepPx;

				if (x > widgetEndX) {
					break;
				}

				// Jump to the next step.
				start += step > 0 ? step : getSpreadJump(i2, visibleCount, linesInHolder);
				if (start >= heights.length) {
					break;	// last;
				}
				if (start + step >= heights.length) {
					step = heights.length - 1 - start;	// last;
				}
			}
		}

		// Tells the caller how many bars this holder takes and where they begin, so the walk can
		// carry on to the next holder.
		outDrawInfo.update(linesInHolder, startPos);
	}

	/**
	 * How many samples one bar moves on when a holder has fewer samples than bars, so the
	 * whole-number step is 0: the samples are spread evenly over the bars.
	 */
	private static int getSpreadJump(int line, int visibleCount, int linesInHolder) {
		// E.g. 3 samples over 5 bars give jumps of 0, 1, 0, 1 and 1, which add up to exactly 3.
		return ((line + 1) * visibleCount / linesInHolder) - (line * visibleCount / linesInHolder);
	}

	private static float getMaxFloat(float[] a, int start, int count) {
		if (count <= 1) {
			return a[start];
		}

		float res = 0;
		float currentVal = 0;
		for (int i = 0; i < count; i++) {
			currentVal = a[start + i];
			if (currentVal > res) {
				res = currentVal;
			}
		}
		return res;
	}

	/**
	 * Averages count samples from start; for a window of one sample or less it returns that
	 * sample, or 0 past the end of the array.
	 */
	private static float getAvgFloat(float[] a, int start, int count) {
		float res = 0;
		if (count <= 1) {
			return start < a.length ? a[start] : res;
		}

		for (int i = 0; i < count; i++) {
			res += a[start + i];
		}
		return res/count;
	}

	protected void drawLine(Canvas c, float rectStart, float rectEnd, int centerY, int maxHeight, int start, int count, float[] heights, boolean draw, boolean skip) {
		float avgVal = getAvgFloat(heights, start, count);
		// The bar top sits avg × (maxHeight − half bar width) above the baseline; e.g. 0.5 × (40 −
		// 2) puts it 19 px up, which leaves room for the cap.
		int currentStartY = centerY - (int) (avgVal*(maxHeight - wfWidth/2));

		// Keeps every bar at least 1 px tall, so silent samples still show.
		if (currentStartY >= centerY) {
			currentStartY = centerY - 1;
		}

		setPaintColor(draw, skip);

		c.drawRect(rectStart, currentStartY, rectEnd, (float) (centerY), paintWave);
		// Adds a half-circle cap, as wide as the bar, on top of the bar.
		c.drawArc(rectStart, currentStartY - wfWidth / 2f, rectEnd, currentStartY + wfWidth / 2f, 180, 180, true, paintWave);
	}

	/**
	 * Skipped takes priority over selected, and selected is ignored in no-music mode; otherwise
	 * the normal colour is used.
	 */
	protected void setPaintColor(boolean select, boolean skip) {
		if (skip) {
			if (wfPaintColor != wfColorSkipped) {
				paintWave.setColor(wfPaintColor = wfColorSkipped);
			}
		} else if (select && !isNoMusicMode) {
			if (wfPaintColor != wfColorSelected) {
				paintWave.setColor(wfPaintColor = wfColorSelected);
			}
		} else if (wfPaintColor != wfColorNormal) {
			paintWave.setColor(wfPaintColor = wfColorNormal);
		}
	}

	protected boolean isSelected(int overlapLeftStart, int overlapLeftEnd, int startP, int endP) {
		// True when either end of the first range lies inside the second range, or when the first
		// range covers it.
		return (startP <= overlapLeftStart && overlapLeftStart <= endP)
				|| (startP <= overlapLeftEnd && overlapLeftEnd <= endP)
				|| (overlapLeftStart <= startP && endP <= overlapLeftEnd);
	}

	/**
	 * Gives the last sample index of the item at index: the final sample for the last item, else
	 * one before the next item's first sample.
	 */
	protected int getEndIndexForPosition(int index, boolean isRtl, BaseTimelineThumbnailAdapter a, int waveListCount, long durationMs) {
		boolean isLastPosition;
		if (isRtl) {
			// In a reversed list the last item on the timeline is at index 0, and the next item is
			// index − 1.
			isLastPosition = (index == 0);
		} else {
			isLastPosition = index == a.getItemCount() - 1;
		}

		if (isLastPosition) {
			return waveListCount - 1;
		}

		if (isRtl) {
			index -= 1;
		} else {
			index += 1;
		}

		//noinspection ConstantConditions
		final long endMs = a.getOffsetMsData().get(index);
		// E.g. 400 samples over 8000 ms, with the next item at 2000 ms, gives 100 − 1 = 99.
		return ((int) ((((float) (waveListCount * endMs)) / durationMs))) - 1;
	}

	@Override
	public int getTicksLinesDistancePx(RecyclerView parent) {
		// Uses the base class distance directly, without the start-time override of
		// calcTickLinesDistancePx.
		return super.calcTickLinesDistancePx(parent);
	}

	@Override
	public long getTickLinesDistanceMs(RecyclerView parent, int tickLinesDistancePx) {
		return calcTickLinesDistanceMs(parent, tickLinesDistancePx);
	}

	@Override
	public int getTimeTicksMargin() {
		return timeTicksMargin;
	}

	@Override
	protected void drawVertLine(Canvas c, RecyclerView parent, int j, int from, int to) {
		if (isStartTimeMode(parent)) {
			int bottomY = parent.getHeight() - parent.getPaddingBottom();
			int timeTicksMargin = getTimeTicksMargin();
			// In start-time mode the line runs from the original end down to the baseline above
			// the label margin.
			from = to;
			to = bottomY - timeTicksMargin;
		}

		super.drawVertLine(c, parent, j, from, to);
	}

	/**
	 * Finds the time under the centre line by linear interpolation between the drawn ticks, where
	 * tick i stands for i × the tick distance.
	 */
	private long getCenterLineDrawnTimeMs(RecyclerView rvx) {
		if (rvx != null && !ticksPosX.isEmpty()) {
			Rect leftCenterRect = getCenterLineRect(rvx);
			final int centerX = leftCenterRect.left + dividerSize;
			final long timeTicksMs = getTickLinesDistanceMs(rvx, getTicksLinesDistancePx(rvx));

			for (int i = 1; i < ticksPosX.size(); i++) {
				if (ticksPosX.get(i) >= centerX) {
					int ticksPosXLeft = ticksPosX.get(i - 1);
					int ticksPosXRight = ticksPosX.get(i);
					long timeMsLeft = (i - 1)*timeTicksMs;
					long timeMsRight = i*timeTicksMs;
					// E.g. ticks at 100 px and 200 px, 1000 ms apart, with the centre at 150 px
					// give 500 ms past the left tick.
					return timeMsLeft + (long)(((timeMsRight - timeMsLeft)*(centerX - ticksPosXLeft))/((float)(ticksPosXRight - ticksPosXLeft)));
				}
			}
		}
		// Also returned when there are no ticks or none reaches the centre line.
		return -1;
	}

	public long getCenterLineTimeMs(RecyclerView rvx) {
		return rvx != null
				? timeTicksFactory.getCenterLineTimeMs(this, rvx)
				: -1;
	}

	public int timeMsToX(RecyclerView rvx, long timeMs) {
		return rvx != null
				? timeTicksFactory.timeMsToX(this, rvx, timeMs)
				: -1;
	}

	/**
	 * Returns positive or negative no. of pixels. E.g., + for going to the right. - for going left.
	 * @param timeMs [ms]
	 * @return [px]
	 */
	public int calcShiftXFromCurrentTime(RecyclerView rvx, long timeMs) {
		if (rvx != null) {
			// Both times are mapped to x, so the result is the pixel distance from the centre-line
			// time to timeMs.
			int fromMs = timeMsToX(rvx, getCenterLineTimeMs(rvx));
			int toMs = timeMsToX(rvx, timeMs);
			return toMs - fromMs;
		}
		return 0;
	}

	public boolean isAtLastPosition(RecyclerView rvx) {
		final int lastVH = RecyclerViewHelper.getViewsRightCoordX(rvx);
		final int centerX = getCenterX(rvx);
		// True once the centre line, plus one gap, reaches the right edge of the last laid-out
		// views.
		return centerX + padding >= lastVH;
	}

	protected void tryDrawCurrentTime(Canvas c, RecyclerView rvx) {
		if (isStartTimeMode(rvx)) {
			Executor.doIfCast(rvx.getAdapter(), BaseTimelineThumbnailAdapter.class, a -> {
				final WaveformFactory.WaveformInfo waveformInfo = a.getWaveformInfo();
				if (waveformInfo == null || waveformInfo.durationMs <= 0) {
					return;
				}

				long centerLineTimeMs = getCenterLineTimeMs(rvx);
				// Without reaching the end, the start time follows the centre-line time, capped by
				// the scrollable duration.
				long newStartTimeMs = Math.max(0, a.getScrollableDurationMs());

				if (!isAtLastPosition(rvx)) {
					newStartTimeMs = Math.min(centerLineTimeMs, newStartTimeMs);
				}

				long startTimeMs;
				if (startTimeDiffMs == null) {
					// On the first draw the adapter's start time is kept, and the gap to the
					// scroll-derived value is stored.
					startTimeDiffMs = a.getStartTimeMs() - newStartTimeMs;
					startTimeMs = a.getStartTimeMs();
					initCenterLineMs = centerLineTimeMs;
				} else {
					if (initCenterLineMs != centerLineTimeMs) {
						// Once the centre line has moved from its first value, the stored gap is
						// dropped for good and the start time follows the scroll.
						startTimeDiffMs = 0L;
					}

					startTimeMs = newStartTimeMs + startTimeDiffMs;
				}

				// The adapter's start time is overwritten on every draw in this mode.
				a.setStartTimeMs(startTimeMs);

				String timeText = ConvertUtils.formatDuration(startTimeMs);

				Rect itemsRect = calcItemsRect(rvx);
				final float fontHeight;

				paintStartTimeLabel.getTextBounds(timeText, 0, timeText.length(), rectStartTimeLabel);
				Paint.FontMetrics fm = paintStartTimeLabel.getFontMetrics();
				fontHeight = fm.bottom - fm.top + fm.leading;

				int left = (rvx.getWidth() - itemsRect.left - itemsRect.right - rectStartTimeLabel.width())/2;
				// Centres the label vertically in the items area, taking the full font height into
				// account.
				int top = Math.round(itemsRect.top + (itemsRect.height() + fontHeight)/2);

				c.save();
				try {
					c.drawText(timeText, left, top, paintStartTimeLabel);
				} finally {
					c.restore();
				}

				// Save the state.
				if (startTimeMs != lastTimeMs) {
					lastTimeMs = startTimeMs;

					if (startTimeCallback != null) {
						startTimeCallback.onStartTimeChanged(startTimeMs);
					}
				}
			});
		} else {
			// Leaving start-time mode clears the stored state, so the next entry captures the
			// adapter's start time again.
			lastTimeMs = -1;
			startTimeDiffMs = null;
		}
	}

	protected void tryDrawStartTimeButton(Canvas c, RecyclerView rvx, BaseTimelineThumbnailAdapter a) {
		if (isDestroyed.get() || isStartTimeMode(rvx)) {
			// Skipped.
			rectStartTimeButtonBounds.setEmpty();
			return;
		}

		// The bitmap is built once, and the no-music choice at that moment decides which button is
		// used from then on.
		if (startTimeButtonBitmap == null) {
			if (isNoMusicMode) {
				startTimeButtonBitmap = createNoMusicButtonDrawable();
				if (startTimeButtonTouchListener != null) {
					// In no-music mode there is no clickable button, so any listener already added
					// is removed.
					rvx.removeOnItemTouchListener(startTimeButtonTouchListener);
					startTimeButtonTouchListener = null;
				}
				noMusicLayout = createTextLayout(ResourceUtils.getString(R.string.no_music), noMusicPaint);
			} else {
				startTimeButtonBitmap = createStartTimeButtonDrawable();
				rvx.addOnItemTouchListener(startTimeButtonTouchListener = createItemTouchListener(rvx));
			}
		}

		final int bottom = rvx.getHeight() - rvx.getPaddingBottom() - timeTicksMargin;

		if (noMusicLayout != null) {
			c.save();
			// Centres the no-music text horizontally and sets it 16 dp above the baseline.
			c.translate(
				(rvx.getMeasuredWidth() - noMusicLayout.getWidth()) / 2f,
				bottom - noMusicLayout.getHeight() - ViewUtils.dpToPx(16)
			);
			noMusicLayout.draw(c);
			c.restore();
		}
		final RecyclerView.ViewHolder firstH = RecyclerViewHelper.getStartHolder(rvx);
		if (firstH != null && firstH.getAdapterPosition() <= 0) {
			// Draw start time button.
			final int right = firstH.itemView.getLeft() - wfThumbnailPadding - 1;

			c.save();
			try {
				rectStartTimeButtonBounds.set(right - startTimeButtonBitmap.getWidth(), bottom - startTimeButtonBitmap.getHeight() / 2,
						right, bottom + startTimeButtonBitmap.getHeight() / 2);
				c.drawBitmap(startTimeButtonBitmap, null, rectStartTimeButtonBounds, null);

				// Adjust back the text.
				rectStartTimeButtonBounds.left += startTimeButtonMarginStart >> 1;
				rectStartTimeButtonBounds.right -= startTimeButtonMarginEnd >> 1;
			} finally {
				c.restore();
			}
		} else {
			rectStartTimeButtonBounds.setEmpty();
		}
	}

	private StaticLayout createTextLayout(String string, TextPaint paint) {
		// The layout is exactly as wide as the text on one line, so it never wraps and is
		// ellipsized only if it overflows.
		int textWidth = (int) Math.ceil(Layout.getDesiredWidth(string, 0, string.length(), paint));

		if (Build.VERSION.SDK_INT >= 23) {
			return StaticLayout.Builder.obtain(string, 0, string.length(), paint, textWidth)
					.setAlignment(Layout.Alignment.ALIGN_NORMAL)
					.setEllipsize(TextUtils.TruncateAt.END)
					.setEllipsizedWidth(textWidth)
					.setIncludePad(false)
					.setMaxLines(1)
					.build();
		} else {
			return new StaticLayout(
					string,
					0,
					string.length(),
					paint,
					textWidth,
					Layout.Alignment.ALIGN_NORMAL,
					0,
					0,
					false,
					TextUtils.TruncateAt.END,
					textWidth
			);
		}
	}

	/**
	 * Returns the live rectangle, which is rewritten on every draw.
	 */
	public Rect getRectStartTimeButtonBounds() {
		return rectStartTimeButtonBounds;
	}

	public Bitmap createNoMusicButtonDrawable() {
		Drawable noMusicLabelIcon = ViewUtils.getDrawable(R.drawable.ic_no_music_beginning);
		Bitmap startTimeButtonBitmap = Bitmap.createBitmap(noMusicLabelIcon.getIntrinsicWidth(), noMusicLabelIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(startTimeButtonBitmap);
		noMusicLabelIcon.setBounds(0, 0, noMusicLabelIcon.getIntrinsicWidth(), noMusicLabelIcon.getIntrinsicHeight());
		noMusicLabelIcon.draw(canvas);
		return startTimeButtonBitmap;
	}

	public Bitmap createStartTimeButtonDrawable() {
		String label = ResourceUtils.getString(R.string.music_start_label_title);
		StaticLayout textLayout = new StaticLayout(label, paintStartTimeButton, Integer.MAX_VALUE, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		// The text width is the widest line rounded up, and the height is the layout's full
		// height.
		Size textSize = new Size(
				Math.round(ArrayUtils.max(
					ArrayUtils.toArrayList(textLayout, textLayout.getLineCount(), Layout::getLineWidth),
					Float::compare
				) + 0.5f),
				textLayout.getHeight());

		int vMargin = ResourceUtils.getDimensionPixelSize(R.dimen.start_time_button_text_margin_v);
		int center_margin = ResourceUtils.getDimensionPixelSize(R.dimen.start_time_button_text_margin_start);
		int icoSize = ResourceUtils.getDimensionPixelSize(R.dimen.start_time_button_icon_size);

		// Width is the sum of the margins, icon, gap and text; height is the taller of the icon
		// and text plus the vertical margins on both sides.
		int startTimeButonWidth = startTimeButtonMarginStart + icoSize +
				center_margin + textSize.getWidth() + startTimeButtonMarginEnd;
		int startTimeButtonHeight = Math.max(icoSize, textSize.getHeight()) + 2*vMargin;
		Bitmap startTimeButtonBitmap = Bitmap.createBitmap(startTimeButonWidth, startTimeButtonHeight, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(startTimeButtonBitmap);

		Drawable bg = ViewUtils.getDrawable(R.drawable.ic_music_start_bg);
		bg.setBounds(0, 0, startTimeButonWidth, startTimeButtonHeight);
		bg.draw(canvas);

		Drawable ico = ViewUtils.getDrawable(R.drawable.ic_music);
		ico.setBounds(0, 0, icoSize, icoSize);

		canvas.save();
		try {
			// The icon is centred vertically in the bitmap.
			canvas.translate(startTimeButtonMarginStart, (((startTimeButtonHeight - icoSize) >> 1)));
			ico.draw(canvas);

			// The move is relative to the icon's top left, so the text is centred against the
			// icon.
			canvas.translate(center_margin + icoSize, (((icoSize - textSize.getHeight()) >> 1)));
			textLayout.draw(canvas);
		} finally {
			canvas.restore();
		}
		return startTimeButtonBitmap;
	}

	protected ItemTouchListener createItemTouchListener(RecyclerView rvx) {
		return new ItemTouchListener(rvx) {
			@Override
			public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
				int action = e.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN) {
					// Only a press inside the current button bounds counts, and it is consumed
					// only when a callback is set.
					if (rectStartTimeButtonBounds.contains((int) e.getX(), (int) e.getY())) {
						if (startTimeCallback != null) {
							startTimeCallback.onStartTimeButtonClicked();
							return true;
						}
					}
				}

				return false;
			}
		};
	}

	public void onDestroy() {
		// compareAndSet makes the cleanup run once even if onDestroy is called again.
		if (isDestroyed.compareAndSet(false, true)) {
			timeTicksFactory.onDestroy();

			if (startTimeButtonTouchListener != null) {
				startTimeButtonTouchListener.detach();
			}

			startTimeButtonTouchListener = null;
			startTimeCallback = null;
			drawTimeCallback = null;
		}
	}

	/**
	 * Keeps its RecyclerView so that it can remove itself later.
	 */
	static class ItemTouchListener extends RecyclerView.SimpleOnItemTouchListener {
		private RecyclerView recyclerView;

		public ItemTouchListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		public void detach() {
			recyclerView.removeOnItemTouchListener(this);
			recyclerView = null;
		}
	}
}
