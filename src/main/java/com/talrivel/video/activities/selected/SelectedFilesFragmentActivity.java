/*
 * Runs the file-selection screen: it reads candidate URIs from the launching intent, turns them
 * into media files held in a shared SelectedAdapter, and shows either a single-file pager or a
 * tabbed pager whose pages edit that selection. The floating button follows the adapter's item
 * count through a data set observer. Pressing it returns the chosen URIs, but any MediaItem not
 * yet downloaded is first sent to a download screen, and the local paths that screen returns are
 * merged in. onInitSelectedFiles must run after the views are bound, and the result intent echoes
 * the caller's "EXTRA_RESULT" position.
 */
package com.talrivel.video.activities.selected;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.talrivel.video.R;
import com.talrivel.video.activities.BaseActivity;
import com.talrivel.video.controllers.media.MediaContentUtils;
import com.talrivel.video.data.models.SelectedFileType;
import com.talrivel.video.db.entyties.IMediaFile;
import com.talrivel.video.db.processors.MediaFileProcessor;
import com.talrivel.video.fragments.selected.IBackPressed;
import com.talrivel.video.fragments.selected.IBackStackFragment;
import com.talrivel.video.fragments.selected.INavigation;
import com.talrivel.video.fragments.selected.SelectedFilesFragment;
import com.talrivel.video.photos.domain.entity.MediaItem;
import com.talrivel.video.photos.domain.utils.RxUtils;
import com.talrivel.video.services.MediaScanService;
import com.talrivel.video.views.SelectedView;
import com.talrivel.video.views.adapters.SelectedAdapter;
import com.talrivel.video.views.behavior.ListenerBehavior;
import com.talrivel.video.views.tips.TipsController;
import com.talrivel.video.views.tips.TipsUtils;
import com.talrivel.video.views.tips.TipsView;
import com.talrivel.video.views.viewpager.FixedSpeedScroller;
import com.talrivel.video.views.viewpager.PageChangeListener;
import com.utils.ArrayUtils;
import com.utils.FileHelper;
import com.utils.IdUtils;
import com.utils.ResourceUtils;
import com.utils.ViewUtils;
import com.utils.executor.Executor;

