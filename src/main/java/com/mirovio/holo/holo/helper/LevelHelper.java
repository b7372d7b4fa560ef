package com.mirovio.holo.holo.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mirovio.holo.holo.R;

/**
 * User levels from points. Level n starts at 50 * n * (n - 1) points: level 1 at 0, level 2 at
 * 100, level 3 at 300 and so on, up to MAX_LEVEL.
 */
public class LevelHelper {

	public static final int MAX_LEVEL = 10;

	private static final int[] LEVEL_BADGES = { R.mipmap.level_badge_1, R.mipmap.level_badge_2,
			R.mipmap.level_badge_3, R.mipmap.level_badge_4, R.mipmap.level_badge_5,
			R.mipmap.level_badge_6, R.mipmap.level_badge_7, R.mipmap.level_badge_8,
			R.mipmap.level_badge_9, R.mipmap.level_badge_10 };

	/**
	 * The minimum points of a level; also defined past MAX_LEVEL.
	 */
	public static int getLevelThreshold(int level) {
		return 50 * level * (level - 1);
	}

	public static int getLevelForValue(int points) {
		int level = 1;
		while (level < MAX_LEVEL && points >= getLevelThreshold(level + 1)) {
			level++;
		}
		return level;
	}

	public static Bitmap getLevelBitmap(Context context, int level) {
		int index = Math.max(1, Math.min(level, MAX_LEVEL)) - 1;
		return BitmapFactory.decodeResource(context.getResources(), LEVEL_BADGES[index]);
	}
}
