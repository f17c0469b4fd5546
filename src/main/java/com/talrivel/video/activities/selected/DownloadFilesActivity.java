/*
 * A screen that downloads a list of media items through GooglePhotosViewModel and hands them back
 * to its caller. The launching intent carries a DownloadParams with a toolbar title resource, the
 * items and a frame ratio. onInit binds the title, sizes the player area from the ratio, shows the
 * first item's thumbnail and starts the download at once. The IDownloadView callbacks update the
 * percentage and count text, or switch to an error state that shows a retry button. On success,
 * the downloaded list is put in the result intent under DOWNLOAD_RESULT and the screen finishes.
 */
package com.talrivel.video.activities.selected;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.talrivel.video.R;
import com.talrivel.video.activities.BaseActivity;
import com.talrivel.video.fragments.selected.GooglePhotosViewModel;
import com.talrivel.video.photos.domain.entity.MediaItem;
import com.talrivel.video.utils.GlideUtils;
import com.talrivel.video.views.AniScaleImageView;
import com.talrivel.video.views.FabImageView;
import com.talrivel.video.views.PlayerBgView;
import com.talrivel.video.views.logo.ShadowAniLogoView_;
import com.utils.ResourceUtils;
import com.utils.ViewUtils;
import com.utils.executor.Executor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DownloadFilesActivity extends BaseActivity implements IDownloadView {
    public static final String DOWNLOAD_RESULT = "download_result";

    /**
     * The cast requires list to be an ArrayList at runtime; any other List implementation throws
     * ClassCastException here.
     */
    public static Intent intent(Context context, int title, List<MediaItem> list, float ratio) {
        return intent(context, new DownloadParams(title, (ArrayList<MediaItem>) list, ratio));
    }

    /**
     * Goes through the DownloadFilesActivity_ builder, which stores params under the "params"
     * extra. The Intent is only built here, not started.
     */
    public static Intent intent(Context context, DownloadParams params) {
        return DownloadFilesActivity_
                .intent(context)
                .params(params)
                .get();
    }

    /**
     * These view fields are assigned by the subclass before onInit runs, and params is read from
     * the intent extras.
     */
    protected Toolbar toolbar;
    protected View layoutPlayer;
    protected AniScaleImageView thumbnail;
    protected AppCompatTextView titleView;
    protected AppCompatTextView desc;
    protected AppCompatTextView progress;
    protected ShadowAniLogoView_ aniLogoShadow;
    protected FabImageView btnAction;

    protected DownloadParams params;

    private GooglePhotosViewModel viewModel;

    /**
     * Requires params to be set and its list to be non-empty, since the first item's thumbnail is
     * loaded below.
     */
    protected void onInit() {
        viewModel = new ViewModelProvider(this).get(GooglePhotosViewModel.class);
        toolbar.setTitle(params.title);
        toolbar.setNavigationOnClickListener(view -> {
            onBackPressed();
        });
        Executor.doIfExists(layoutPlayer, view -> {
            float ratio = params.ratio;
            // The ratio is passed as text; for example, 1.5f becomes "1.5".
            PlayerBgView.setDimensionType(view, String.valueOf(ratio));
        });
        // The retry path puts the screen back into its busy state (animation, wait text, hidden
        // button) and starts the whole download again.
        btnAction.setOnClickListener(view -> {
            aniLogoShadow.show();
            ViewUtils.setText(desc, R.string.place_wait_download);
            ViewUtils.setVisible(btnAction, false);
            download();
        });
        updateThumbnail(params.list.get(0).getImageUrl());
        // Resets the label to "0%" before the first progress callback arrives.
        notifyProgress(0);
        aniLogoShadow.show();
        download();
    }

    @Override
    public void notifyProgress(int value) {
        ViewUtils.setText(progress, value + "%");
    }

    @Override
    public void notifyCount(int downloaded, int count) {
        // For example, 2 of 5 items fills downloading_medias with 2 and 5.
        ViewUtils.setText(titleView, ResourceUtils.getString(R.string.downloading_medias, downloaded, count));
    }

    @Override
    public void notifyError(int downloaded, int count) {
        // With 3 items and 1 done, the title uses download_title_error with 1 and 3; a single-item
        // download uses the plain download_error text.
        ViewUtils.setText(titleView, count > 1
                ? ResourceUtils.getString(R.string.download_title_error, downloaded, count)
                : ResourceUtils.getString(R.string.download_error));
        ViewUtils.setText(desc, R.string.download_desc_error);
        ViewUtils.setVisible(btnAction, true);
        aniLogoShadow.hideOnStop();
    }

    @Override
    public void updateThumbnail(String url) {
        GlideUtils.loadImage(thumbnail, Uri.parse(url));
    }

    private void download() {
        // The activity passes itself as the IDownloadView for progress callbacks, along with its
        // lifecycle. The finished list is copied into an ArrayList so it can be stored as a
        // Serializable extra.
        viewModel.downloadFiles(params.list, list -> {
            Intent intent = new Intent();
            intent.putExtra(DOWNLOAD_RESULT, new ArrayList<>(list));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }, this, getLifecycle());
    }

    /**
     * Serializable so it can travel as an intent extra; title holds a string resource id.
     */
    public static class DownloadParams implements Serializable {
        public int title;
        public ArrayList<MediaItem> list;
        public float ratio;

        /**
         * Wraps a single item in a one-element list.
         */
        public DownloadParams(int title, MediaItem item, float ratio) {
            this.title = title;
            this.list = new ArrayList<>(1);
            this.list.add(item);
            this.ratio = ratio;
        }

        public DownloadParams(int title, ArrayList<MediaItem> list, float ratio) {
            this.title = title;
            // Keeps the caller's list reference as given.
            this.list = list;
            this.ratio = ratio;
        }
    }
}
