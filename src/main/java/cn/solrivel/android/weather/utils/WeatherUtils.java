/*
 * Static helpers for a weather app turn raw forecast and location data into display values. They
 * pull a localized place name or a time zone out of a JSON string, and they clamp indexes into
 * fixed tables of symbol names, temperature units and date patterns. They map temperature types to
 * unit symbols, convert between Celsius and Fahrenheit, and translate wind and weather codes into
 * Android string or drawable resource ids. The remaining helpers open the error screen with a
 * message and label a date as today, tomorrow or a weekday. The class keeps no mutable state, so
 * its methods can be called in any order.
 */
package cn.solrivel.android.weather.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.solrivel.android.weather.app.R;
import cn.solrivel.android.weather.model.Forecast;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members; the three private arrays below are read by the clamped getters and are not
 * written anywhere in this class.
 */
public class WeatherUtils {
	public static final String TAG = "WeatherUtils";
	/**
	 * Fifteen names at indexes 0 to 14, read only through getSymbol, which clamps out-of-range
	 * indexes to the ends.
	 */
	private static String[] symbolAry = new String[] {"SUN","LIGHTCLOUD","PARTLYCLOUD","CLOUD","LIGHTRAINSUN","LIGHTRAINTHUNDERSUN","SLEETSUN","SNOWSUN","LIGHTRAIN","RAIN","RAINTHUNDER","SLEET","SNOW","SNOWTHUNDER","FOG"};
	/**
	 * Index 0 is the Celsius unit and index 1 the Fahrenheit unit; getTempSymbol maps every index
	 * above 1 to Fahrenheit.
	 */
	private static String[] tempUnitAry = new String[] {Forecast.TEMPERATURE_UNIT_CELSIUS, Forecast.TEMPERATURE_UNIT_FAHENHEIT};
	/**
	 * Date patterns in SimpleDateFormat style; the last uses a 12-hour clock ("hh") with an AM/PM
	 * marker ("a").
	 */
	private static String[] dateFormatAry = new String[] {"yyyy-MM-dd HH:mm","yy-MM-dd HH:mm","MM-dd hh:mm a"};
	
	/**
	 * Resolves a display name in three steps: the entry for the current language inside
	 * "alternateName", then its "en" entry, then the top-level "name". Example: {"name":"X"} with
	 * no "alternateName" throws at the nested lookup, the catch runs, and the finally block still
	 * returns "X". Unparsable input leaves jsonObj null and returns null.
	 */
	public static String getAlternateNameByJsonObj(String jsonDataStr){
		String alternateName = null;
		JSONObject jsonObj = null;
		try{ 
			jsonObj = new JSONObject(jsonDataStr); 
			// The "alternateName" value must itself be a string holding JSON, which is parsed a
			// second time here.
			JSONObject alternateNameObj = new JSONObject((String)jsonObj.get("alternateName"));
			if(alternateNameObj.has(Globals.local.getLanguage())){
				alternateName = (String)alternateNameObj.get(Globals.local.getLanguage());
			}	
			// English is tried only when the language lookup gave nothing, or gave an empty
			// string.
			if(StringUtils.isEmpty(alternateName) && alternateNameObj.has("en")){
				alternateName = (String)alternateNameObj.get("en");
			}
		}catch(JSONException e){
			Log.e(TAG, e.getMessage());
			// Clears the result so that the finally block, which runs after this catch, falls back
			// to "name".
			alternateName = null;
		}finally{
			// fall back to the plain name when no localized alternate name exists
			if(StringUtils.isEmpty(alternateName) && jsonObj != null){
				// If "name" is also missing, this logs the error and returns whatever
				// alternateName already holds, null or empty.
				try{
					alternateName = (String)jsonObj.get("name");
				}catch(JSONException e){
					Log.e(TAG, "in finally exception=" + e.getMessage());
				}
			}
		}
		return alternateName;
	}
	
