package com.talrivel.video.services;

import com.talrivel.video.db.entyties.MediaFile;

import java.util.List;

/**
 * Source of the device's images and videos for a media scan.
 */
public interface IMediaContentFactory
{
	List<MediaFile> getImages();

	List<MediaFile> getVideos();
}
