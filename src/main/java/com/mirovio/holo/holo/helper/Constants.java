package com.mirovio.holo.holo.helper;

public class Constants {
	/**
	 * getDir name of the shop image cache, shared with the other image caches.
	 */
	public static final String IMAGE_CACHE_DIR = AppConstants.CACHE_DIR;
}
