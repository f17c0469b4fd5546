/*
 * Builds the pages of a view pager from a SelectedAdapterParams, which gives the page count, each
 * page's title and each position's SelectedFileType. A GOOGLE page gets an album fragment and
 * every other type gets a files fragment, and all pages share one SelectedAdapter. Page fragments
 * are recorded by position in a map that follows the pager's instantiate and destroy calls, so
 * callers can reach the live fragment of a page.
 */
package com.talrivel.video.activities.selected;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.talrivel.video.data.models.SelectedFileType;
import com.talrivel.video.fragments.BaseFragment;
import com.talrivel.video.fragments.selected.GooglePhotosSelectedAlbumsFragment;
import com.talrivel.video.fragments.selected.SelectedFilesFragment;
import com.talrivel.video.views.adapters.SelectedAdapter;

import java.util.HashMap;
import java.util.Map;

class SelectedFilePagerAdapter extends FragmentStatePagerAdapter {

    private final SelectedAdapterParams params;
    private final SelectedAdapter selectedAdapter;
    /**
     * Holds the fragment now attached at each position; it is filled on creation or restore and
     * cleared on destroy, so a lookup for a page that is not held returns null.
     */
    private final Map<Integer, Fragment> mPageReferenceMap = new HashMap<>();

    public SelectedFilePagerAdapter(FragmentManager fm, SelectedAdapterParams params, SelectedAdapter selectedAdapter) {
        super(fm);
        this.params = params;
        this.selectedAdapter = selectedAdapter;
    }

    @Override
    public Fragment getItem(int position) {
        SelectedFileType type = getTypeOfPosition(position);
        BaseFragment fragment;
        if (type == SelectedFileType.GOOGLE) {
            fragment = new GooglePhotosSelectedAlbumsFragment();
            ((GooglePhotosSelectedAlbumsFragment)fragment).setSelectedAdapter(selectedAdapter);
        } else {
            // The second argument is true only when the pager has exactly one page.
            fragment = SelectedFilesFragment.newInstance(type, getCount() == 1);
            ((SelectedFilesFragment)fragment).setSelectedAdapter(selectedAdapter);
        }
        mPageReferenceMap.put(position, fragment);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass can return a fragment restored from saved state without calling getItem,
        // so the map is updated here as well.
        Object obj = super.instantiateItem(container, position);
        mPageReferenceMap.put(position, (Fragment) obj);
        return obj;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
        mPageReferenceMap.remove(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return params.getTitle(position);
    }

    protected SelectedFileType getTypeOfPosition(int position) {
        return params.getTypeOfPosition(position);
    }

    /**
     * Returns null for positions that were never instantiated or were already destroyed.
     */
    public Fragment getFragmentItem(int position) {
        return mPageReferenceMap.get(position);
    }

    @Override
    public int getCount() {
        return params.getPageCount();
    }

}
