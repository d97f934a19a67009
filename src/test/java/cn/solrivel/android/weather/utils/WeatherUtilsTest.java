package cn.solrivel.android.weather.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.solrivel.android.weather.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules behind the weather screen and the widget. */
@RunWith(RobolectricTestRunner.class)
public class WeatherUtilsTest {

	@Test
	public void convertsBetweenCelsiusAndFahrenheitRoundedHalfUpToOneDecimal() {
		assertEquals(68.0f, WeatherUtils.temperatureConversion(20f, "celsius", "fahrenheit"), 0f);
		assertEquals(37.8f, WeatherUtils.temperatureConversion(100f, "fahrenheit", "celsius"), 0f);
		assertEquals(-17.8f, WeatherUtils.temperatureConversion(0f, "fahrenheit", "celsius"), 0f);
		// The same unit, or a pair it can't convert, passes through, rounded.
		assertEquals(0.3f, WeatherUtils.temperatureConversion(0.25f, "celsius", "celsius"), 0f);
		assertEquals(5f, WeatherUtils.temperatureConversion(5f, "kelvin", "celsius"), 0f);
	}

	@Test
	public void unitSymbolsAndChoicesFallBackToTheirEnds() {
		assertEquals("℉", WeatherUtils.getUnitByTemperatureType("fahrenheit"));
		assertEquals("K", WeatherUtils.getUnitByTemperatureType("kelvin"));
		assertEquals("℃", WeatherUtils.getUnitByTemperatureType(null));
		assertEquals("celsius", WeatherUtils.getTempSymbol(-1));
		assertEquals("fahrenheit", WeatherUtils.getTempSymbol(7));
		assertEquals("MM-dd hh:mm a", WeatherUtils.getDateFormat(3));
		assertEquals("SUN", WeatherUtils.getSymbol(0));
		assertEquals("FOG", WeatherUtils.getSymbol(15));
	}

	@Test
	public void aPositiveSymbolWinsOverTheWeatherCode() {
		assertEquals(R.string.symbol_yr_code_15, WeatherUtils.getWeatherBySymbol("15", "113"));
		assertEquals(R.string.symbol_code_113, WeatherUtils.getWeatherBySymbol("0", "113"));
		assertEquals(-1, WeatherUtils.getWeatherBySymbol("16", "113"));
		assertEquals(-1, WeatherUtils.getWeatherBySymbol(null, "x"));
		assertEquals(R.drawable.symbol_06, WeatherUtils.getWeatherIcoByMMSymbol("", "311"));
		assertEquals(R.drawable.symbol_02, WeatherUtils.getWeatherIcoByMMSymbol("2", "395"));
	}

	@Test
	public void windCodesMatchWithoutCaseAndUnknownIsCalm() {
		assertEquals(R.string.wind_direction_code_nw, WeatherUtils.getWindDirectionDescByCode("nw"));
		assertEquals(R.string.wind_direction_code_ssw, WeatherUtils.getWindDirectionDescByCode("SSW"));
		assertEquals(R.string.wind_direction_code_c, WeatherUtils.getWindDirectionDescByCode("XYZ"));
		assertEquals(R.string.wind_direction_code_c, WeatherUtils.getWindDirectionDescByCode(null));
	}

	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	@Test
	public void datesAreTodayTomorrowOrTheirWeekday() {
		int[] weekDays = { R.string.tv_abbr_sunday, R.string.tv_abbr_monday, R.string.tv_abbr_tuesday,
				R.string.tv_abbr_wednesday, R.string.tv_abbr_thursday, R.string.tv_abbr_friday, R.string.tv_abbr_saturday };
		assertEquals(R.string.tv_abbr_today, WeatherUtils.getDateStrByStr(day(0) + " 23:00:00"));
		assertEquals(R.string.tv_abbr_tomorrow, WeatherUtils.getDateStrByStr(day(1)));
		for (int offset : new int[] { -1, 2, 6 }) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, offset);
			assertEquals(weekDays[c.get(Calendar.DAY_OF_WEEK) - 1], WeatherUtils.getDateStrByStr(day(offset)));
		}
		assertEquals(-1, WeatherUtils.getDateStrByStr(""));
	}

	@Test
	public void theTimeZoneOfAChosenPlace() {
		assertEquals("{\"timeZoneId\":\"Asia/Tokyo\"}",
				WeatherUtils.getTimeZoneByJsonObj("{\"name\":\"Tokyo\",\"timezone\":\"{\\\"timeZoneId\\\":\\\"Asia/Tokyo\\\"}\"}"));
		assertNull(WeatherUtils.getTimeZoneByJsonObj("{\"name\":\"Tokyo\"}"));
		assertNull(WeatherUtils.getTimeZoneByJsonObj(""));
	}
}
