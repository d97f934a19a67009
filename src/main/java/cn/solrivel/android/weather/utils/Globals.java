package cn.solrivel.android.weather.utils;

import java.util.Locale;

/**
 * Static fields live per process, so the non-final ones go back to their initial values when the
 * process restarts.
 */
public class Globals {
	/** The locale whose language picks a place's alternate name. */
	public static Locale local = Locale.getDefault();

	/** Shown where a value could not be read. */
	public static final String TEXT_OF_BLANK = "--";

	/** Wind direction codes as the weather server sends them; C is calm. */
	public static final String WIND_DIRECTION_N = "N";
	/**
	 * Sixteen compass points clockwise from north, 22.5 degrees apart (360 / 16), followed by
	 * calm.
	 */
	public static final String WIND_DIRECTION_NNE = "NNE";
	public static final String WIND_DIRECTION_NE = "NE";
	public static final String WIND_DIRECTION_ENE = "ENE";
	public static final String WIND_DIRECTION_E = "E";
	public static final String WIND_DIRECTION_ESE = "ESE";
	public static final String WIND_DIRECTION_SE = "SE";
	public static final String WIND_DIRECTION_SSE = "SSE";
	public static final String WIND_DIRECTION_S = "S";
	public static final String WIND_DIRECTION_SSW = "SSW";
	public static final String WIND_DIRECTION_SW = "SW";
	public static final String WIND_DIRECTION_WSW = "WSW";
	public static final String WIND_DIRECTION_W = "W";
	public static final String WIND_DIRECTION_WNW = "WNW";
	public static final String WIND_DIRECTION_NW = "NW";
	public static final String WIND_DIRECTION_NNW = "NNW";
	public static final String WIND_DIRECTION_C = "C";

	/** Version code of the installed app and of the one on the server. */
	public static int localVersion = 0;
	/**
	 * Stays 0 until assigned; it isn't final, so any class may overwrite it.
	 */
	public static int serverVersion = 0;
}