	/**
	 * Returns the "timezone" string, or null when the input does not parse or has no such key.
	 */
	public static String getTimeZoneByJsonObj(String jsonDataStr){
		String timezoneStr = null;
		JSONObject jsonObj = null;
		try{ 
			jsonObj = new JSONObject(jsonDataStr); 
			timezoneStr = (String)jsonObj.get("timezone");
		}catch(JSONException e){
			Log.e(TAG, e.getMessage());
		}
		return timezoneStr;
	}
	
	/**
	 * Out-of-range indexes are clamped: anything below 0 becomes 0 ("SUN") and anything past the
	 * end becomes the last entry ("FOG").
	 */
	public static String getSymbol(int i){
		if(i < 0){
			i = 0;
		}else if(i >= symbolAry.length){
			i = symbolAry.length -1;
		}
		return symbolAry[i];
	}
	
	/**
	 * Example: -2 becomes index 0 (Celsius), and 3 becomes index 1 (Fahrenheit).
	 */
	public static String getTempSymbol(int i){
		if(i < 0){
			i = 0;
		}else if(i >= tempUnitAry.length){
			i = tempUnitAry.length -1;
		}
		return tempUnitAry[i];
	}
	
	/**
	 * Example: -1 gives "yyyy-MM-dd HH:mm", and 7 is clamped to index 2, "MM-dd hh:mm a".
	 */
	public static String getDateFormat(int i){
		if(i < 0){
			i = 0;
		}else if(i >= dateFormatAry.length){
			i = dateFormatAry.length -1;
		}
		return dateFormatAry[i];
	}
	
	/**
	 * Each comparison calls equals on the constant, so a null or unknown type just falls through
	 * to the Celsius symbol.
	 */
	public static String getUnitByTemperatureType(String temperature_type){
		String unit;
		if(Forecast.TEMPERATURE_UNIT_FAHENHEIT.equals(temperature_type)){
			unit = Forecast.SYMBOL_FOR_FAHENHEIT;
		}else if(Forecast.TEMPERATURE_UNIT_KELVIN.equals(temperature_type)){
			unit = Forecast.SYMBOL_FOR_KELVIN;
		}else if(Forecast.TEMPERATURE_UNIT_RANKINE.equals(temperature_type)){
			unit = Forecast.SYMBOL_FOR_RANKINE;
		}else if(Forecast.TEMPERATURE_UNIT_REAUMUR.equals(temperature_type)){
			unit = Forecast.SYMBOL_FOR_REAUMUR;
		}else{
			unit = Forecast.SYMBOL_FOR_CELSIUS;
		}
		return unit;
	}

	/**
	 * Only Celsius to Fahrenheit and Fahrenheit to Celsius are converted; any other pair, same
	 * units included, returns the input rounded to one decimal. Example: 21.5 C gives
	 * 21.5*9=193.5, /5=38.7, +32=70.7. Example: 100 F gives (100-32)*5/9=37.77…, which rounds to
	 * 37.8.
	 */
	public static float temperatureConversion(float temperature, String orgTempUnit, String desTempUnit){
		Float f = temperature;
		if(Forecast.TEMPERATURE_UNIT_CELSIUS.equals(orgTempUnit) && Forecast.TEMPERATURE_UNIT_FAHENHEIT.equals(desTempUnit)){
			//℉ = ℃*9/5+32
			f = (temperature*9)/5 + 32;
		}else if(Forecast.TEMPERATURE_UNIT_FAHENHEIT.equals(orgTempUnit) && Forecast.TEMPERATURE_UNIT_CELSIUS.equals(desTempUnit)){
			//℃=（℉-32）×5/9
			f = (temperature - 32)*5/9;
		}
		// The BigDecimal is built from the float's exact binary value, so a decimal that only
		// looks like a .x5 tie may round down rather than up.
		BigDecimal b = new BigDecimal(f);
		f = b.setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();
		return f;
	}
	
