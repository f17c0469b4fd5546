/*
 * Shows a header and a list of WorkSpace items as a single content item that hosts an inner
 * vertical RecyclerView. The private WorkSpaceAdapter owns the list. While it is attached, it
 * installs a RecyclerItemClickListener whose row clicks and long presses go to the section's
 * listeners on the UI thread, with the section itself as the source. The listener setters and
 * getWorkspace all go through the adapter, which only the list constructor creates.
 */
package com.talrivel.video.recyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.views.MyShortFilmView;
import com.talrivel.video.views.SectionWithHeader;
import com.talrivel.video.views.adapters.ReleasableRecyclerViewAdapter;
import com.talrivel.video.views.sectioned.Section;
import com.utils.ArrayUtils;
import com.utils.executor.Executor;

import java.util.List;

public abstract class BaseShortFilmSection extends SectionWithHeader
{
	private WorkSpaceAdapter adapter;

	public BaseShortFilmSection()
	{
		super(R.layout.item_inner);
	}

	public BaseShortFilmSection(List<WorkSpace> data)
	{
		this();

		adapter = new WorkSpaceAdapter(data);
	}

	public void setOnClickListener(Section.OnClickListener listener)
	{
		adapter.setOnClickListener(listener);
	}

	public void setOnLongClickListener(Section.OnLongClickListener listener)
	{
		adapter.setOnLongClickListener(listener);
	}

	@Override
	public RecyclerView.ViewHolder getItemViewHolder(View view)
	{
		// The content layout is expected to contain a RecyclerView with id inner_recyclerView,
		// which onBindItemViewHolder fills.
		return new SectionWithHeader.ContentItem(view, R.id.inner_recyclerView);
	}

	@Override
	public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		RecyclerView recyclerView = ((SectionWithHeader.ContentItem) holder).getRecyclerView();
		// Each bind installs a new vertical layout manager but reuses the same adapter, so the
		// inner list keeps its data and listeners across rebinds.
		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
	{
		((SectionWithHeader.HeaderItem) holder).headerTitle.setText(R.string.my_short_films_header_title);
	}

	public WorkSpace getWorkspace(int index)
	{
		return adapter.get(index);
	}

	/**
	 * Combines the hash code of each WorkSpace with the list size, so callers can compare the
	 * contents of two sections. For a two-item list, the hashed values are the two item hashes
	 * followed by 2.
	 */
	public int dataHashCode()
	{
		return ArrayUtils.hashCode(ArrayUtils.add(
				ArrayUtils.convert(adapter.data, WorkSpace::hashCode),
				Integer.valueOf(adapter.data.size())));
	}

	@Override
	public int getContentItemsTotal()
	{
		// The whole list takes a single content row, and the inner RecyclerView supplies the views
		// for the items.
		return 1;
	}

	private class WorkSpaceAdapter extends ReleasableRecyclerViewAdapter<WorkSpaceHolder>
	{
		private final List<WorkSpace> data;

		private RecyclerItemClickListener itemClickListener;
		private Section.OnClickListener onClickListener;
		private Section.OnLongClickListener onLongClickListener;

		public void setOnClickListener(Section.OnClickListener onClickListener)
		{
			this.onClickListener = onClickListener;
		}

		public void setOnLongClickListener(Section.OnLongClickListener onLongClickListener)
		{
			this.onLongClickListener = onLongClickListener;
		}

		public WorkSpace get(int index)
		{
			return data.get(index);
		}

		WorkSpaceAdapter(List<WorkSpace> data)
		{
			this.data = data;
		}

		@Override
		public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
		{
			super.onAttachedToRecyclerView(recyclerView);

			// The listener is kept in a field so that onDetachedFromRecyclerView removes the same
			// instance; each attach creates a new one. The click listeners are read when a tap
			// happens, so listeners set after attaching still take effect.
			recyclerView.addOnItemTouchListener(itemClickListener = new RecyclerItemClickListener(recyclerView)
					.setItemClickListener((view, index) -> Executor.doIfExists(onClickListener,
							l -> Executor.runInUIThreadAsync(() -> l.onClick(view, BaseShortFilmSection.this, index))))
					.setItemLongClickListener((view, index) -> Executor.doIfExists(onLongClickListener,
							l -> Executor.runInUIThreadAsync(() -> l.onLongClick(view, BaseShortFilmSection.this, index)))));
		}

		@Override
		public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView)
		{
			recyclerView.removeOnItemTouchListener(itemClickListener);
			super.onDetachedFromRecyclerView(recyclerView);
		}

		@NonNull
		@Override
		public WorkSpaceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_short_film, parent, false);
			return new WorkSpaceHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull WorkSpaceHolder holder, int position)
		{
			holder.onBindView(get(position));
		}

		@Override
		public int getItemCount()
		{
			return data.size();
		}
	}

	/**
	 * itemView must be a MyShortFilmView, the root of item_short_film, because binding and
	 * recycling both cast to it.
	 */
	private static class WorkSpaceHolder extends RecyclerView.ViewHolder implements IRecyclableObject
	{
		public WorkSpaceHolder(@NonNull View itemView)
		{
			super(itemView);
		}

		public void onBindView(WorkSpace workSpace)
		{
			((MyShortFilmView) itemView).bind(workSpace);
		}

		@Override
		public void onRecycle()
		{
			((MyShortFilmView) itemView).onRecycle();
		}
	}
}
