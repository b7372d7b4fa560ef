package com.mirovio.holo.holo.bean;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * One picture: a file found by the media scan, or an image that a downloader keeps in a folder
 * (path) under a file name (displayName), with its decoded bitmap once loaded.
 */
public class Photo implements Serializable {

	private long id;
	private String path;
	private String displayName;
	private String title;
	private int width;
	private int height;
	/** Not serialized with the folder lists; decoded again when needed. */
	private transient Bitmap bitmap;

	public long getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