	/**
	 * Matches the code, ignoring case, against sixteen compass points and the "C" constant, and
	 * returns a string resource id. An empty code, or one matching none of them, yields the
	 * wind_direction_code_c id.
	 */
	public static int getWindDirectionDescByCode(String windDirectionCode){
		int retCode = R.string.wind_direction_code_c;
		if(StringUtils.isNotEmpty(windDirectionCode)){
			if(Globals.WIND_DIRECTION_N.equalsIgnoreCase(windDirectionCode)){
				retCode = R.string.wind_direction_code_n;
			}else if(Globals.WIND_DIRECTION_NNE.equalsIgnoreCase(windDirectionCode)){
				retCode = R.string.wind_direction_code_nne;
			}else if(Globals.WIND_DIRECTION_NE.equalsIgnoreCase(windDirectionCode)){
				retCode = R.string.wind_direction_code_ne;
			}else if(Globals.WIND_DIRECTION_ENE.equalsIgnoreCase(windDirectionCode)){
				retCode = R.string.wind_direction_code_ene;
			}else if(Globals.WIND_DIRECTION_E.equalsIgnoreCase(windDirectionCode)){
				retCode = R.string.wind_direction_code_e;
			}else if(Globals.WIND_DIRECTION_ESE.equalsIgnoreCase(windDirectionCode)){
				retCode = R.string.wind_direction_code_ese;
			}else if(Globals.WIND_DIRECTION_SE.equalsIgnoreCase(windDirectionCode)){
				retCode = R.string.wind_direction_code_se;
			}else if(Globals.WIND_DIRECTION_SSE.equalsIgnoreCase(windDirectionCode)){
				retCode = R.string.wind_direction_code_sse;
			}else if(Globals.WIND_DIRECTION_S.equalsIgnoreCase(windDirectionCode)){
				retCode = R.string.wind_direction_code_s;
			}else if(Globals.WIND_DIRECTION_SSW.equalsIgnoreCase(windDirectionCode)){
				retCode = R.string.wind_direction_code_ssw;
			}else if(Globals.WIND_DIRECTION_SW.equalsIgnoreCase(windDirectionCode)){
				retCode = R.string.wind_direction_code_sw;
			}else if(Globals.WIND_DIRECTION_WSW.equalsIgnoreCase(windDirectionCode)){
				retCode = R.string.wind_direction_code_wsw;
			}else if(Globals.WIND_DIRECTION_W.equalsIgnoreCase(windDirectionCode)){
				retCode = R.string.wind_direction_code_w;
			}else if(Globals.WIND_DIRECTION_WNW.equalsIgnoreCase(windDirectionCode)){
				retCode = R.string.wind_direction_code_wnw;
			}else if(Globals.WIND_DIRECTION_NW.equalsIgnoreCase(windDirectionCode)){
				retCode = R.string.wind_direction_code_nw;
			}else if(Globals.WIND_DIRECTION_NNW.equalsIgnoreCase(windDirectionCode)){
				retCode = R.string.wind_direction_code_nnw;
			}else if(Globals.WIND_DIRECTION_C.equalsIgnoreCase(windDirectionCode)){
				retCode = R.string.wind_direction_code_c;
			}else{
				retCode = R.string.wind_direction_code_c;
			}
		}
		return retCode;
	}
	
