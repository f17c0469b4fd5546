/*
 * Shows a horizontal strip of parameter items and reports taps as ParamType values. A
 * FilterItemClickListener built in each constructor maps a tapped position to its ParamItem and
 * hands the type to the optional callback through Executor. The list, adapter and spacing are set
 * up in onFinishInflate, so methods that touch adapter or optionsList need inflation done first.
 * updateParamValue refreshes one item's extra info in place, and select and selectAndCenter rebind
 * all items before scrolling.
 */
package com.talrivel.video.views.optionslist;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.views.effects.FilterItemClickListener;
import com.utils.ArrayUtils;
import com.utils.executor.Executor;

import java.util.List;

public class OptionsListView extends RelativeLayout
{
    /**
     * Receives the type of the parameter whose item was tapped.
     */
    public interface IOptionsCallback
    {
        void onParamClicked(ParamType paramType);
    }

    /**
     * The field is read at tap time, so setting it later still applies to items already shown.
     */
    @Nullable
    private IOptionsCallback optionsCallback;

    private RecyclerView optionsList;

    private OptionsItemsAdapter adapter;

    /**
     * Final and created in every constructor, so it exists before onFinishInflate registers it;
     * its listener reads adapter only when a tap happens.
     */
    private final FilterItemClickListener itemClickListener;

    public OptionsListView(final Context context)
    {
        super(context);
        // The four constructors build identical listeners, so any change to tap handling must be
        // made in all four.
        itemClickListener =
                new FilterItemClickListener(getContext(), new FilterItemClickListener.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(final View view, final int position)
                    {
                        // The position comes from the touch helper and is looked up in the
                        // adapter's current data.
                        final ParamItem item = adapter.getItem(position);

                        Executor.doInUIThreadIfExistsAsync(optionsCallback,
                                (callback) -> callback.onParamClicked(item.getParamType()));
                    }

                    @Override
                    public boolean onChildItemClick(final View view, final View childView,
                                                    final int adapterPos)
                    {
                        return false;
                    }
                });
    }

    public OptionsListView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        itemClickListener =
                new FilterItemClickListener(getContext(), new FilterItemClickListener.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(final View view, final int position)
                    {
                        final ParamItem item = adapter.getItem(position);

                        Executor.doInUIThreadIfExistsAsync(optionsCallback,
                                (callback) -> callback.onParamClicked(item.getParamType()));
                    }

                    @Override
                    public boolean onChildItemClick(final View view, final View childView,
                                                    final int adapterPos)
                    {
                        return false;
                    }
                });
    }

    public OptionsListView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        itemClickListener =
                new FilterItemClickListener(getContext(), new FilterItemClickListener.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(final View view, final int position)
                    {
                        final ParamItem item = adapter.getItem(position);

                        Executor.doInUIThreadIfExistsAsync(optionsCallback,
                                (callback) -> callback.onParamClicked(item.getParamType()));
                    }

                    @Override
                    public boolean onChildItemClick(final View view, final View childView,
                                                    final int adapterPos)
                    {
                        return false;
                    }
                });
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public OptionsListView(final Context context, final AttributeSet attrs, final int defStyleAttr,
                           final int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        itemClickListener =
                new FilterItemClickListener(getContext(), new FilterItemClickListener.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(final View view, final int position)
                    {
                        final ParamItem item = adapter.getItem(position);

                        Executor.doInUIThreadIfExistsAsync(optionsCallback,
                                (callback) -> callback.onParamClicked(item.getParamType()));
                    }

                    @Override
                    public boolean onChildItemClick(final View view, final View childView,
                                                    final int adapterPos)
                    {
                        return false;
                    }
                });
    }

    /**
     * Requires a child with id options_list; the layout manager lays items out horizontally and
     * not reversed.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        optionsList = findViewById(R.id.options_list);

        final LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext(),
                        RecyclerView.HORIZONTAL, false);

        optionsList.setLayoutManager(layoutManager);

        adapter = new OptionsItemsAdapter(optionsList);

        final ParamsItemDecoration itemDecoration =
                new ParamsItemDecoration(getContext(), R.dimen.params_item_padding,
                                         R.dimen.params_item_space);

        optionsList.addItemDecoration(itemDecoration);

        optionsList.setItemAnimator(new DefaultItemAnimator());
        optionsList.addOnItemTouchListener(itemClickListener);
        optionsList.setAdapter(adapter);
        // Tells RecyclerView that item changes do not change the list's own size, so item updates
        // skip a relayout of the whole list.
        optionsList.setHasFixedSize(true);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Registers again after a detach; removing first avoids a second copy on the first attach.
        optionsList.removeOnItemTouchListener(itemClickListener);
        optionsList.addOnItemTouchListener(itemClickListener);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Counterpart to addOnItemTouchListener in onAttachedToWindow.
        optionsList.removeOnItemTouchListener(itemClickListener);

        super.onDetachedFromWindow();
    }

    public void setOptionsCallback(@Nullable final IOptionsCallback optionsCallback)
    {
        this.optionsCallback = optionsCallback;
    }

    /**
     * Replaces every item shown, and must run on the UI thread because it notifies the adapter.
     */
    @UiThread
    public void showData(final List<ParamItem> data)
    {
        adapter.add(data);
    }

    /**
     * value must have the type createParamInfo casts to for paramType: a Float for SPEED or
     * VOLUME, a LayoutType for LAYOUT. An index below 0 leaves the list untouched. Example: with
     * the video list [SPEED, VOLUME], updateParamValue(VOLUME, 0.5f) finds index 1, stores info
     * that yields "50%", and rebinds row 1.
     */
    public void updateParamValue(final ParamType paramType, final Object value)
    {
        final int paramIndex = ArrayUtils.getIndexIf(adapter.getData(),
                (item) -> item.getParamType() == paramType);

        if (paramIndex > -1)
        {
            adapter.getItem(paramIndex).
                    setAddInfo(ParamsFactory.createParamInfo(paramType, value));

            adapter.notifyItemChanged(paramIndex);
        }
    }

    public void reset()
    {
        adapter.clear();
    }

    public void select(final ParamItem item)
    {
        intSelect(item, false);
    }

    public void selectAndCenter(final ParamItem item)
    {
        intSelect(item, true);
    }

    /**
     * Rebinds every item first, then scrolls to item, centring it when withCenter is true; here
     * item is used only for the scroll.
     */
    private void intSelect(final ParamItem item, boolean withCenter)
    {
        adapter.notifyAllItems();

        if (withCenter)
        {
            adapter.scrollToCenter(item);
        }
        else
        {
            adapter.scrollTo(item);
        }
    }
}
