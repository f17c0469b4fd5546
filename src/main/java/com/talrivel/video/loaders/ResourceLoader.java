/*
 * Maps a source URI to a cache file in the workspace and fills that file according to the URI's
 * scheme: local and app resources through IOUtils, http and https by download, and gs through
 * Firebase storage. The file name depends only on the URI and the resource type, so a file that
 * already passes FileUtils.checkFile is reused instead of being loaded again. A static map of the
 * URIs being loaded makes concurrent loads of the same URI wait for one another.
 */
package com.talrivel.video.loaders;

import android.net.Uri;

import com.talrivel.video.data.managers.FirebaseManager;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.exeptions.HttpErrorException;
import com.talrivel.video.utils.HttpUtils;
import com.talrivel.video.utils.ProjectUtils;
import com.utils.FileUtils;
import com.utils.IOUtils;
import com.utils.Log;
import com.utils.StringUtils;
import com.utils.executor.Executor;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceLoader {

	private static final String TAG = Log.getTag(ResourceLoader.class);

	private static final Map<Uri, Long> downloadsMap = new ConcurrentHashMap<>(16);

	public static Uri getResourceUri(Uri sourceUri, ResourceType type) {
		return Uri.fromFile(getResourceFile(sourceUri, type));
	}

	/**
	 * Keeps the URI's extension only when it has one to four characters and otherwise uses the
	 * type's default; for example, a last segment "song.flac" keeps ".flac", while "clip.mpeg4"
	 * takes the default. An empty default leaves the name with no dot.
	 */
	public static File getResourceFile(Uri sourceUri, ResourceType type) {
		String ext = FileUtils.getExtension(sourceUri.getLastPathSegment());
		if (StringUtils.isEmpty(ext) || ext.length() > 4) ext = type.getDefExt();
		if (StringUtils.isNotEmpty(ext)) ext = "." + ext;
		String name = type.getPrefix() + "_" + Math.abs(sourceUri.hashCode()) + ext;
		return WorkSpace.getResourceFile(name);
	}

	public static Uri getAudioResourceUri(Uri sourceUri) {
		return Uri.fromFile(getResourceFile(sourceUri, ResourceType.AUDIO_RESOURCE));
	}

	public static boolean isResourceFileExists(Uri resourceUri) {
		return StringUtils.isNotEmpty(resourceUri.getPath()) && isResourceFileExists(new File(resourceUri.getPath()));
	}

	public static boolean isResourceFileExists(File resourceFile) {
		return FileUtils.isFileExists(resourceFile) && FileUtils.getFileSize(resourceFile) > 0L;
	}

	/**
	 * Only android.resource URIs, and file URIs that IOUtils recognizes as assets, count as app
	 * resources; a missing scheme gives false.
	 */
	public static boolean isAppResource(Uri src) {
		String scheme = src.getScheme();
		if (StringUtils.isEmpty(scheme) || scheme == null) return false;
		switch (scheme) {
			case "android.resource":
				return true;
			case "file":
				return IOUtils.isAssetUri(src);
		}
		return false;
	}

	public static File loadResource(Uri sourceUri, ResourceType type) throws IOException, HttpErrorException {
		File resourceFile = getResourceFile(sourceUri, type);
		if (loadResource(sourceUri, resourceFile)) {
			Log.i(TAG, "Resource loaded: ", sourceUri);
			return resourceFile;
		}

		throw new IOException("Loading fail from " + sourceUri);
	}

	public static boolean loadResource(Uri sourceUri, File resourceFile) throws HttpErrorException {
		// Marks this URI as loading once no other load of it runs (checked and marked in one step,
		// so two loads of a URI never write its file at once); the finally block clears the mark
		// on every return and exception.
		while (downloadsMap.putIfAbsent(sourceUri, System.currentTimeMillis()) != null) Executor.sleep(1000);
		try {
			// A caller that waited for another load of the same URI normally finds the finished
			// file here and returns without loading it again.
			if (FileUtils.checkFile(resourceFile)) return true;

			Log.i(TAG, "loadResource: ", sourceUri);

			if (!FileUtils.createFolder(ProjectUtils.getResourcesFolder())) return false;

			String scheme = sourceUri.getScheme();
			if (StringUtils.isEmpty(scheme) || scheme == null) return false;
			// A missing or unknown scheme yields false, which the typed overload turns into an
			// IOException.
			switch (scheme) {
				case "android.resource":
				case "content":
				case "file":
					return IOUtils.loadResource(sourceUri, resourceFile);
				case "https":
				case "http":
					return HttpUtils.downloadFile(sourceUri, resourceFile);
				case "gs":
					return FirebaseManager.downloadStorageFile(sourceUri, resourceFile);
				default:
					Log.w(TAG, "Unsupported scheme: ", scheme);
					return false;
			}
		} finally {
			downloadsMap.remove(sourceUri);
		}
	}
}