	/**
	 * Returns a string resource id. A positive numeric symbol selects the 1–15 table. Otherwise
	 * sCode selects the 113–395 table. Any unmatched value returns -1, which callers must check
	 * for before using it as a resource id. Example: symbol "abc" and sCode "113" give
	 * symbol_code_113. A symbol of "16" gives -1 without consulting sCode.
	 */
	public static int getWeatherBySymbol(String symbol, String sCode){
		Log.i(TAG, "symbol="+symbol+" sCode="+sCode);
		int iSymbol = -1;
		try{
			iSymbol = Integer.parseInt(symbol);
		}catch(Exception e){ }
		int retCode = -1;
		
		// A symbol of 0 or below counts as absent, so sCode decides.
		if(iSymbol >0){
			switch(iSymbol){
				case 1:
					retCode = R.string.symbol_yr_code_1;
					break;
				case 2:
					retCode = R.string.symbol_yr_code_2;
					break;
				case 3:
					retCode = R.string.symbol_yr_code_3;
					break;
				case 4:
					retCode = R.string.symbol_yr_code_4;
					break;
				case 5:
					retCode = R.string.symbol_yr_code_5;
					break;
				case 6:
					retCode = R.string.symbol_yr_code_6;
					break;
				case 7:
					retCode = R.string.symbol_yr_code_7;
					break;
				case 8:
					retCode = R.string.symbol_yr_code_8;
					break;
				case 9:
					retCode = R.string.symbol_yr_code_9;
					break;
				case 10:
					retCode = R.string.symbol_yr_code_10;
					break;
				case 11:
					retCode = R.string.symbol_yr_code_11;
					break;
				case 12:
					retCode = R.string.symbol_yr_code_12;
					break;
				case 13:
					retCode = R.string.symbol_yr_code_13;
					break;
				case 14:
					retCode = R.string.symbol_yr_code_14;
					break;
				case 15:
					retCode = R.string.symbol_yr_code_15;
					break;
			}
		}else{
			int iSCode = -1;
			try{
				iSCode = Integer.parseInt(sCode);
			}catch(Exception e){ }
			// A parse failure leaves -1, which matches no case, so the method returns -1.
			switch(iSCode){
				case 113:
					retCode = R.string.symbol_code_113;
					break;
				case 116:
					retCode = R.string.symbol_code_116;
					break;
				case 119:
					retCode = R.string.symbol_code_119;
					break;
				case 122:
					retCode = R.string.symbol_code_122;
					break;
				case 143:
					retCode = R.string.symbol_code_143;
					break;
				case 176:
					retCode = R.string.symbol_code_176;
					break;
				case 179:
					retCode = R.string.symbol_code_179;
					break;
				case 182:
					retCode = R.string.symbol_code_182;
					break;
				case 185:
					retCode = R.string.symbol_code_185;
					break;
				case 200:
					retCode = R.string.symbol_code_200;
					break;
				case 227:
					retCode = R.string.symbol_code_227;
					break;
				case 230:
					retCode = R.string.symbol_code_230;
					break;
				case 248:
					retCode = R.string.symbol_code_248;
					break;
				case 260:
					retCode = R.string.symbol_code_260;
					break;
				case 263:
					retCode = R.string.symbol_code_263;
					break;
				case 266:
					retCode = R.string.symbol_code_266;
					break;
				case 281:
					retCode = R.string.symbol_code_281;
					break;
				case 284:
					retCode = R.string.symbol_code_284;
					break;
				case 293:
					retCode = R.string.symbol_code_293;
					break;
				case 296:
					retCode = R.string.symbol_code_296;
					break;
				case 299:
					retCode = R.string.symbol_code_299;
					break;
				case 302:
					retCode = R.string.symbol_code_302;
					break;
				case 305:
					retCode = R.string.symbol_code_305;
					break;
				case 308:
					retCode = R.string.symbol_code_308;
					break;
				case 311:
					retCode = R.string.symbol_code_311;
					break;
				case 314:
					retCode = R.string.symbol_code_314;
					break;
				case 317:
					retCode = R.string.symbol_code_317;
					break;
				case 320:
					retCode = R.string.symbol_code_320;
					break;
				case 323:
					retCode = R.string.symbol_code_323;
					break;
				case 326:
					retCode = R.string.symbol_code_326;
					break;
				case 329:
					retCode = R.string.symbol_code_329;
					break;
				case 332:
					retCode = R.string.symbol_code_332;
					break;
				case 335:
					retCode = R.string.symbol_code_335;
					break;
				case 338:
					retCode = R.string.symbol_code_338;
					break;
				case 350:
					retCode = R.string.symbol_code_350;
					break;
				case 353:
					retCode = R.string.symbol_code_353;
					break;
				case 356:
					retCode = R.string.symbol_code_356;
					break;
				case 359:
					retCode = R.string.symbol_code_359;
					break;
				case 362:
					retCode = R.string.symbol_code_362;
					break;
				case 365:
					retCode = R.string.symbol_code_365;
					break;
				case 368:
					retCode = R.string.symbol_code_368;
					break;
				case 371:
					retCode = R.string.symbol_code_371;
					break;
				case 374:
					retCode = R.string.symbol_code_374;
					break;
				case 377:
					retCode = R.string.symbol_code_377;
					break;
				case 386:
					retCode = R.string.symbol_code_386;
					break;
				case 389:
					retCode = R.string.symbol_code_389;
					break;
				case 392:
					retCode = R.string.symbol_code_392;
					break;
				case 395:
					retCode = R.string.symbol_code_395;
					break;
			}
		}
		
		return retCode;
	}
	
