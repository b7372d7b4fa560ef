package com.mirovio.holo.holo.helper;

import android.graphics.Bitmap;

import com.mirovio.holo.holo.bean.PlayingShareBean;
import com.mirovio.holo.holo.helper.callback.CompleteCallback;
import com.mirovio.holo.holo.helper.callback.TextCallback;

/**
 * Static hand-over slots between screens. Whoever opens a screen sets the slot first; the
 * opened screen reads it.
 */
public class ShareData {
	/**
	 * Image shown by ShareResourceActivity, which clears it after reading.
	 */
	public static Bitmap shareImage;
	/**
	 * Share opened by ShareDetailsActivity; edits made there are written back here.
	 */
	public static PlayingShareBean playingShare;
	/**
	 * Jumps the playing feed back to its first page and reloads it.
	 */
	public static CompleteCallback primaryPanel;
	/**
	 * Refreshes the list row that opened the detail screen.
	 */
	public static CompleteCallback secondaryPanel;
	/**
	 * Closes the shopping list that opened the glasses search.
	 */
	public static CompleteCallback tertiaryPanel;
	/**
	 * Starts the try-on of a product id.
	 */
	public static TextCallback dialogPanel;

	/**
	 * Reloads the playing feed when the login state changes, so it is shown with or without the
	 * user.
	 */
	public static class LoginFlowNavigator {

		public static void onLoginSuccess() {
			reloadFeed();
		}

		public static void onLogout() {
			reloadFeed();
		}

		private static void reloadFeed() {
			if (primaryPanel != null) {
				primaryPanel.onComplete();
			}
		}
	}
}
