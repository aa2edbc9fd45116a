package cn.lanvevia.org.widget.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Checks texts against a date pattern before they are parsed.
 */
public class JudgeDate {

	/**
	 * @return whether s is a date of the given SimpleDateFormat pattern, e.g. "yyyy-MM-dd"
	 */
	public static boolean isDate(String s, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
		// Strict parsing: without it a text such as "2023-02-30" would roll over into March and
		// count as a date.
		format.setLenient(false);
		try {
			format.parse(s);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}
}
