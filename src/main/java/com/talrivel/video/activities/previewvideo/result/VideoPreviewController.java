/*
 * Builds a chooser intent for sharing a finished video file through a content URI from the app's
 * FileProvider. Before wrapping the send intent, it grants read access on that URI to each package
 * that can take the send. From API 22 on, the chooser also gets an IntentSender that broadcasts to
 * AppChooserReceiver.
 */
package com.talrivel.video.activities.previewvideo.result;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.talrivel.video.R;
import com.utils.FileUtils;
import com.utils.PackageUtils;

import java.io.File;
import java.util.List;

public class VideoPreviewController {

    /**
     * FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside the
     * paths configured for this authority.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.talrivel.video.share.provider";

    public static Intent getIntentForShareVideo(@NonNull Context context, @NonNull File shareFile) {
        String type = FileUtils.getMimeType(shareFile);
        Uri shareUri = getShareUri(shareFile);
        Intent sendVideo = new Intent(Intent.ACTION_SEND);
        // setFlags replaces any earlier flags. This read grant lets the receiving activity open
        // the content URI.
        sendVideo.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendVideo.setDataAndType(shareUri, type);
        // ACTION_SEND receivers read the attachment from EXTRA_STREAM, so the URI is given both as
        // data and as this extra.
        sendVideo.putExtra(Intent.EXTRA_STREAM, shareUri);

        // Grant permissions
        PackageManager packageManager = PackageUtils.getPackageManager();
        // Flags 0 lists every activity matching the send intent. Each one gets read access up
        // front, so whichever target the user picks can open the URI.
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(sendVideo, 0);
        for (ResolveInfo resolveInfo : resInfoList) {
            // Entries without activity info are skipped, because there is no package name to grant
            // to.
            if (resolveInfo.activityInfo != null) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        // The createChooser overload that takes an IntentSender exists only from API 22, so older
        // devices use the plain chooser.
        if (Build.VERSION.SDK_INT >= 22) {
            // The chooser fills in the chosen target, so the intent must stay mutable. FLAG_MUTABLE
            // only exists from API 31; older devices are mutable with FLAG_UPDATE_CURRENT alone.
            int pendingFlags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
            // Request code 0 and a fixed receiver component mean repeated shares reuse one
            // PendingIntent, refreshed in place by FLAG_UPDATE_CURRENT.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AppChooserReceiver.class), pendingFlags);
            return Intent.createChooser(sendVideo, PackageUtils.getString(R.string.send_video), pendingIntent.getIntentSender());
        } else {
            return Intent.createChooser(sendVideo, PackageUtils.getString(R.string.send_video));
        }
    }

    @NonNull
    public static Uri getShareUri(@NonNull File shareFile) {
        return FileProvider.getUriForFile(PackageUtils.getAppContext(),
                FILE_PROVIDER_AUTHORITY,
                shareFile);
    }
}
