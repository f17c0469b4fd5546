/*
 * Shows a list of suggestions as one content row, which holds a horizontal inner list, under an
 * optional header. The outer section reports a single content item. Binding that item gives the
 * inner list this section's shared adapter and adds the spacing decoration once. While items are
 * large, binding also attaches a pager-style snap helper and a scroll listener. The scroll
 * listener records the snapped position, and the adapter's click handler passes that position to
 * an optional filter before forwarding clicks to the UI thread. isLarge is read at bind and
 * view-creation time, so setItemsSize takes effect on the next bind.
 */
package com.talrivel.video.recyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.talrivel.video.R;
import com.talrivel.video.db.entyties.Suggestion;
import com.talrivel.video.views.SectionWithHeader;
import com.talrivel.video.views.SuggestionView;
import com.talrivel.video.views.sectioned.Section;
import com.utils.ArrayUtils;
import com.utils.executor.Executor;

import java.util.List;

public class SuggestionSection extends SectionWithHeader {
	private static final int SUGGESTIONS_MAX = 10;
	private SuggestionAdapter adapter;
	private boolean showHeader = true;
	private boolean isLarge = false;
	private int itemsWidth;
	private int itemsHeight;
	private SuggestionsDecoration decoration;
	private SnapHelper snapHelper;
	/**
	 * Starts at 0 and is set to -1 when snapping is turned off; a negative value lets every click
	 * through without consulting clickFilter.
	 */
	private int snapCenterPosition;
	private ISectionClickFilter clickFilter;

	public SuggestionSection() {
		super(R.layout.item_inner);
	}

	/**
	 * Only this constructor creates the adapter, which the listener setters, getSuggestion,
	 * dataHashCode and every bind use.
	 */
	public SuggestionSection(List<Suggestion> suggestions) {
		this();
		this.adapter = new SuggestionAdapter(this, suggestions);
	}

	public void setOnClickListener(Section.OnClickListener onClickListener) {
		adapter.setOnClickListener(onClickListener);
	}

	public void setOnLongClickListener(Section.OnLongClickListener onLongClickListener) {
		adapter.setOnLongClickListener(onLongClickListener);
	}

	@Override
	public RecyclerView.ViewHolder getItemViewHolder(View view) {
		return new ContentItem(view, R.id.inner_recyclerView);
	}

