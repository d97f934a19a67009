/*
 * Names the temperature units the weather server sends and the symbol shown for each, pairing each
 * TEMPERATURE_UNIT_ value with the SYMBOL_FOR_ constant of the same suffix.
 */
package cn.solrivel.android.weather.model;

public class Forecast {
	/** Temperature units as the weather server names them in temperatureUnit. */
	public static final String TEMPERATURE_UNIT_CELSIUS = "celsius";
	public static final String TEMPERATURE_UNIT_FAHENHEIT = "fahrenheit";
	public static final String TEMPERATURE_UNIT_KELVIN = "kelvin";
	public static final String TEMPERATURE_UNIT_RANKINE = "rankine";
	public static final String TEMPERATURE_UNIT_REAUMUR = "reaumur";

	/**
	 * Symbols follow a shown reading: MainTest expects 3.0℃ in Celsius and 37.4℉ in Fahrenheit,
	 * since 3.0 × 9/5 + 32 = 37.4.
	 */
	public static final String SYMBOL_FOR_CELSIUS = "℃";
	public static final String SYMBOL_FOR_FAHENHEIT = "℉";
	public static final String SYMBOL_FOR_KELVIN = "K";
	public static final String SYMBOL_FOR_RANKINE = "°Ra";
	public static final String SYMBOL_FOR_REAUMUR = "°Ré";
}