	/**
	 * Same dispatch as getWeatherBySymbol, but returns drawable ids. Symbols 1–15 map to the
	 * drawable with the same number. Codes 392 and 395 map to symbol_16, which the symbol branch
	 * never returns. Unmatched input gives -1.
	 */
	public static int getWeatherIcoByMMSymbol(String symbol, String sCode){
		Log.i(TAG, "getWeatherIcoByMMSymbol symbol="+symbol+" sCode="+sCode);
		int iSymbol = -1;
		try{
			iSymbol = Integer.parseInt(symbol);
		}catch(Exception e){ }
		int retCode = -1;
		
		if(iSymbol >0){
			switch(iSymbol){
				case 1:
					retCode = R.drawable.symbol_01;
					break;
				case 2:
					retCode = R.drawable.symbol_02;
					break;
				case 3:
					retCode = R.drawable.symbol_03;
					break;
				case 4:
					retCode = R.drawable.symbol_04;
					break;
				case 5:
					retCode = R.drawable.symbol_05;
					break;
				case 6:
					retCode = R.drawable.symbol_06;
					break;
				case 7:
					retCode = R.drawable.symbol_07;
					break;
				case 8:
					retCode = R.drawable.symbol_08;
					break;
				case 9:
					retCode = R.drawable.symbol_09;
					break;
				case 10:
					retCode = R.drawable.symbol_10;
					break;
				case 11:
					retCode = R.drawable.symbol_11;
					break;
				case 12:
					retCode = R.drawable.symbol_12;
					break;
				case 13:
					retCode = R.drawable.symbol_13;
					break;
				case 14:
					retCode = R.drawable.symbol_14;
					break;
				case 15:
					retCode = R.drawable.symbol_15;
					break;
			}
		}else{
			int iSCode = -1;
			try{
				iSCode = Integer.parseInt(sCode);
			}catch(Exception e){ }
			// Many sCodes share one drawable, for example 263, 266, 281, 284, 293 and 296 all map
			// to symbol_06, so this mapping cannot be reversed.
			switch(iSCode){
				case 113:
					retCode = R.drawable.symbol_10;
					break;
				case 116:
					retCode = R.drawable.symbol_13;
					break;
				case 119:
					retCode = R.drawable.symbol_15;
					break;
				case 122:
					retCode = R.drawable.symbol_14;
					break;
				case 143:
					retCode = R.drawable.symbol_08;
					break;
				case 176:
					retCode = R.drawable.symbol_09;
					break;
				case 179:
					retCode = R.drawable.symbol_04;
					break;
				case 182:
					retCode = R.drawable.symbol_02;
					break;
				case 185:
					retCode = R.drawable.symbol_06;
					break;
				case 200:
					retCode = R.drawable.symbol_01;
					break;
				case 227:
					retCode = R.drawable.symbol_11;
					break;
				case 230:
					retCode = R.drawable.symbol_11;
					break;
				case 248:
					retCode = R.drawable.symbol_08;
					break;
				case 260:
					retCode = R.drawable.symbol_08;
					break;
				case 263:
					retCode = R.drawable.symbol_06;
					break;
				case 266:
					retCode = R.drawable.symbol_06;
					break;
				case 281:
					retCode = R.drawable.symbol_06;
					break;
				case 284:
					retCode = R.drawable.symbol_06;
					break;
				case 293:
					retCode = R.drawable.symbol_06;
					break;
				case 296:
					retCode = R.drawable.symbol_06;
					break;
				case 299:
					retCode = R.drawable.symbol_05;
					break;
				case 302:
					retCode = R.drawable.symbol_05;
					break;
				case 305:
					retCode = R.drawable.symbol_03;
					break;
				case 308:
					retCode = R.drawable.symbol_03;
					break;
				case 311:
					retCode = R.drawable.symbol_06;
					break;
				case 314:
					retCode = R.drawable.symbol_05;
					break;
				case 317:
					retCode = R.drawable.symbol_02;
					break;
				case 320:
					retCode = R.drawable.symbol_02;
					break;
				case 323:
					retCode = R.drawable.symbol_04;
					break;
				case 326:
					retCode = R.drawable.symbol_04;
					break;
				case 329:
					retCode = R.drawable.symbol_04;
					break;
				case 332:
					retCode = R.drawable.symbol_04;
					break;
				case 335:
					retCode = R.drawable.symbol_07;
					break;
				case 338:
					retCode = R.drawable.symbol_07;
					break;
				case 350:
					retCode = R.drawable.symbol_12;
					break;
				case 353:
					retCode = R.drawable.symbol_03;
					break;
				case 356:
					retCode = R.drawable.symbol_03;
					break;
				case 359:
					retCode = R.drawable.symbol_03;
					break;
				case 362:
					retCode = R.drawable.symbol_02;
					break;
				case 365:
					retCode = R.drawable.symbol_02;
					break;
				case 368:
					retCode = R.drawable.symbol_04;
					break;
				case 371:
					retCode = R.drawable.symbol_07;
					break;
				case 374:
					retCode = R.drawable.symbol_12;
					break;
				case 377:
					retCode = R.drawable.symbol_12;
					break;
				case 386:
					retCode = R.drawable.symbol_01;
					break;
				case 389:
					retCode = R.drawable.symbol_01;
					break;
				case 392:
					retCode = R.drawable.symbol_16;
					break;
				case 395:
					retCode = R.drawable.symbol_16;
					break;
			}
		}
		// Logs -1 as well when nothing matched.
		Log.i(TAG, "retCode="+retCode);
		return retCode;
	}
	
