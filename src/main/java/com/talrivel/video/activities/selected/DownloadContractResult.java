package com.talrivel.video.activities.selected;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrivel.video.photos.domain.entity.MediaItem;

import java.util.List;

/**
 * Opens the download screen for the given items and returns the downloaded items, or null when
 * the screen was left without finishing.
 */
public class DownloadContractResult extends ActivityResultContract<DownloadFilesActivity.DownloadParams, List<MediaItem>> {

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, DownloadFilesActivity.DownloadParams params) {
        return DownloadFilesActivity.intent(context, params);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<MediaItem> parseResult(int resultCode, @Nullable Intent intent) {
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return (List<MediaItem>) intent.getSerializableExtra(DownloadFilesActivity.DOWNLOAD_RESULT);
        }
        return null;
    }
}
