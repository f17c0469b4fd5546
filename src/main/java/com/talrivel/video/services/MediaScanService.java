/*
 * Decides when MediaController.startScan runs. startScan queues a ScanTask unless a scan is
 * already flagged, and ScanTask holds that flag while skipping the scan during transcoding, during
 * preview or without storage permission. A content observer on the image, video and audio media
 * URIs triggers startScan once changes have been quiet for five seconds. allowNewScan lets callers
 * rescan when no full scan has run yet, or when no media file time is known and a minute has
 * passed.
 */
package com.talrivel.video.services;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.talrivel.video.permissions.PermissionDispatcher;
import com.talrivel.video.preview.PreviewController;
import com.talrivel.video.transcoder.TranscodeController;
import com.utils.Log;
import com.utils.PackageUtils;
import com.utils.executor.Executor;

import java.util.concurrent.atomic.AtomicBoolean;

public class MediaScanService
{
	private static final String TAG = Log.getTag(MediaScanService.class);

	/**
	 * Set only inside ScanTask.run; the check in startScan is just a filter, and the compareAndSet
	 * in run keeps two queued tasks from scanning at the same time.
	 */
	private static final AtomicBoolean isScanning = new AtomicBoolean(false);

	private static final MediaContentObserver mediaContentObserver = new MediaContentObserver();

	/**
	 * Makes registering and unregistering repeat-safe: a second call in the same state does
	 * nothing.
	 */
	private static final AtomicBoolean isRegistered = new AtomicBoolean(false);

	public static void startScan()
	{
		if(!isScanning.get())
		{
			Executor.runInBackgroundAsync(new ScanTask());
		}
	}

	public static boolean allowNewScan()
	{
		final long currentTime = SystemClock.uptimeMillis();
		final long lastScanTime = MediaController.getLastScanTime();
		final long lastMediaFileTime = MediaController.getLastMediaFileTime();
		// && binds tighter than ||. Example: last scan at uptime 10000, no file time known, now
		// 80000 gives 70000 > 60000, so true; once any file time is known, only a missing scan
		// allows a new one.
		return lastScanTime == 0 ||
		       lastMediaFileTime == 0L && (currentTime - lastScanTime) > MediaController.NO_FILES_RETRY_DELAY;
	}

	public static void registerMediaObserver()
	{
		if(isRegistered.compareAndSet(false, true))
		{
			final ContentResolver resolver = PackageUtils.getAppContext().getContentResolver();
			resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaContentObserver);
			resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaContentObserver);
			resolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mediaContentObserver);
		}
	}

	public static void unregisteredMediaObserver()
	{
		if(isRegistered.compareAndSet(true, false))
		{
			// One call removes the observer from all three URIs, since the same observer instance
			// was registered for each.
			PackageUtils.getAppContext().getContentResolver().unregisterContentObserver(mediaContentObserver);
		}
	}

	private static class MediaContentObserver extends ContentObserver
	{
		private static final long LAST_EVENT_TIMEOUT = 5_000L;

		private long lastOnChangeEvent = 0L;

		MediaContentObserver()
		{
			super(Executor.getMainHandler());
		}

		@Override
		public void onChange(final boolean selfChange)
		{
			Log.i(TAG, "MediaContentObserver.onChange");
			lastOnChangeEvent = SystemClock.uptimeMillis();
			// Start the scan only after changes have stopped for the timeout period
			Executor.runInBackgroundAsync(() ->
			                              {
				                              // Each change moves lastOnChangeEvent forward, so
				                              // only the check that finds five quiet seconds
				                              // scans. Example: changes at 0 and 3000 ms lead to
				                              // checks at 5000 (2000 elapsed, skipped) and 8000
				                              // (5000 elapsed, scans).
				                              if((SystemClock.uptimeMillis() - lastOnChangeEvent) >= LAST_EVENT_TIMEOUT)
				                              {
					                              MediaScanService.startScan();
				                              }
			                              }, LAST_EVENT_TIMEOUT);
		}
	}

	private static class ScanTask implements Runnable
	{
		@Override
		public void run()
		{
			if(isScanning.compareAndSet(false, true))
			{
				try
				{
					if(TranscodeController.getInstance().isActive())
					{
						Log.w(TAG, "Skip scan: Transcode is active");
						return;
					}
					if(PreviewController.getInstance().isActive())
					{
						Log.w(TAG, "Skip scan: Preview is active");
						return;
					}
					Log.d(TAG, "Start scanning files");
					if(PermissionDispatcher.getInstance().hasStoragePermissions())
					{
						// Without permission no scan runs and lastScanTime stays unchanged, so
						// allowNewScan keeps allowing one.
						MediaController.startScan();
					}
				}
				finally
				{
					// Cleared in finally, so an early return or an exception still lets later
					// scans run.
					isScanning.set(false);
				}
			}
		}
	}
}
