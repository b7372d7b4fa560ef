package com.mirovio.holo.holo.helper;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;

import com.mirovio.holo.holo.bean.LocationPoint;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Text formats of the share fields and of prices.
 *
 * A share's Model text holds one record per image, separated by ";". A record is the image name
 * followed by up to three numbers (latitude, longitude, altitude), separated by ",", e.g.
 * "a.png,0,15,0;b.png,0,30,0".
 *
 * A share's Score text holds the owner's points and then the gold, silver and copper medal
 * counts, separated by ",", e.g. "120,1,0,2".
 */
public class TextHelper {

	public static int countRecords(String model) {
		return parseRecords(model).size();
	}

	/**
	 * Never null; a null or empty text gives an empty list. Numbers that do not parse stay 0.
	 */
	public static List<LocationPoint> parseRecords(String model) {
		List<LocationPoint> records = new ArrayList<LocationPoint>();
		if (model == null) {
			return records;
		}
		for (String record : model.split(";")) {
			String[] fields = record.split(",");
			if (fields[0].trim().isEmpty()) {
				continue;
			}
			LocationPoint point = new LocationPoint();
			point.setName(fields[0].trim());
			point.setLatitude(parseNumber(fields, 1));
			point.setLongitude(parseNumber(fields, 2));
			point.setAltitude(parseNumber(fields, 3));
			records.add(point);
		}
		return records;
	}

	private static double parseNumber(String[] fields, int index) {
		if (index >= fields.length) {
			return 0;
		}
		try {
			return Double.parseDouble(fields[index].trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * A price with two decimals, e.g. "199" gives "199.00". Text that is not a number is returned
	 * as it is, null as "".
	 */
	public static String formatMoney(String price) {
		if (price == null) {
			return "";
		}
		try {
			return new BigDecimal(price.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString();
		} catch (NumberFormatException e) {
			return price;
		}
	}

	/**
	 * The text with span laid over the last occurrence of tag.
	 */
	public static CharSequence applySpan(String text, String tag, ClickableSpan span) {
		SpannableString spannable = new SpannableString(text);
		int start = text.lastIndexOf(tag);
		if (start >= 0) {
			spannable.setSpan(span, start, start + tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	/**
	 * The points of a Score text.
	 */
	public static int parseWholePart(String score) {
		return parseScoreValue(score, 0);
	}

	/**
	 * The gold medal count of a Score text.
	 */
	public static int parseFirstValue(String score) {
		return parseScoreValue(score, 1);
	}

	/**
	 * The silver medal count of a Score text.
	 */
	public static int parseSecondValue(String score) {
		return parseScoreValue(score, 2);
	}

	/**
	 * The copper medal count of a Score text.
	 */
	public static int parseThirdValue(String score) {
		return parseScoreValue(score, 3);
	}

	/**
	 * 0 when the value is missing or not a number; a decimal value keeps its whole-number part.
	 */
	private static int parseScoreValue(String score, int index) {
		if (score == null) {
			return 0;
		}
		String[] values = score.split(",");
		if (index >= values.length) {
			return 0;
		}
		try {
			return (int) Double.parseDouble(values[index].trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