import io.reactivex.rxjava3.core.Observable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class SelectedFilesFragmentActivity extends BaseActivity implements INavigation {

    protected Toolbar toolbar;
    protected TabLayout tabs;
    protected CustomViewPager viewPager;
    protected SelectedView selectedView;
    protected FloatingActionButton fab;
    protected View bottomView;
    protected TipsView tipsView;

    private final DownloadContractResult downloadContractResult = new DownloadContractResult();
    private ActivityResultLauncher<DownloadFilesActivity.DownloadParams> downloadLauncher;

    private SelectedAdapter selectedAdapter;
    private SelectedFilePagerAdapter pagerAdapter;
    /**
     * Holds the position the caller passed, or -1 when several files are being picked; any other
     * value turns on single-file mode.
     */
    private int filePosition;
    private boolean singleFileMode;
    /**
     * Holds the media files resolved from the launching intent, so fabClicked can ignore an
     * unchanged selection; it stays null in single-file mode.
     */
    private Collection<IMediaFile> initSelectedFiles;

    /**
     * Keeps the button visible only while the adapter has items.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateFab();
        }
    };

    public static void start(Activity activity, List<Uri> files) {
        start(activity, files, -1);
    }

    /**
     * A position other than -1 picks the single-file request code; start(activity, files) passes
     * -1 and so uses REQUEST_CODE_SELECT_FILES.
     */
    public static void start(Activity activity, List<Uri> files, int position) {
        activity.startActivityForResult(intent(activity, files, position), position != -1 ? IdUtils.REQUEST_CODE_SELECT_SINGLE_FILE : IdUtils.REQUEST_CODE_SELECT_FILES);
    }

    /**
     * The URIs and the position are stored here and read back in onInitSelectedFiles.
     */
    public static Intent intent(Context context, List<Uri> files, int position) {
        SelectedFilesFragmentActivity_.IntentBuilder_ intentBuilder_ = SelectedFilesFragmentActivity_.intent(context);
        SelectedFilesManager.setParamSelectedFiles(intentBuilder_.get(), files);
        intentBuilder_.get().putExtra("EXTRA_RESULT", position);
        return intentBuilder_.get();
    }

    protected void onInitSelectedFiles() {
        // The result stays canceled unless finish(List) later sets RESULT_OK, so leaving with back
        // reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        // A null list from the download screen leaves this screen open with nothing changed.
        downloadLauncher = registerForActivityResult(downloadContractResult, files -> {
            if (files != null) {
                List<IMediaFile> downloadedFiles = selectedAdapter.getItems();
                // Copy the local path and link of each downloaded item into the matching selected item
                Observable.fromIterable(downloadedFiles).filter(file -> file instanceof MediaItem).cast(MediaItem.class)
                        .filter(item -> Observable.fromIterable(files).filter(file -> Objects.equals(file.getImageUri(), item.getImageUri())).count().blockingGet() > 0)
                        .map(mediaItem -> {
                            // Items are matched by equal image URI, and the first matching entry
                            // in the returned list supplies the path and link.
                            MediaItem file = Observable.fromIterable(files).filter(file1 -> Objects.equals(file1.getImageUri(), mediaItem.getImageUri())).blockingFirst();
                            mediaItem.setImagePath(file.getImagePath());
                            mediaItem.setMediaFileLink(file.getMediaFileLink());
                            return mediaItem;
                        }).toList().subscribe(new RxUtils.SingleSubscribe<>());
                // The chain above has no scheduler, so it runs on this thread and the paths are
                // set before finish converts the selection to URIs.
                finish(downloadedFiles);
            }
        });
        // With no extra the value is -1, which gives multi-file mode.
        filePosition = getIntent().getIntExtra("EXTRA_RESULT", -1);
        singleFileMode = filePosition != -1;
        selectedAdapter = new SelectedAdapter(singleFileMode);
        selectedAdapter.registerDataSetObserver(dataSetObserver);
        pagerAdapter = singleFileMode
                ? new SingleFilePagerAdapter(getSupportFragmentManager(), selectedAdapter)
                : new SelectedFilePagerAdapter(getSupportFragmentManager(), new MultiSelectedParams(), selectedAdapter);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.select_files);
        ViewUtils.setVisible(fab, false);
        // Reset here so that single-file mode leaves it null and fabClicked compares against
        // nothing.
        initSelectedFiles = null;
        if (singleFileMode) {
            viewPager.setAdapter(pagerAdapter);
            ViewUtils.setVisible(tabs, false);
        } else {
            Executor.doIfExists(getIntent(), intent -> {
                Collection<Uri> files = SelectedFilesManager.getParamSelectedFiles(intent);
                if (files != null) {
                    // Each URI is first looked up as a copied media file, with MediaContentUtils
                    // as the fallback; blockingGet resolves the whole list on this thread.
                    initSelectedFiles = Observable.fromIterable(files).map(uri -> {
                        IMediaFile mediaFile = MediaFileProcessor.getMediaFileCopied(uri);
                        return Executor.getIfNotExists(mediaFile, () -> MediaContentUtils.getMediaFile(uri));
                    }).cast(IMediaFile.class).toList().blockingGet();
                    // An empty result leaves the adapter empty, so the button stays hidden.
                    if (!ArrayUtils.isEmpty(initSelectedFiles)) {
                        selectedAdapter.setSelectedFiles(initSelectedFiles);
                    }
                }
            });
            // The bottom view follows the button only when the button's CoordinatorLayout behavior
            // is a ListenerBehavior.
            Executor.doIfCast(fab.getLayoutParams(), CoordinatorLayout.LayoutParams.class, layoutParams -> {
                Executor.doIfCast(layoutParams.getBehavior(), ListenerBehavior.class, listenerBehavior -> {
                    listenerBehavior.setCallback(this::onSelectedViewChanged);
                });
            });
            FixedSpeedScroller.wrap(viewPager);
            viewPager.setPagingEnabled(ResourceUtils.getBool(R.bool.enable_swipe));
            // A limit equal to the page count keeps every page instantiated, so getFragmentItem
            // can find any tab's fragment.
            viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new PageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    Fragment fragment = pagerAdapter.getFragmentItem(position);
                    if (fragment instanceof IBackStackFragment) {
                        changeBackStack(((IBackStackFragment) fragment).hasFragmentsObBackStack());
                    } else {
                        changeBackStack(false);
                    }
                }
            });
            tabs.setupWithViewPager(viewPager);
            selectedView.setSelectedAdapter(selectedAdapter);
            MediaScanService.startScan();
        }
        // Waits for the first layout in which the first tab has a measured height, shows the tips
        // once, and then removes itself so it does not run again.
        tabs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (tabs.getChildCount() > 0 && tabs.getChildAt(0).getMeasuredHeight() > 0) {
                    showTips();
                    tabs.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    private void showTips() {
        // Page positions are compared with SelectedFileType ordinals: tips appear only on the
        // VIDEOS page and are anchored to the GOOGLE tab.
        if (viewPager.getCurrentItem() == SelectedFileType.VIDEOS.ordinal()) {
            TabLayout.Tab googleTab = tabs.getTabAt(SelectedFileType.GOOGLE.ordinal());
            TipsController.tryShowTips(getTipsView(), googleTab.view, TipsController.tips4_2(), null, false, false);
        }
    }

    @Override
    public void onBackPressed() {
        final int pagerPosition = viewPager.getCurrentItem();
        Fragment fragment = pagerAdapter.getFragmentItem(pagerPosition);
        // The current page gets the back press first; the activity handles it only when that page
        // is not an IBackPressed or returns false.
        if (!((fragment instanceof IBackPressed) && ((IBackPressed) fragment).onBackPressed())) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaching the observer stops adapter changes from calling updateFab after the views are
        // gone.
        selectedAdapter.unregisterDataSetObserver(dataSetObserver);
        super.onDestroy();
    }

    protected void fabClicked() {
        final List<IMediaFile> selected = selectedAdapter.getItems();
        // The button does nothing when the selection is empty or equal to the initial selection.
        if (!ArrayUtils.isEmpty(selected) && !ArrayUtils.equals(selected, initSelectedFiles)) {
            final List<MediaItem> mediaItems = Observable.fromIterable(selected).filter(file -> file instanceof MediaItem).cast(MediaItem.class).filter(item -> !item.isDownloaded()).toList().blockingGet();
            if (!mediaItems.isEmpty()) {
                // The cast holds because RxJava's toList collects into an ArrayList; the download
                // result comes back through the launcher callback registered in
                // onInitSelectedFiles.
                downloadLauncher.launch(new DownloadFilesActivity.DownloadParams(R.string.create_jam_from_files, (ArrayList<MediaItem>) mediaItems, 1.0f));
            } else {
                if (!TipsUtils.selectedFiles()) {
                    TipsUtils.selectFiles();
                }
                finish(selected);
            }
        }
    }

    public TipsView getTipsView() {
        return tipsView;
    }

    /**
     * The result is read as a Float and the margin becomes minus the sum of the height and that
     * value, so a height of 120 and 30.5f give -120 - 30 = -150.
     */
    protected void onSelectedViewChanged(Object result) {
        Executor.runInUIThreadAsync(() -> {
            ViewUtils.setMarginBottom(bottomView, - bottomView.getHeight() - ((Float)result).intValue());
            bottomView.requestLayout();
        });
    }

    protected void updateFab() {
        if (selectedAdapter.getCount() > 0) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    public SelectedAdapter getSelectedAdapter() {
        return selectedAdapter;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (FileHelper.isFilesSelection(requestCode, resultCode, resultData)) {
            final List<Uri> files = FileHelper.handleSelectedFiles(requestCode, resultCode, resultData);
            // Picked files go only to the current page, and only when that page is a
            // SelectedFilesFragment.
            Executor.doIfCast(pagerAdapter.getFragmentItem(viewPager.getCurrentItem()), SelectedFilesFragment.class,
                    fragment -> fragment.onFilesSelected(files));
        }
    }


    @Override
    public void changeBackStack(boolean backStack) {
        // A back arrow shows while the page has nested fragments; otherwise a cancel icon shows.
        toolbar.setNavigationIcon(backStack ? R.drawable.ic_back : R.drawable.ic_cancel);
    }

    private void finish(List<IMediaFile> selected) {
        // The result is set and the activity closed only once the URI list reaches onSuccess.
        Observable.fromIterable(selected).map(IMediaFile::getUri).toList().compose(RxUtils.asyncSingle()).subscribe(new RxUtils.SingleSubscribe<List<Uri>>() {
            @Override
            public void onSuccess(List<Uri> list) {
                setResult(Activity.RESULT_OK, getResult(list));
                finish();
            }
        });
    }

    private Intent getResult(List<Uri> files) {
        Intent intent = new Intent();
        SelectedFilesManager.setParamSelectedFiles(intent, files);
        intent.putExtra("EXTRA_RESULT", filePosition);
        if (singleFileMode) {
            // In single-file mode the extra is either a Long taken from the first entry of the
            // adapter's add data or Integer 0, so readers must accept both types.
            Serializable addItemIndex = (Serializable) Executor.getIfCast(ArrayUtils.getFirstItem(Executor.getIfCast(selectedAdapter.getAddData(), List.class)), Long.class, aLong -> aLong, Integer.valueOf(0));
            intent.putExtra("EXTRA_POSITION", addItemIndex);
        }
        return intent;
    }

}