	/**
	 * Opens the Error activity with the message in the "text" extra. FLAG_ACTIVITY_CLEAR_TOP makes
	 * Android finish any activities stacked above an existing Error instance instead of adding a
	 * second one. With a null context nothing happens.
	 */
	public static void sendError(Context context, String errorMsgStr){
		if(context != null){
			Intent intent = new Intent(context, cn.solrivel.android.weather.app.Error.class);
			Bundle extras = new Bundle();
			extras.putString("text", errorMsgStr);
			intent.putExtras(extras);
			// setFlags replaces the intent's flags instead of adding to them, so CLEAR_TOP is the
			// only flag set.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	}
	
	public static void sendError(Context context, int strID){
		if(context != null){
			// The null check above keeps getResources from being called on a null context; the
			// resolved text then goes through the String overload.
			sendError(context, context.getResources().getString(strID));
		}
	}
	
	/**
	 * Returns a string resource id: "today" for a day difference of 0, "tomorrow" for 1, and for
	 * any other difference the abbreviated weekday of the parsed date. An empty timestamp returns
	 * -1. Only the "yyyy-MM-dd" part of the format is used for parsing.
	 */
	public static int getDateStrByStr(String timeStamp){
		int ret = -1;
		if(StringUtils.isEmpty(timeStamp)){
			ret = -1;
		}else{
			// The calendar is used only in the weekday branch, and it works in the device's
			// default time zone.
			Calendar calendar = Calendar.getInstance();
			Date date = DateUtil.string2Date(timeStamp, "yyyy-MM-dd");
			int diff = DateUtil.diffDaysByToDay(date);
			int weekDays[] = {R.string.tv_abbr_sunday, R.string.tv_abbr_monday,
					R.string.tv_abbr_tuesday, R.string.tv_abbr_wednesday, R.string.tv_abbr_thursday,
					R.string.tv_abbr_friday, R.string.tv_abbr_saturday };
			switch(diff){
				case 0:
					ret = R.string.tv_abbr_today;
					break;
				case 1:
					ret = R.string.tv_abbr_tomorrow;
					break;
				default:
					calendar.setTime(date);
					// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1
					// indexes weekDays, which starts at Sunday. Example: a Wednesday gives 4-1=3,
					// which is tv_abbr_wednesday.
					int dw = calendar.get(Calendar.DAY_OF_WEEK)-1;
					ret = weekDays[dw];
			}
		}
		
		return ret;
	}
}
