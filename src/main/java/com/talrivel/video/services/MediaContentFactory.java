/*
 * Gathers the device media a scan works on: images from the DCIM and Pictures standard directories
 * and videos from DCIM and Movies. Each pair of lists is merged through ArrayUtils.join and copied
 * into a new ArrayList.
 */
package com.talrivel.video.services;

import android.os.Environment;

import com.talrivel.video.controllers.media.MediaContentUtils;
import com.talrivel.video.db.entyties.MediaFile;
import com.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaContentFactory implements IMediaContentFactory
{
	/**
	 * The same minimum-duration argument is passed to MediaContentUtils.getVideos for both video
	 * directories, so changing it here affects DCIM and Movies alike.
	 */
	private static final long MIN_VIDEO_DURATION = 2000L;

	@Override
	public List<MediaFile> getImages()
	{
		return new ArrayList<>(ArrayUtils.join(MediaContentUtils.getImages(Environment.DIRECTORY_DCIM),
		                                       MediaContentUtils.getImages(Environment.DIRECTORY_PICTURES)));
	}

	@Override
	public List<MediaFile> getVideos()
	{
		return new ArrayList<>(ArrayUtils.join(MediaContentUtils.getVideos(Environment.DIRECTORY_DCIM, MIN_VIDEO_DURATION),
		                                       MediaContentUtils.getVideos(Environment.DIRECTORY_MOVIES, MIN_VIDEO_DURATION)));
	}
}