	@Override
	public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// The same adapter instance is set on whichever inner RecyclerView this holder carries, so
		// rebinding reuses its data and listeners.
		final RecyclerView recyclerView = ((ContentItem)viewHolder).getRecyclerView();
		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.HORIZONTAL, false));
		recyclerView.setAdapter(adapter);
		// The decoration is built only on the first bind and keeps the isLarge value and
		// dimensions of that moment.
		if (decoration == null) {
			recyclerView.addItemDecoration(decoration = new SuggestionsDecoration(
				recyclerView
				, isLarge
				, R.dimen.main_activity_suggestions_space
				, R.dimen.main_activity_suggestions_space_large
				, R.dimen.placeholder_image_size
				, R.dimen.placeholder_image_guideline_v_bias
				, R.id.root_layout
				, R.id.content_layout
			));
		}
		// Switching to large attaches a PagerSnapHelper once. Switching back detaches it, resets
		// snapCenterPosition so clicks are no longer filtered, and removes the scroll listener.
		if (isLarge) {
			if (snapHelper == null) {
				snapHelper = new PagerSnapHelper();
				snapHelper.attachToRecyclerView(recyclerView);
				recyclerView.addOnScrollListener(snapScrollListener);
			}
		} else {
			if (snapHelper != null) {
				snapHelper.attachToRecyclerView(null);
				snapHelper = null;
				snapCenterPosition = -1;
				recyclerView.removeOnScrollListener(snapScrollListener);
			}
		}
	}

	@Override
	public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
		((HeaderItem)holder).headerTitle.setText(R.string.suggestion_header_title);
	}

	// Remembers the adapter position of the snapped (centered) item once scrolling stops
	private final RecyclerView.OnScrollListener snapScrollListener  = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
			final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
			// Only the idle state is handled, so the stored position is where snapping settled,
			// not an intermediate scroll position.
			if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager != null) {
				final View centerView = snapHelper.findSnapView(layoutManager);
				if (centerView != null) {
					final RecyclerView.ViewHolder containing = recyclerView.findContainingViewHolder(centerView);
					if (containing != null) {
						// getAdapterPosition returns NO_POSITION (-1) while the adapter has
						// pending updates, and in that case later clicks pass unfiltered.
						snapCenterPosition = containing.getAdapterPosition();
					}
				}
			}
		}
	};

	public Suggestion getSuggestion(int position) {
		return adapter.get(position);
	}

	public boolean isHeaderShown() {
		return showHeader;
	}

	public void showHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}

	@Override
	public boolean hasHeader() {
		// The header appears only when both this flag and the base class allow it.
		return showHeader && super.hasHeader();
	}

	/**
	 * Only stores values and triggers no rebind; new item views and the next bind pick up the
	 * change.
	 */
	public void setItemsSize(boolean isLarge, int width, int height) {
		this.isLarge = isLarge;
		itemsWidth = width;
		itemsHeight = height;
	}

	public void setClickFilter(ISectionClickFilter clickFilter) {
		this.clickFilter = clickFilter;
	}

	public boolean itemsLarge() {
		return isLarge;
	}

	public int getItemsWidth() {
		return itemsWidth;
	}

	public int getItemsHeight() {
		return itemsHeight;
	}

	/**
	 * Hashes each suggestion's creation time with the item count appended. For example, two items
	 * created at t1 and t2 give the array [t1, t2, 2]. Changes to other suggestion fields leave
	 * the result unchanged.
	 */
	public int dataHashCode() {
		return ArrayUtils.hashCode(ArrayUtils.add(
			ArrayUtils.convert(adapter.data, suggestion -> suggestion.getCreated().getTime()),
			(long)adapter.data.size()));
	}

	/**
	 * Receives the tapped adapter position, the last snapped position and whether items are large;
	 * returning false drops the click.
	 */
	public interface ISectionClickFilter {
		boolean allowClick(int clickedPosition, int centerPosition, boolean sizeLarge);
	}

	@Override
	public int getContentItemsTotal() {
		// The section holds exactly one content item, the inner horizontal list.
		return 1;
	}

	private static class SuggestionHolder extends RecyclerView.ViewHolder {
		public SuggestionHolder(View view) {
			super(view);
		}

		/**
		 * The cast assumes the inflated root of either item layout is a SuggestionView.
		 */
		public void onBindView(Suggestion suggestion) {
			((SuggestionView)itemView).bind(suggestion);
		}
	}

	class SuggestionAdapter extends RecyclerView.Adapter<SuggestionHolder> {
		private final List<Suggestion> data;
		private final SuggestionSection section;
		private RecyclerItemClickListener itemClickListener;
		private Section.OnClickListener onClickListener;
		private Section.OnLongClickListener onLongClickListener;

		public void setOnClickListener(Section.OnClickListener onClickListener) {
			this.onClickListener = onClickListener;
		}

		public void setOnLongClickListener(Section.OnLongClickListener onLongClickListener) {
			this.onLongClickListener = onLongClickListener;
		}

		public SuggestionAdapter(SuggestionSection section, List<Suggestion> data) {
			this.section = section;
			// The incoming list goes through ArrayUtils.limit with SUGGESTIONS_MAX before it is
			// kept.
			this.data = ArrayUtils.limit(data, SUGGESTIONS_MAX);
		}

		public SuggestionSection getSection() {
			return section;
		}

		@Override
		public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
			super.onAttachedToRecyclerView(recyclerView);
			// A touch listener is added on each attach and removed on detach; itemClickListener
			// holds the latest one, which is the one detach removes.
			recyclerView.addOnItemTouchListener(
				itemClickListener = new RecyclerItemClickListener(recyclerView)
				.setItemClickListener((view, position) -> {
					// A click passes when no snap position is known, when no filter is set, or
					// when the filter approves. Listeners run asynchronously on the UI thread with
					// this adapter's section. Long clicks below skip this check.
					if (snapCenterPosition < 0 || clickFilter == null || clickFilter.allowClick(position, snapCenterPosition, isLarge)) {
						Executor.doIfExists(onClickListener, listener -> {
							Executor.runInUIThreadAsync(() -> listener.onClick(view, section, position));
						});
					}
				})
				.setItemLongClickListener((view, position) -> Executor.doIfExists(onLongClickListener, listener -> {
					Executor.runInUIThreadAsync(() -> listener.onLongClick(view, section, position));
				}))
			);
		}

		@Override
		public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
			recyclerView.removeOnItemTouchListener(itemClickListener);
			super.onDetachedFromRecyclerView(recyclerView);
		}

		@NonNull
		@Override
		public SuggestionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			// isLarge is read here, so holders already created keep the layout they were inflated
			// with.
			return new SuggestionHolder(
				LayoutInflater.from(parent.getContext())
					.inflate(getLayoutId(isLarge), parent, false)
			);
		}

		@Override
		public void onBindViewHolder(@NonNull SuggestionHolder holder, int position) {
			holder.onBindView(get(position));
		}

		@Override
		public int getItemCount() {
			return data.size();
		}

		public Suggestion get(int position) {
			return data.get(position);
		}

		public int getLayoutId(boolean isLarge) {
			return isLarge
				? R.layout.item_suggestion_large
				: R.layout.item_suggestion;
		}
	}
}
