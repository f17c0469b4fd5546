/*
 * Keeps the stored MediaFile records in step with media on the device. startScan handles a full
 * scan and addFiles handles a given list of URIs; both hold the class lock and split their files
 * into videos and images. For each group, syncMediaFiles matches the found files against stored
 * records, reads metadata for new files, saves them and then fills in geolocations. Only a full
 * scan also deletes stored records that are no longer found. The static times lastScanTime and
 * lastMediaFileTime are read by MediaScanService to decide on rescans, and raising
 * lastMediaFileTime broadcasts MediaContentChangedEvent.
 */
package com.talrivel.video.services;

import android.net.Uri;
import android.os.SystemClock;

import com.talrivel.video.controllers.location.GeoLocation;
import com.talrivel.video.controllers.location.GeolocationController;
import com.talrivel.video.controllers.location.GeolocationHelper;
import com.talrivel.video.controllers.media.MediaContentUtils;
import com.talrivel.video.controllers.media.metadata.MetaDataReaderManager;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.db.entyties.MetaData;
import com.talrivel.video.db.processors.MediaFileProcessor;
import com.talrivel.video.events.MediaContentChangedEvent;
import com.talrivel.video.utils.ConnectUtils;
import com.utils.ArrayUtils;
import com.utils.EventDate;
import com.utils.Log;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IBroadcastEvent;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaController
{
	private static final String TAG = Log.getTag(MediaController.class);

	/**
	 * One minute (60000 ms), read by MediaScanService.allowNewScan as the wait before rescanning
	 * when no media file time is known.
	 */
	static final long NO_FILES_RETRY_DELAY = TimeUnit.MINUTES.toMillis(1L);

	/**
	 * Uptime at the start of the latest full scan; 0 means no full scan has happened yet in this
	 * process, which startScan treats as the first scan.
	 */
	private static long lastScanTime = 0;

	/**
	 * Newest creation time (Date.getTime milliseconds) seen among stored or saved files; only
	 * updateMaxMediaFileTime changes it, and only upward; 0 means none known.
	 */
	private static long lastMediaFileTime = 0;

	public static long getLastScanTime()
	{
		return lastScanTime;
	}

	public static long getLastMediaFileTime()
	{
		return lastMediaFileTime;
	}

	public static void startScan()
	{
		Executor.trace(TAG, "Scanning", () ->
		{
			synchronized(MediaController.class)
			{
				// Captured before lastScanTime is overwritten; on the first scan the stored
				// records seed lastMediaFileTime, so files already in the database don't count as
				// newly added later.
				final boolean firstScan = lastScanTime == 0L;
				lastScanTime = SystemClock.uptimeMillis();
				final MediaContentFactory factory = new MediaContentFactory();
				final List<MediaFile> images = factory.getImages();
				final List<MediaFile> videos = factory.getVideos();
				Log.d(TAG, "Finding files :", " images - ", images.size(), " videos - ", videos.size());
				// Videos are synced fully, including the wait for metadata reads, before images
				// start.
				Executor.trace(TAG, "Sync video files", () ->
				{
					final List<MediaFile> mediaFiles = MediaFileProcessor.videos().get();
					if(firstScan)
					{
						updateMaxMediaFileTime(mediaFiles);
					}
					syncMediaFiles(videos, mediaFiles);
					// Removal uses the complete scanned list, so if nothing of this type was found
					// every stored record of this type is deleted.
					removeVanishedFiles(videos, mediaFiles);
				});
				Executor.trace(TAG, "Sync image files", () ->
				{
					final List<MediaFile> mediaFiles = MediaFileProcessor.pictures().get();
					if(firstScan)
					{
						updateMaxMediaFileTime(mediaFiles);
					}
					syncMediaFiles(images, mediaFiles);
					removeVanishedFiles(images, mediaFiles);
				});
				// The event carries every scanned file, images first, marked as a full scan.
				final List<MediaFile> mediaFiles = new ArrayList<>();
				mediaFiles.addAll(images);
				mediaFiles.addAll(videos);
				EventsController.sendEvent(new MediaContentScannedEvent(mediaFiles, true));
			}
		});
	}

	public static void addFiles(final List<Uri> files)
	{
		Executor.trace(TAG, "Adding", () ->
		{
			synchronized(MediaController.class)
			{
				// Each URI is turned into a MediaFile synchronously; files that are neither IMAGE
				// nor VIDEO fall out of both sync lists but stay in the event's list.
				final List<MediaFile> mediaFiles = Observable.fromIterable(files).map(MediaContentUtils::getMediaFile).toList().blockingGet();
				final List<MediaFile> images = Observable.fromIterable(mediaFiles).filter(file -> file.getMediaType() == MediaInfo.MediaType.IMAGE).toList().blockingGet();
				final List<MediaFile> videos = Observable.fromIterable(mediaFiles).filter(file -> file.getMediaType() == MediaInfo.MediaType.VIDEO).toList().blockingGet();
				// No removal here, because the given URIs are only part of the device's media.
				Executor.trace(TAG, "Sync video files", () -> syncMediaFiles(videos, MediaFileProcessor.videos().get()));
				Executor.trace(TAG, "Sync image files", () -> syncMediaFiles(images, MediaFileProcessor.pictures().get()));
				EventsController.sendEvent(new MediaContentScannedEvent(mediaFiles, false));
			}
		});
	}

	/**
	 * Builds an id map of stored records, walks the found files in creation-date order, reuses the
	 * stored record for a known id and starts an asynchronous metadata read for an unknown one. It
	 * then blocks until every read has reported back, saves only the newly read files, and runs
	 * geolocation over all matched files, stored and new.
	 */
	private static void syncMediaFiles(final List<MediaFile> files, final List<MediaFile> mediaFiles)
	{
		final Map<Integer, MediaFile> mapDbFiles = new ConcurrentHashMap<>(mediaFiles.size());
		for(MediaFile mediaFile : mediaFiles) mapDbFiles.put(mediaFile.getId(), mediaFile);
		// The metadata callbacks append to these lists, so they are synchronized wrappers.
		final List<MediaFile> resultFiles = Collections.synchronizedList(new ArrayList<>(files.size()));
		final List<MediaFile> mediaFilesToSave = Collections.synchronizedList(new ArrayList<>(64));
		Executor.trace(TAG, "Load media files info", () ->
		{
			ArrayUtils.sort(files, (first, second) -> Long.compare(first.getCreationDate().getTime(), second.getCreationDate().getTime()), true);
			final AtomicInteger loading = new AtomicInteger(0);
			for(MediaFile mediaFile : files)
			{
				final MediaFile dbFile = mapDbFiles.get(mediaFile.getId());
				if(dbFile != null)
				{
					resultFiles.add(dbFile);
				}
				else
				{
					// The counter is raised before the read starts, so the wait loop can't see
					// zero before this file's callback has run.
					loading.incrementAndGet();
					// Recording the new file means a later entry with the same id takes the
					// stored-record branch and adds this same object to resultFiles.
					final MediaFile existingMediaFile = mapDbFiles.put(mediaFile.getId(), mediaFile);
					if(existingMediaFile == null)
					{
						MetaDataReaderManager.readAsync(mediaFile, metaData ->
						{
							mediaFile.setMetaData(metaData);
							resultFiles.add(mediaFile);
							mediaFilesToSave.add(mediaFile);
							loading.decrementAndGet();
							Log.i(TAG, "New media: ", mediaFile);
						});
					}
				}
			}
			// Wait until all asynchronous metadata reads are finished
			while(loading.get() > 0) SystemClock.sleep(100L);
		});
		// Saving only after the wait ensures every new file already carries its metadata.
		saveMediaFiles(mediaFilesToSave);
		checkGeoLocations(resultFiles);
	}

	/**
	 * Removes the stored files whose id the full scan no longer found on the device.
	 */
	private static void removeVanishedFiles(final List<MediaFile> files, final List<MediaFile> mediaFiles)
	{
		// Example: scanned ids {1, 2} with stored ids {1, 2, 3} remove only record 3.
		final Set<Integer> foundIds = new HashSet<>(ArrayUtils.convert(files, MediaFile::getId));
		removeMediaFilesFromDb(ArrayUtils.filteredArray(mediaFiles, mediaFile -> !foundIds.contains(mediaFile.getId())));
	}

	/**
	 * Does nothing when offline. The first pass lets GeolocationHelper.updateMetadata refresh each
	 * file and records, for each calendar day, the first location built from a file that has both
	 * a GPS and a geo location. The second pass gives files with neither that day's location.
	 * Example: a photo taken at 10:00 with both locations supplies the location for an 18:00 video
	 * from the same day that has none. Changed files are saved together at the end.
	 */
	private static void checkGeoLocations(final List<MediaFile> mediaFiles)
	{
		if(!ConnectUtils.isConnected())
		{
			return;
		}
		final Map<EventDate, GeoLocation> dateGeoLocations = new HashMap<>();
		final List<MediaFile> filesToSave = new ArrayList<>(mediaFiles.size());
		for(MediaFile mediaFile : mediaFiles)
		{
			final MetaData metaData = mediaFile.getMetaData();
			if(GeolocationHelper.updateMetadata(metaData))
			{
				Log.i(TAG, "Update Geolocation: ", mediaFile);
				filesToSave.add(mediaFile);
			}

			if(metaData.hasGPSLocation() && metaData.hasGeoLocation())
			{
				// The creation date with its time cleared, so all files from the same day share
				// one key.
				final EventDate key = new EventDate(mediaFile.getCreationDate()).clearTime();
				if(!dateGeoLocations.containsKey(key))
				{
					GeoLocation geoLocation = GeolocationHelper.fromMetadata(metaData);
					if(geoLocation != null)
					{
						dateGeoLocations.put(key, geoLocation);
					}
				}
			}
		}
		for(MediaFile mediaFile : mediaFiles)
		{
			final MetaData metaData = mediaFile.getMetaData();
			if(!metaData.hasGPSLocation() && !metaData.hasGeoLocation())
			{
				final EventDate key =  new EventDate(mediaFile.getCreationDate()).clearTime();
				final GeoLocation geoLocation = dateGeoLocations.get(key);
				// geoLocation is null when no file that day supplied one; only a true result marks
				// the file for saving.
				if(GeolocationHelper.trySetGeoLocation(metaData, geoLocation))
				{
					Log.i(TAG, "Update known Geolocation by same day: ", mediaFile);
					filesToSave.add(mediaFile);
				}
			}
		}
		if(!filesToSave.isEmpty())
		{
			// New files were already saved in syncMediaFiles, so this save raises
			// lastMediaFileTime only if a changed file is newer than every file seen before.
			saveMediaFiles(filesToSave);
		}
		Log.i(TAG, "Base location: ", GeolocationController.getBaseLocation());
	}

	public static void removeMediaFilesFromDb(final List<MediaFile> files)
	{
		// Records are deleted by id only.
		MediaFileProcessor.remove(ArrayUtils.convert(files, MediaFile::getId));
	}

	public static void removeMediaFilesFromDbAsync(final List<MediaFile> files, final Runnable callback)
	{
		// Runs on a background task; the callback is optional and runs only after the deletion
		// returns.
		Executor.runInBackgroundAsync(() ->
		{
			removeMediaFilesFromDb(files);
			if(callback != null)
			{
				callback.run();
			}
		});
	}

	public static void saveMediaFiles(final List<MediaFile> mediaFiles)
	{
		// An empty list writes nothing; the change event fires only when the newest creation time
		// rises, so re-saving older files stays silent.
		if(!ArrayUtils.isEmpty(mediaFiles))
		{
			Executor.trace(TAG, "insertOrUpdate", () -> MediaFileProcessor.insertOrUpdate(mediaFiles));
			if(updateMaxMediaFileTime(mediaFiles))
			{
				sendMediaFilesChangedEvent();
			}
		}
	}

	public static void saveMediaFilesAsync(final List<MediaFile> mediaFiles, final Runnable callback)
	{
		Executor.runInBackgroundAsync(() ->
		{
			saveMediaFiles(mediaFiles);
			// The callback runs after the save on the same background task.
			Executor.doIfExists(callback, Runnable::run);
		});
	}

	private static void sendMediaFilesChangedEvent()
	{
		EventsController.sendEvent(new MediaContentChangedEvent());
	}

	/**
	 * Returns true only when the newest creation time in the list is strictly greater than
	 * lastMediaFileTime. Example: stored 1000 and list times 800 and 1200 store 1200 and return
	 * true, while a list with only 900 returns false.
	 */
	private static boolean updateMaxMediaFileTime(final List<MediaFile> mediaFiles)
	{
		if(!ArrayUtils.isEmpty(mediaFiles))
		{
			final Long maxTime = ArrayUtils.max(ArrayUtils.convert(mediaFiles, file -> file.getCreationDate().getTime()), Long::compare);
			if(maxTime > lastMediaFileTime)
			{
				lastMediaFileTime = maxTime;
				return true;
			}
		}
		return false;
	}

	/**
	 * Broadcast at the end of startScan (fullScan true, all scanned images and videos) and of
	 * addFiles (false, the files built from the URIs); it holds the list it was given.
	 */
	public static class MediaContentScannedEvent implements IBroadcastEvent
	{
		private final List<MediaFile> mediaFiles;
		private final boolean fullScan;

		MediaContentScannedEvent(final List<MediaFile> mediaFiles, final boolean fullScan)
		{
			this.mediaFiles = mediaFiles;
			this.fullScan = fullScan;
		}

		public List<MediaFile> getMediaFiles()
		{
			return mediaFiles;
		}

		public boolean isFullScan()
		{
			return fullScan;
		}
	}
}
