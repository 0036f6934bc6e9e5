package com.brivato.model;

/* Video file model */
public class VideoFile {

	/**
	 * Plain holder; isDownloaded starts as false until it is set.
	 */
	public String id;
	public String filePath;
	// path of stored video
	public boolean isDownloaded;
	// If download has been completed
}
