/*
 * Shows current weather, a day-by-day forecast strip and a large weather picture for the place the
 * user saved. On start it compares the place coordinates held as JSON with the coordinates saved
 * after the last fetch, and checks how old the last download is. If the place is the same and the
 * data is recent, it draws the JSON cached in SharedPreferences. Otherwise a worker thread fetches
 * fresh data and posts to a Handler, which draws on the UI thread. The menu's refresh takes the
 * same path through a second thread and Handler pair. The worker threads and the Handlers share
 * the info-map fields, and ForecastAdapter reads dataForecast whenever the gallery draws.
 */
package cn.solrivel.android.weather.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrivel.android.weather.app.widget.ScreenOnService;
import cn.solrivel.android.weather.utils.Base64;
import cn.solrivel.android.weather.utils.DateUtil;
import cn.solrivel.android.weather.utils.Globals;
import cn.solrivel.android.weather.utils.StringUtils;
import cn.solrivel.android.weather.utils.Tools;
import cn.solrivel.android.weather.utils.WeatherUtils;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OnItemSelectedListener methods near the end are empty, so selecting a gallery item has no
 * effect beyond the gallery's own scrolling.
 */
public class Main extends Activity implements AdapterView.OnItemSelectedListener {
	public static final String TAG = "Main";
	private ProgressDialog progressDialog = null;
	private TextView tvTemperature;
	private TextView tvWeather;
	private TextView tvWindSpeed;
	private TextView tvWindDirectionCode;
	private TextView tvPrecipitation;
	private TextView tvHumidity;
	private TextView tvPressure;
	private TextView tvVisibility;
	private TextView tvHigh;
	private TextView tvLow;
	private TextView tvObserved;
	private TextView tvPlace;
	private ImageView ivBig;
	private ImageView ivSmall;
	private Gallery gallery;
	/**
	 * One map per gallery item, first entry first. loadForecast2/3 replace it on a worker thread,
	 * and showDataToMain and onConfigurationChanged replace it from the cache; ForecastAdapter
	 * reads it at draw time.
	 */
	private List<HashMap<String, Object>> dataForecast = null;
	private String locationTimeZone;
	/**
	 * todayInfoHM and forecastInfoHM carry results from ProgressThreadMain to mHandler: set on the
	 * worker thread, then read and cleared to null in handleMessage.
	 */
	private HashMap<String, Object> todayInfoHM = null;
	private HashMap<String, Object> forecastInfoHM = null;
	/**
	 * The same hand-off as above, for ProgressThreadMain2 and mHandler2.
	 */
	private HashMap<String, Object> todayInfoHM2 = null;
	private HashMap<String, Object> forecastInfoHM2 = null;
	/**
	 * Set by loadDef() when it restored hi/low values saved earlier for today's date;
	 * assignForecast then widens those values instead of replacing them.
	 */
	private boolean loadDef = false;
	/**
	 * onStart does its loading only while this is true. It becomes false after the first pass and
	 * true again when onActivityResult sees the place or the symbol setting change.
	 */
	private boolean needLoad = true;
	private String symbolName;
	private String title;
	private String content;
	/**
	 * Set in onActivityResult when the settings changed something that needs a reload; it gates
	 * the widget flag write there.
	 */
	private boolean updateFlag = false;
	/**
	 * Set by updateInfoBy2H() when the last download is older than the update_hours resource,
	 * which forces a fetch in onStart.
	 */
	private boolean isUpdateByHour = false;
	/**
	 * prefs holds the place, its coordinates and the cached weather JSON; prefs1 holds widget
	 * flags; prefs2 holds the last refresh time, the download time, the picture format and the
	 * one-shot toast flags.
	 */
	SharedPreferences prefs;
	SharedPreferences prefs1;
	SharedPreferences prefs2;
	SharedPreferences.Editor editor;
	SharedPreferences.Editor editor1;
	SharedPreferences.Editor editor2;
	private String locationTempSymbol;
	private String clientTimeZone = null;
	private String dataStr = null;
	/**
	 * oldLat/oldLng come from the place JSON and lat/lng from the coordinates saved by loadDef.
	 * onStart rounds all four to two decimals before comparing them, so their starting values are
	 * replaced before any use.
	 */
	private double oldLat = 0;
	private double oldLng = 0;
	private double lat = 0.1;
	private double lng = 0.1;
	/**
	 * todayTemp is the current reading from assignToday; todayHi/todayLow are the day's running
	 * extremes, shared by loadDef, assignForecast and the adapter's today row.
	 */
	private float todayTemp;
	private float todayHi;
	private float todayLow;

	Context context;
	int index = 0;
	/**
	 * Picture format index read from prefs2 in assignToday; DownloadImageTask uses it to pick the
	 * folder in the picture URL.
	 */
	int picId = 0;
	/**
	 * Server host names decoded from server_address_list.txt. They stay null if onCreate could not
	 * read the file, and serverAddressConfig then tries to read it again.
	 */
	private String[] strUrls = null;

	/**
	 * Opens the three preference files and loads the progress dialog texts, which every later
	 * fetch needs. It sets the background (and, in portrait, the ad banner) before binding views
	 * and loading the server list. It then starts ScreenOnService.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "in onCreate()");
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.main);

		prefs = getSharedPreferences("cn.solrivel.mmWeather", MODE_PRIVATE);
		editor = prefs.edit();

		prefs1 = getSharedPreferences("widget_info", MODE_PRIVATE);
		editor1 = prefs1.edit();

		prefs2 = getSharedPreferences("dl_server_ad_con", MODE_PRIVATE);
		editor2 = prefs2.edit();

		title = getResources().getString(R.string.progress_title);
		content = getResources().getString(R.string.progress_content);

		// get the screen direction
		int cfg = getResources().getConfiguration().orientation;
		// if is portrait run 'add_advertising' method
		if (cfg == Configuration.ORIENTATION_PORTRAIT) {
			autoBackground();
			add_advertising();
		} else {
			// otherwise only set the background
			Log.i(TAG, "nothing do it..........");
			autoBackground();
		}
		init_click();
		try {
			// A missing file is not fatal here: Tools copies the default server list into app
			// storage, so the lazy retry in serverAddressConfig can read it.
			strUrls = getURl();
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.toString());
			// load server address to the project
			Tools.saveServerAddress2Project(context);
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
		// The toast appears on every onCreate, including recreations of the activity.
		Tools.showToast(context, R.drawable.toast_error,R.string.alert_look_image);
		// start the ScreenOnService
		Intent serviceIntent = new Intent(context, ScreenOnService.class);
		serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startService(serviceIntent);
	}

	/**
	 * Appends a banner ad view to mainLayout and requests an ad. It is only called in portrait, so
	 * landscape layouts never get one.
	 */
	private void add_advertising() {
		// Create an Google Advertising object
		AdView adView = new AdView(this, AdSize.BANNER,
				"YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}

	/**
	 * Must run after each setContentView, because findViewById reads the layout that is currently
	 * set. Tapping the big picture opens ShowBigImage.
	 */
	private void init_click() {
		// Initialization all the controls(Such as TextView,ImageView,.ect)
		init();
		// Define ImageView click event
		View.OnClickListener ocl = new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Main.this, ShowBigImage.class);
				startActivity(intent);
			}
		};

		ivBig.setOnClickListener(ocl);
	}

	/**
	 * Caches every view the draw methods write to, and records the device time zone ID that all
	 * request URLs and date calculations use. So this must run before any load or assign call.
	 */
	private void init() {
		tvPlace = (TextView) findViewById(R.id.tvPlace);
		tvWeather = (TextView) findViewById(R.id.tvWeather);
		tvTemperature = (TextView) findViewById(R.id.tvTemperature);
		tvHigh = (TextView) findViewById(R.id.tvHigh);
		tvLow = (TextView) findViewById(R.id.tvLow);
		tvWindSpeed = (TextView) findViewById(R.id.tvWindSpeed);
		tvWindDirectionCode = (TextView) findViewById(R.id.tvWindDirectionCode);
		tvPrecipitation = (TextView) findViewById(R.id.tvPrecipitation);
		tvHumidity = (TextView) findViewById(R.id.tvHumidity);
		tvPressure = (TextView) findViewById(R.id.tvPressure);
		tvVisibility = (TextView) findViewById(R.id.tvVisibility);
		tvObserved = (TextView) findViewById(R.id.tvObserved);
		ivBig = (ImageView) findViewById(R.id.ivBig);
		ivSmall = (ImageView) findViewById(R.id.ivSmall);
		gallery = (Gallery) findViewById(R.id.gallery);
		clientTimeZone = TimeZone.getDefault().getID();
	}

	/**
	 * Because this is called, the activity handles rotation itself. Re-inflating main discards the
	 * old views, so the views are rebound and redrawn. If no progress dialog is open, no fetch is
	 * running, and the panel is rebuilt from the cached JSON. If a fetch is in flight, its Handler
	 * will draw into the newly bound views when it finishes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e(TAG, "---------------onConfigurationChanged()-----------------------");
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.w(TAG, " land do nothing is ok");
			setContentView(R.layout.main);
			autoBackground();
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.w(TAG, " port do nothing is ok");
			setContentView(R.layout.main);
			autoBackground();
			add_advertising();
		}
		init_click();
		prefs = getSharedPreferences("cn.solrivel.mmWeather", MODE_PRIVATE);
		if (progressDialog == null) {
			String todayInfo = prefs.getString("TOADY_WEATHER_INFO", "");
			String forcasteInfo = prefs.getString("FORECAST_WEATHER_INFO", "");
			String forcasteInfoMap = prefs.getString("FORECAST_WEATHER_INFO_MAP", "");
			try {
				HashMap<String, Object> hmTodayInfo = Tools.parseJSONData2HashMap(todayInfo);
				HashMap<String, Object> hmForecastInfo = Tools.parseJSONData2HashMap(forcasteInfo);
				dataForecast = Tools.parseJSONData2List(forcasteInfoMap);
				// All three cached values must parse; otherwise the panel stays empty and any
				// exception is only logged.
				if (hmTodayInfo != null && hmForecastInfo != null && dataForecast != null) {
					// loadDef runs first so that todayHi/todayLow and locationTempSymbol are ready
					// before assignToday and assignForecast read them.
					loadDef();
					assignToday(hmTodayInfo);
					assignForecast(hmForecastInfo);
					gallery.setAdapter(new ForecastAdapter(this));
					gallery.setSelection(0, false);
					gallery.setOnItemSelectedListener(this);
				}
			} catch (Exception e1) {
				Log.e(TAG, e1.toString());
			}
		}

		String place = prefs.getString("MM_WEATHER_LOCATION_PLACE", "");
		// Keeps a place name that loadDef already set and only fills the label when it is still
		// empty.
		if (StringUtils.isEmpty(tvPlace.getText().toString())) {
			tvPlace.setText(place);
		}
	}

	/**
	 * Measures the screen and lets Tools pick a background for the root RelativeLayout. It has to
	 * run after setContentView, because findViewById reads the current layout.
	 */
	private void autoBackground() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.main);
		Tools.setBackGroundImage(context, dm, rl);
	}

	/**
	 * Does three things in order. It shows the place and copies its lat/lng from dataStr into
	 * placeLat/placeLng and the preferences, which the request builders need. It reloads the
	 * temperature unit. It restores today's hi/low: first from the entry saved for today,
	 * otherwise from the entry the adapter saved as tomorrow, once that date has become today.
	 * Callers run it before starting a fetch thread.
	 */
	private void loadDef() {
		Log.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~ loadDef~~~~~~~~~~~~~");

		String place = prefs.getString("MM_WEATHER_LOCATION_PLACE", "");
		locationTimeZone = prefs.getString("MM_WEATHER_LOCATION_TIME_ZONE", "");

		// dataStr is filled by onStart. If it or the place is empty, only a toast is shown and
		// placeLat/placeLng keep their previous values, which start at 0.
		if (!StringUtils.isEmpty(place) && !StringUtils.isEmpty(dataStr)) {
			tvPlace.setText(place);
			try {
				JSONObject data = new JSONObject(dataStr);
				placeLat = (float) data.getDouble("lat");
				placeLng = (float) data.getDouble("lng");

				// These saved floats are what the next onStart compares with the rounded
				// coordinates from dataStr to decide whether the place changed.
				editor.putFloat("PLACE_LATITUDE", placeLat);
				editor.putFloat("PLACE_LONGITUDE", placeLng);
				editor.commit();

			} catch (JSONException e) {

				e.printStackTrace();
			}

		} else {
			Tools.showToast(context, R.drawable.toast_error,R.string.alert_null_place);
		}

		String locationTodayData = prefs.getString("MM_WEATHER_LOCATION_TODAY_FORECAST", "");
		// Today's date as yyyy-MM-dd in the device time zone, matched against the "date" field of
		// the saved entries.
		String todayStr = Tools.getTodayTime("yyyy-MM-dd",TimeZone.getTimeZone(clientTimeZone));
		
		locationTempSymbol = WeatherUtils.getTempSymbol(prefs.getInt("MM_WEATHER_LOCATION_TMEP_SYMBOL", 0));

		HashMap<String, Object> hashData = null;
		String mapDate = null;
		if (StringUtils.isNotEmpty(locationTodayData)) {
			try {
				hashData = Tools.parseJSONData2HashMap(locationTodayData);
				mapDate = (String) hashData.get("date");
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}
	

		// A match means the values saved earlier today still apply; loadDef = true makes
		// assignForecast merge new values into them.
		if (hashData != null && todayStr.equals(mapDate)) {
			todayHi = Float.parseFloat((String) hashData.get("hi"));
			todayLow = Float.parseFloat((String) hashData.get("low"));
			loadDef = true;
		} else {
			HashMap<String, Object> hashData1 = null;
			String mapDate1 = null;
			String locationTodayData1 = prefs.getString("MM_WEATHER_LOCATION_TOMORROW_FORECAST", "");
			if (StringUtils.isNotEmpty(locationTodayData1)) {
				try {
					hashData1 = Tools.parseJSONData2HashMap(locationTodayData1);
					mapDate1 = (String) hashData1.get("date");
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
				}
			}
		
			// An entry saved by the adapter as tomorrow's becomes usable the next day. For
			// example, values drawn for the following day are picked up here when todayStr reaches
			// that date.
			if (hashData1 != null && todayStr.equals(mapDate1)) {
				todayHi = Float.parseFloat((String) hashData1.get("hi"));
				todayLow = Float.parseFloat((String) hashData1.get("low"));
				loadDef = true;
				// The tomorrow entry is cleared once it has been used as today's, so it is not
				// reused.
				editor.putString("MM_WEATHER_LOCATION_TOMORROW_FORECAST", "");
				editor.commit();
			}
		}
	}

	/**
	 * Written by loadDef and read by the URL builders, which is why loadDef runs before each fetch
	 * thread starts.
	 */
	private float placeLat;
	private float placeLng;

	/**
	 * Fetch path for the start-up thread. It builds a current-conditions query (qtype=c) and
	 * escapes '+' in the time zone ID as %2B, because a raw '+' in a query string decodes as a
	 * space. It fetches from the first reachable server and uses the first list element. On
	 * success it caches the JSON and stores the element's timeFrom as WEATHER_INFO_UPDATE, which
	 * updateInfoBy2H measures against. Otherwise it reports the problem through
	 * WeatherUtils.sendError and returns null.
	 */
	private HashMap<String, Object> loadToday3() {
		Log.i(TAG, "-----------------loadToday3()--------------------");
		HashMap<String, Object> hashMap = null;
		String urlBack = "/current?&lat=" + placeLat + "&lng=" + placeLng
				+ "&show=json&ctz=" + clientTimeZone.replace("+", "%2B") + "&qtype=c";
		String url = null;
		List<HashMap<String, Object>> dataToday = null;
		String errors = null;
		try {
			url = serverAddressConfig(urlBack);
			String result = Tools.getDataByUrl(url);
			dataToday = Tools.parseJSONData2List(result);
		} catch (JSONException e) {
			Log.e(TAG, "in JSONException =" + e.toString());
			errors = e.toString();
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "in UnsupportedEncodingException =" + e.toString());
			errors = e.toString();
		} catch (IOException e) {
			Log.e(TAG, "in IOException =" + e.toString());
			errors = e.toString();
		}

		if (StringUtils.isNotEmpty(errors)) {
			WeatherUtils.sendError(context, errors);
		} else {
			if (dataToday != null && dataToday.size() > 0) {
				HashMap<String, Object> hashMap1 = dataToday.get(0);
				// The server signals a failure with an "error" key in the first element; its text
				// is passed on as it is.
				if (hashMap1.containsKey("error")) {
					WeatherUtils.sendError(context, hashMap1.get("error").toString());
				} else {
					hashMap = hashMap1;
					editor.putString("TOADY_WEATHER_INFO",new JSONObject(hashMap).toString()).commit();
					String timeFrom = hashMap.get("timeFrom").toString();
					editor2.putString("WEATHER_INFO_UPDATE",timeFrom).commit();
				}
			} else {
				WeatherUtils.sendError(context, R.string.alert_load_error);
			}
		}
		return hashMap;
	}

	/**
	 * Used by the menu refresh thread. It sends the same request and caches the same way, but
	 * reports no errors and does not update WEATHER_INFO_UPDATE. Any failure just returns null,
	 * and ProgressThreadMain then skips the forecast.
	 */
	private HashMap<String, Object> loadToday2() {
		Log.i(TAG, "-----------------loadToday2()--------------------");
		HashMap<String, Object> hashMap = null;
		String urlBack = "/current?&lat=" + placeLat + "&lng=" + placeLng
				+ "&show=json&ctz=" + clientTimeZone.replace("+", "%2B") + "&qtype=c";
		String url = null;
		List<HashMap<String, Object>> dataToday = null;
		String errors = null;
		try {
			url = serverAddressConfig(urlBack);
			String result = Tools.getDataByUrl(url);
			dataToday = Tools.parseJSONData2List(result);
		} catch (JSONException e) {
			Log.e(TAG, "in JSONException =" + e.toString());
			errors = e.toString();
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "in UnsupportedEncodingException =" + e.toString());
			errors = e.toString();
		} catch (IOException e) {
			Log.e(TAG, "in IOException =" + e.toString());
			errors = e.toString();
		}

		if (StringUtils.isNotEmpty(errors)) {
		} else {
			if (dataToday != null && dataToday.size() > 0) {
				HashMap<String, Object> hashMap1 = dataToday.get(0);
				if (hashMap1.containsKey("error")) {
				} else {
					hashMap = hashMap1;
					editor.putString("TOADY_WEATHER_INFO",new JSONObject(hashMap).toString()).commit();
					Log.i(TAG, "hhhhMM hasmap is not null....");
				}
			} else {
			}
		}
		return hashMap;
	}

	private String serverAddressConfig(String urlBack) throws IOException {
		String urlComplete = null;
		if (strUrls == null) {
			strUrls = getURl();
		}
		if (strUrls != null) {
			// judge have network
			if (Tools.isNetworkAvailable(context)) {
				int index = 0;
				int len = strUrls.length;
				for (int i = 0; i < len; i++) {
					urlComplete = "http://" + strUrls[i] + "/index.php"
							+ urlBack;
					if (Tools.isConnectedUrl(urlComplete)) {
						index++;
						break;
					}
				}
				if (index == 0) {
					urlComplete = null;
				}
			}
		}
		return urlComplete;
	}

	/**
	 * Reads the app-private server list file into memory in 1024-byte chunks and parses it as a
	 * JSON object. The number of keys sets the array size, and keys srv1..srvN are read in turn,
	 * each Base64-decoded into slot i-1. For example, 3 keys fill slots 0 to 2. Bad JSON leaves
	 * len at 0 and returns null. A missing file throws FileNotFoundException to the caller.
	 */
	private String[] getURl() throws FileNotFoundException, IOException {
		Log.e(TAG, "getURL()............");
		String strAddresses = null;// all of servers look to here
		String[] arrAddresses = null;// to the string array
		FileInputStream inStream = openFileInput("server_address_list.txt");
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];
		int length = -1;
		while ((length = inStream.read(buffer)) != -1) {
			stream.write(buffer, 0, length);
		}

		stream.close();
		inStream.close();
		// ByteArrayOutputStream.toString() decodes with the platform default charset.
		strAddresses = stream.toString();
		if (strAddresses != null) {
			JSONObject locationDataJson;
			int len = 0;
			try {
				locationDataJson = new JSONObject(strAddresses);
				len = locationDataJson.length();
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
			if (len > 0) {
				arrAddresses = new String[len];
				for (int i = 1; i <= len; i++) {
					String str = (String) Tools.getInfoFromJsonData(
							strAddresses, "srv" + i);
					String s = new String(Base64.decode(str.getBytes()));
					arrAddresses[i - 1] = s;
				}
			}
		}
		return arrAddresses;
	}

	/**
	 * Forecast fetch (qtype=f) for the start-up thread. The whole parsed list replaces
	 * dataForecast directly from the worker thread. The first element is cached as
	 * FORECAST_WEATHER_INFO and the raw response as FORECAST_WEATHER_INFO_MAP, so showDataToMain
	 * can rebuild both the summary and the gallery without the network.
	 */
	private HashMap<String, Object> loadForecast3() {
		String url = "";
		String result = null;
		HashMap<String, Object> hashMap = null;
		String errors = null;
		String urlBack = "/current?&lat=" + placeLat + "&lng=" + placeLng
				+ "&show=json&ctz=" + clientTimeZone.replace("+", "%2B") + "&qtype=f";
		try {
			url = serverAddressConfig(urlBack);
			result = Tools.getDataByUrl(url);
			dataForecast = Tools.parseJSONData2List(result);
			Log.i(TAG, "in xx333333333");
		} catch (JSONException e) {
			Log.i(TAG, "in xxJSONException =" + e.toString());
			errors = e.toString();
		} catch (UnsupportedEncodingException e) {
			errors = e.toString();
			Log.i(TAG, "in xxUnsupportedEncodingException =" + e.toString());
		} catch (IOException e) {
			Log.i(TAG, "in xxIOException =" + e.toString());
			errors = e.toString();
		}
		if (StringUtils.isNotEmpty(errors)) {
			// Transport or parse failures show the generic load error; a server "error" entry
			// shows its own text instead.
			WeatherUtils.sendError(context, R.string.alert_load_error);
		} else {
			if (dataForecast != null && dataForecast.size() > 0) {
				HashMap<String, Object> hashMap1 = dataForecast.get(0);
				if (hashMap1.containsKey("error")) {
					WeatherUtils.sendError(context, hashMap1.get("error").toString());
				} else {
					hashMap = hashMap1;
					editor.putString("FORECAST_WEATHER_INFO",new JSONObject(hashMap).toString());
					editor.putString("FORECAST_WEATHER_INFO_MAP", result);
					editor.commit();
				}
			} else {
				WeatherUtils.sendError(context, R.string.alert_load_error);
			}
		}
		return hashMap;
	}

	/**
	 * Same request and caching as loadForecast3, with no error messages, for the menu refresh
	 * path.
	 */
	private HashMap<String, Object> loadForecast2() {
		String url = "";
		String result = null;
		HashMap<String, Object> hashMap = null;
		String errors = null;
		String urlBack = "/current?&lat=" + placeLat + "&lng=" + placeLng
				+ "&show=json&ctz=" + clientTimeZone.replace("+", "%2B") + "&qtype=f";
		try {
			url = serverAddressConfig(urlBack);
			result = Tools.getDataByUrl(url);
			dataForecast = Tools.parseJSONData2List(result);
			Log.i(TAG, "in xx333333333");
		} catch (JSONException e) {
			Log.i(TAG, "in xxJSONException =" + e.toString());
			errors = e.toString();
		} catch (UnsupportedEncodingException e) {
			errors = e.toString();
			Log.i(TAG, "in xxUnsupportedEncodingException =" + e.toString());
		} catch (IOException e) {
			Log.i(TAG, "in xxIOException =" + e.toString());
			errors = e.toString();
		}

		if (StringUtils.isNotEmpty(errors)) {
		} else {
			if (dataForecast != null && dataForecast.size() > 0) {
				HashMap<String, Object> hashMap1 = dataForecast.get(0);
				if (hashMap1.containsKey("error")) {

				} else {
					hashMap = hashMap1;
					editor.putString("FORECAST_WEATHER_INFO",new JSONObject(hashMap).toString());
					editor.putString("FORECAST_WEATHER_INFO_MAP", result);
					editor.commit();
				}
			} else {
			}
		}
		return hashMap;
	}

	/**
	 * Fills the current-condition views from a map of string values. The temperature is converted
	 * from the map's temperatureUnit to the user's unit, and a parse failure shows a blank with
	 * the unit. It then shows when the reading was observed and picks the large picture from a
	 * cache directory. A cached file is reused when younger than 22 hours; otherwise it is
	 * downloaded again.
	 */
	private void assignToday(HashMap<String, Object> hashMap) {
		Log.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~assignToday()~~~~~~~~~~~~~~~~~~");
		if (hashMap == null) {
			return;
		}
		String loadTempSymbol;
		ivSmall.setImageResource(WeatherUtils.getWeatherIcoByMMSymbol((String) hashMap.get("symbol"), (String) hashMap.get("symbolName")));
		tvWeather.setText(WeatherUtils.getWeatherBySymbol((String) hashMap.get("symbol"), (String) hashMap.get("symbolName")));
		try {
			// todayTemp is set here and assignForecast compares its hi/low against it, so
			// assignToday must run before assignForecast.
			todayTemp = Float.parseFloat((String) hashMap.get("temperature"));
			loadTempSymbol = (String) hashMap.get("temperatureUnit");
			String testTemp = WeatherUtils.temperatureConversion(todayTemp, loadTempSymbol,locationTempSymbol) + "";
			tvTemperature.setText(testTemp + (WeatherUtils.getUnitByTemperatureType(locationTempSymbol)));
		} catch (Exception e) {
			tvTemperature.setText(Globals.TEXT_OF_BLANK+ (WeatherUtils.getUnitByTemperatureType(locationTempSymbol)));
		}
		tvWindSpeed.setText(((String) hashMap.get("windSpeedMps")) + "km/h");
		tvWindDirectionCode.setText(WeatherUtils.getWindDirectionDescByCode((String) hashMap.get("windDirectionCode")));
		tvPrecipitation.setText(((String) hashMap.get("precipitation")) + "mm");
		tvHumidity.setText(((String) hashMap.get("humidity")) + "％");
		tvPressure.setText(((String) hashMap.get("pressure")) + ((String) hashMap.get("pressureUnit")));
		tvVisibility.setText(((String) hashMap.get("visibility")) + "km");

		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(clientTimeZone));
		cal.setTime(DateUtil.string2Date((String) hashMap.get("timeFrom"),"yy-MM-dd HH:mm:ss"));
		long oldTime = cal.getTimeInMillis();
		cal.setTime(new Date());
		long nowTime = cal.getTimeInMillis();
		// Whole hours between timeFrom and now, by integer division. For example, 3h50m gives 3,
		// shown as "3 <hour_ago>". 2h59m gives 2, which shows the HH:mm clock time instead. 49
		// hours gives day 2 with the plural text, and 30 hours gives day 1 with the singular text.
		int hours = (int) ((nowTime - oldTime) / (1000 * 60 * 60));
		
		if (hours > 2) {
			if (hours >= 24) {
				int day = hours / 24;
				if (day > 1) {
					writeDataToTextView(tvObserved, day, R.string.day_ago2);
				} else {
					writeDataToTextView(tvObserved, day, R.string.day_ago);
				}
			} else {
				writeDataToTextView(tvObserved, hours, R.string.hour_ago);
			}
		} else {
			cal.setTimeInMillis(oldTime);
			tvObserved.setText(DateUtil.date2String(cal.getTime(), "HH:mm"));
		}

		String strPicname = (String) hashMap.get("picname");
		if (strPicname != null) {
			// Drops the extension from picname; a name such as "x.jpg" becomes "x", which is then
			// matched against the cached file names.
			int ind = strPicname.lastIndexOf(".");
			symbolName = strPicname.substring(0, ind);
		}

		picId = prefs2.getInt("MM_WEATHER_LOCATION_PIC_FORMAT", 0);
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// search pic
			File myFile = new File(Environment.getExternalStorageDirectory()+ "/.weather/");
			if (myFile.exists()) {
				// get all of the pic names and download the pic from sever if
				// names is null.
				String strPath = null;
				String[] arrStr = myFile.list();
				// Files are matched by name without extension, but the path is always rebuilt with
				// ".jpg".
				for (String str : arrStr) {
					int len = str.lastIndexOf(".");
					String s = str.substring(0, len).trim();
					if (s.equals(symbolName)) {
						strPath = Environment.getExternalStorageDirectory()+ "/.weather/" + s + ".jpg";
						break;
					}
				}

				if (strPath != null) {
					// download again once the cached pic is 22 hours old
					long lastModifiedTime = (new File(strPath)).lastModified();
					// Integer hours since the file was last written; once this reaches 22, the
					// file is fetched again rather than shown.
					if ((System.currentTimeMillis() - lastModifiedTime)/ (1000 * 60 * 60) >= 22) {
						new DownloadImageTask().execute(symbolName);
					} else {
						Bitmap bitmap;
						try {
							bitmap = BitmapFactory.decodeFile(strPath);
						} catch (OutOfMemoryError e) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = false;
							// inSampleSize 4 decodes at a quarter of the width and height, one
							// sixteenth of the pixels, after a full decode ran out of memory.
							options.inSampleSize = 4;
							bitmap = BitmapFactory.decodeFile(strPath, options);
							Log.e(TAG, "******OutOfMemoryError**");
						}
						setBitmap2Application(bitmap);
						Tools.loadImage(ivBig, this,bitmap);
					}
				} else {
					new DownloadImageTask().execute(symbolName);
				}
			} else {
				new DownloadImageTask().execute(symbolName);
			}

		} else {
			// Without mounted external storage, the app's private files directory is searched the
			// same way, except that names are not trimmed.
			String strAbsolutePath = getFilesDir().getAbsolutePath();
			File myFile = new File(strAbsolutePath);
			if (myFile.exists()) {
				// get all of the pic names and download the pic from sever if
				// names is null.
				String strPath = null;
				String[] arrStr = myFile.list();
				for (String str : arrStr) {
					int len = str.lastIndexOf(".");
					String s = str.substring(0, len);
					if (s.equals(symbolName)) {
						strPath = strAbsolutePath + "/" + s + ".jpg";
						break;
					}
				}

				if (strPath != null) {
					long lastModifiedTime = (new File(strPath)).lastModified();
					if ((System.currentTimeMillis() - lastModifiedTime)/ (1000 * 60 * 60) >= 22) {
						new DownloadImageTask().execute(symbolName);
					} else {
						Bitmap bitmap;
						try {
							bitmap = BitmapFactory.decodeFile(strPath);
						} catch (OutOfMemoryError e) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = false;
							options.inSampleSize = 4;
							bitmap = BitmapFactory.decodeFile(strPath, options);
							Log.e(TAG, "******OutOfMemoryError**");
						}
						setBitmap2Application(bitmap);
						Tools.loadImage(ivBig, this,bitmap);
						Log.i(TAG, "***Picture is from data/data/....!");
					}
				} else {
					new DownloadImageTask().execute(symbolName);
				}
			} else {
				new DownloadImageTask().execute(symbolName);
			}
		}
	}

	/**
	 * Joins a number and a string resource with one space, for example 3 and the hour_ago text
	 * give "3 " + that text.
	 */
	private void writeDataToTextView(TextView tv, int iTime, int infoId) {
		String strInfo = getResources().getString(infoId);
		tv.setText(String.valueOf(iTime) + " " + strInfo);
	}

	/**
	 * Sets the day's hi/low shown under the current reading. The forecast's hi/low are widened to
	 * include todayTemp; for example, hi 20, low 12 and a current 22 give hi 22, low 12. If
	 * loadDef restored 24/10, the result is 24/10. When timeFrom is today, the merged values are
	 * saved with the date so that loadDef can restore them later the same day.
	 */
	private void assignForecast(HashMap<String, Object> hashMap) {
		Log.i(TAG, "~~~~~~~~~~~~~in assignForecast~~~~~~~~~~~~~~~~~~~~~~~");
		if (hashMap == null) {
			return;
		}
		float hi = 0.0f;
		float low = 0.0f;
		try {
			hi = Float.parseFloat((String) hashMap.get("hi"));
			low = Float.parseFloat((String) hashMap.get("low"));
		} catch (NumberFormatException e) {
			Log.e(TAG, e.toString());
		}

		hi = hi > todayTemp ? hi : todayTemp;
		low = low < todayTemp ? low : todayTemp;
		if (loadDef) {
			todayHi = hi > todayHi ? hi : todayHi;
			todayLow = low < todayLow ? low : todayLow;
		} else {
			todayHi = hi;
			todayLow = low;
		}

		tvHigh.setVisibility(View.VISIBLE);
		tvLow.setVisibility(View.VISIBLE);

		String loadTempSymbol = (String) hashMap.get("temperatureUnit");
		String testHi = WeatherUtils.temperatureConversion(todayHi,
				loadTempSymbol, locationTempSymbol)
				+ "";
		String testLow = WeatherUtils.temperatureConversion(todayLow,
				loadTempSymbol, locationTempSymbol)
				+ "";
		tvHigh.setText(testHi);
		tvLow.setText(testLow);
		String dateStr = (String) hashMap.get("timeFrom");
		// Only an entry dated today is saved, because loadDef compares the stored date with
		// today's.
		if (WeatherUtils.getDateStrByStr(dateStr) == R.string.tv_abbr_today) {
			HashMap<String, Object> tempData = new HashMap<String, Object>();
			tempData.put("hi", todayHi);
			tempData.put("low", todayLow);
			tempData.put("date", DateUtil.string2string(dateStr, "yyyy-MM-dd"));
			editor.putString("MM_WEATHER_LOCATION_TODAY_FORECAST",new JSONObject(tempData).toString()).commit();
			boolean fg = editor.commit();
			Log.i(TAG, "in assign7 editor=" + fg);
		}
	}

	/**
	 * Builds gallery items from dataForecast at draw time. getItem returns null and getItemId
	 * returns 0 because the gallery here only needs the count and the views. Each Handler sets a
	 * new adapter after replacing the data.
	 */
	public class ForecastAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ForecastAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return dataForecast != null ? dataForecast.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses a recycled row through its ViewHolder tag. The today row shows the merged
		 * todayHi/todayLow rather than the server's values. The tomorrow row also saves its hi/low
		 * for loadDef to use the next day. Each row's tvJsonData gets a JSON summary of the date,
		 * hi, low and symbol it displays.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~getView~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.forecast_adapter, null);
				holder.view = convertView;
				holder.img = (ImageView) convertView.findViewById(R.id.ivForecast);
				holder.date = (TextView) convertView.findViewById(R.id.tvDate);
				holder.jsonData = (TextView) convertView.findViewById(R.id.tvJsonData);
				holder.forecast = (TextView) convertView.findViewById(R.id.tvForecast);
				holder.hi = (TextView) convertView.findViewById(R.id.tvForecastHi);
				holder.low = (TextView) convertView.findViewById(R.id.tvForecastLow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, Object> hashForecast = dataForecast.get(position);
			String loadTempSymbol = (String) hashForecast.get("temperatureUnit");
			String tempUnit = WeatherUtils.getUnitByTemperatureType(locationTempSymbol);

			String dateStr = DateUtil.string2string((String) hashForecast.get("timeFrom"),"yyyy-MM-dd");
			
			int dateR = WeatherUtils.getDateStrByStr(dateStr);
			holder.date.setText(dateR);
			holder.img.setImageResource(WeatherUtils.getWeatherIcoByMMSymbol((String) hashForecast.get("symbol"),
					(String) hashForecast.get("symbolName")));
			holder.forecast.setText(WeatherUtils.getWeatherBySymbol((String) hashForecast.get("symbol"),
					(String) hashForecast.get("symbolName")));
			if (dateR == R.string.tv_abbr_today) {
				String testHi = WeatherUtils.temperatureConversion(todayHi,loadTempSymbol, locationTempSymbol) + "";
				String testLow = WeatherUtils.temperatureConversion(todayLow,loadTempSymbol, locationTempSymbol) + "";
				holder.hi.setText(testHi + tempUnit);
				holder.low.setText(testLow + tempUnit);
			} else {
				String hiStr = (String) hashForecast.get("hi");
				String lowStr = (String) hashForecast.get("low");
				if (dateR == R.string.tv_abbr_tomorrow) {
					Log.i(TAG, "in tomorrow set sh");
					HashMap<String, String> hash = new HashMap<String, String>();
					hash.put("date", dateStr);
					hash.put("hi", hiStr);
					hash.put("low", lowStr);
					// Saved again each time the tomorrow row is drawn, so the stored entry follows
					// the latest forecast.
					editor.putString("MM_WEATHER_LOCATION_TOMORROW_FORECAST",new JSONObject(hash).toString());
					editor.commit();
				}
				// Missing hi or low shows the blank placeholder with no unit.
				if (StringUtils.isNotEmpty(hiStr) && StringUtils.isNotEmpty(lowStr)) {
					String testHi = WeatherUtils.temperatureConversion(Float.parseFloat(hiStr), loadTempSymbol,locationTempSymbol)+ "";
					String testLow = WeatherUtils.temperatureConversion(Float.parseFloat(lowStr), loadTempSymbol,locationTempSymbol)+ "";
					holder.hi.setText(testHi + tempUnit);
					holder.low.setText(testLow + tempUnit);
				} else {
					holder.hi.setText(Globals.TEXT_OF_BLANK);
					holder.low.setText(Globals.TEXT_OF_BLANK);
				}
			}

			HashMap<String, String> hash = new HashMap<String, String>();
			hash.put("date", dateStr);
			hash.put("hi", (String) holder.hi.getText());
			hash.put("low", (String) holder.low.getText());
			hash.put("symbol", (String) hashForecast.get("symbol"));
			holder.jsonData.setText(new JSONObject(hash).toString());
			return convertView;
		}

		/**
		 * View references cached in the row's tag, so a recycled row skips the findViewById
		 * lookups.
		 */
		public final class ViewHolder {
			public View view;
			public ImageView img;
			public TextView date;
			public TextView jsonData;
			public TextView forecast;
			public TextView hi;
			public TextView low;
		}
	}

	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {}

	public void onNothingSelected(AdapterView<?> arg0) {}

	/**
	 * Item ids are offsets from Menu.FIRST; the order of the add calls, not these values, decides
	 * the menu order.
	 */
	private final static int MENU_REFRESH = Menu.FIRST + 2;
	private final static int MENU_SETTING = Menu.FIRST + 1;
	private final static int MENU_ABOUT = Menu.FIRST + 3;

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SETTING, 0, R.string.alert_dialog_setting).setIcon(R.drawable.setting);
		menu.add(0, MENU_REFRESH, 0, R.string.alert_dialog_refresh).setIcon(R.drawable.update);
		menu.add(0, MENU_ABOUT, 0, R.string.alert_dialog_about).setIcon(R.drawable.about);
		return true;
	}

	/**
	 * Enables refresh only when more than 30 minutes (1800000 ms) have passed since
	 * refresh_interval, which mHandler writes after a successful manual refresh. For example, 10
	 * minutes later 600000 is below the limit, so the item is disabled. toast_update is a one-shot
	 * flag, so the "too soon" toast appears once after each refresh.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Log.i(TAG, "---------------onPrepareOptionsMenu(Menu menu)-------------");
		
		MenuItem mi = menu.findItem(MENU_REFRESH);
		long oldTime = prefs2.getLong("refresh_interval", 0);
		long nowTime = System.currentTimeMillis();
		
		// refresh is allowed once every 30 minutes
		boolean flag;
		if (nowTime - oldTime > 1800000L) {
			flag = true;
		} else {
			flag = false;
		}
		if (flag) {
			mi.setEnabled(true);
			mi.setIcon(R.drawable.update);
		} else {
			mi.setEnabled(false);
			mi.setIcon(R.drawable.update_invisible);
			boolean flag2 = prefs2.getBoolean("toast_update", false);
			if(flag2){
				Tools.showToast(context, R.drawable.toast_error,R.string.alert_update_menu);
				editor2.putBoolean("toast_update", false).commit();
			}
		}
		return true;
	}

	/**
	 * Refresh opens the progress dialog and runs loadDef on the UI thread, so placeLat/placeLng
	 * are set before the worker thread reads them. Settings records that it was opened and starts
	 * with request code 1, and its result comes back in onActivityResult.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean flag = false;
		switch (item.getItemId()) {
		case MENU_REFRESH:
			//set the progress dialog 
			progressDialog = ProgressDialog.show(context, title, content, true);
			loadDef();
			new ProgressThreadMain(mHandler).start();
			break;
		case MENU_SETTING:
			//record the setting activity has been open
			editor2.putBoolean("activity_start", true).commit();
			Intent intent = new Intent(Main.this, Setting.class);
			startActivityForResult(intent, 1);
			break;
		case MENU_ABOUT:
			Intent intent1 = new Intent(Main.this, About.class);
			startActivity(intent1);
			break;
		default:
			break;
		}
		return flag;
	}

	/**
	 * Runs only while needLoad is true. UPDATE_MAIN_DATA is a one-shot forced reload and is
	 * cleared as soon as it is read. Coordinates are compared after rounding to two decimals, so
	 * float storage loss does not count as a move; for example, 39.9042 and 39.904198f both become
	 * 39.90. Without saved values the defaults are 1.0, which normally differs from the place and
	 * so leads to a fetch.
	 */
	@Override
	public void onStart() {
		super.onStart();
		boolean isConnection;
		int index = 0;
		boolean bValue=false;
		
		if (needLoad) {
			bValue = prefs.getBoolean("UPDATE_MAIN_DATA", false);
			if(bValue){
				editor.putBoolean("UPDATE_MAIN_DATA", false).commit();
			}
			String place = prefs.getString("MM_WEATHER_LOCATION_PLACE", "");
			dataStr = prefs.getString("MM_WEATHER_LOCATION_DATA", "");
			oldLat = Tools.round(Tools.getLatAndLng(dataStr, "lat"), 2);
			oldLng = Tools.round(Tools.getLatAndLng(dataStr, "lng"), 2);
			
			lat = Tools.round(Double.valueOf(prefs.getFloat("PLACE_LATITUDE", 1.0f)), 2);
			lng = Tools.round(Double.valueOf(prefs.getFloat("PLACE_LONGITUDE", 1.0f)), 2);
			
			if (oldLat == lat && oldLng == lng) {
				index = 1;
			}
			updateInfoBy2H();
			// Same place and recent data: draw from the cache without the network.
			if (index == 1 && !isUpdateByHour) {
				Log.i(TAG, "***isUpdateByHour=" + isUpdateByHour);
				showDataToMain(place);
			}
			
			// A moved place, old data or a forced reload fetches when a network is available and
			// otherwise falls back to the cache. With the same place, recent data and a forced
			// reload, the cache is drawn first and then the fetch runs.
			if (index==0 || isUpdateByHour || bValue) {
				isConnection = Tools.isNetworkAvailable(this);
				if (isConnection) {
					progressDialog = ProgressDialog.show(context, title,content, true);
					loadDef();
					new ProgressThreadMain2(mHandler2).start();
				} else {
					showDataToMain(place);
				}
			}

			// Cleared so that returning from Setting or About does not fetch again unless
			// onActivityResult sets it back.
			needLoad = false;
		}
	}

	@Override
	public void onResume() {
		Log.i(TAG, "in onResume()");
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.i(TAG, "in onPause()");
		super.onPause();
	}

	/**
	 * Worker for the menu refresh. The forecast is fetched only if today's fetch succeeded. The
	 * message is always sent, so the Handler dismisses the dialog even on failure.
	 */
	class ProgressThreadMain extends Thread {
		private Handler mHandler = null;

		ProgressThreadMain(Handler handler) {
			mHandler = handler;
		}

		@Override
		public void run() {
			todayInfoHM = loadToday2();
			if (todayInfoHM != null) {
				forecastInfoHM = loadForecast2();
			}
			mHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Created when the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch views. The refresh time and toast flag are recorded only when a forecast arrived,
	 * which keeps a failed refresh from starting the 30-minute lockout.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (todayInfoHM != null) {
				assignToday(todayInfoHM);
			}
			if (forecastInfoHM != null && forecastInfoHM.size() > 0) {
				assignForecast(forecastInfoHM);
				gallery.setAdapter(new ForecastAdapter(Main.this));
				gallery.setSelection(0, false);
				gallery.setOnItemSelectedListener(Main.this);
				editor2.putBoolean("toast_update", true);
				editor2.putLong("refresh_interval",System.currentTimeMillis());
				editor2.commit();
			}
			if (todayInfoHM != null) {
				todayInfoHM = null;
			}
			if (forecastInfoHM != null) {
				forecastInfoHM = null;
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};

	/**
	 * Worker for the onStart fetch. It uses the loaders that report errors and record
	 * WEATHER_INFO_UPDATE.
	 */
	class ProgressThreadMain2 extends Thread {
		private Handler mHandler2 = null;

		ProgressThreadMain2(Handler handler) {
			mHandler2 = handler;
		}

		@Override
		public void run() {
			todayInfoHM2 = loadToday3();
			if (todayInfoHM2 != null) {
				forecastInfoHM2 = loadForecast3();
			}
			mHandler2.sendEmptyMessage(0);
		}
	}

	/**
	 * Draws only when both results arrived; otherwise it shows the generic load error. If a widget
	 * exists, it first marks the widget data as updated and asks Tools to redraw the widget.
	 */
	final Handler mHandler2 = new Handler() {
		public void handleMessage(Message msg) {
			if (forecastInfoHM2 != null && todayInfoHM2 != null) {
				boolean flag = prefs1.getBoolean("create_widget", false);
				Log.e(TAG, "onStart()====" + flag);
				if (flag) {
					editor1.putBoolean("widget_data_unupdate", false).commit();
					Tools.updataWidget(context);
				}
				assignToday(todayInfoHM2);
				assignForecast(forecastInfoHM2);
				gallery.setAdapter(new ForecastAdapter(Main.this));
				gallery.setSelection(0, false);
				gallery.setOnItemSelectedListener(Main.this);
				if (todayInfoHM2 != null) {
					todayInfoHM2 = null;
				}
				if (forecastInfoHM2 != null) {
					forecastInfoHM2 = null;
				}
			} else {
				WeatherUtils.sendError(context, R.string.alert_load_error);
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};

	/**
	 * Draws everything from the cached JSON without the network. locationTempSymbol is loaded here
	 * if it is still null, because loadDef, which normally sets it, has not run on this path.
	 * Empty cache entries skip their assign call, but the adapter is still set from whatever list
	 * was parsed.
	 */
	private void showDataToMain(String place) {
		tvPlace.setText(place);
		String todayInfo = prefs.getString("TOADY_WEATHER_INFO", "");
		String forcasteInfo = prefs.getString("FORECAST_WEATHER_INFO", "");
		String forecastInfoMap = prefs.getString("FORECAST_WEATHER_INFO_MAP","");

		try {
			dataForecast = Tools.parseJSONData2List(forecastInfoMap);
			if(locationTempSymbol==null){
				locationTempSymbol = WeatherUtils.getTempSymbol(prefs.getInt("MM_WEATHER_LOCATION_TMEP_SYMBOL", 0));
			}
			if (!todayInfo.equals("")) {
				HashMap<String, Object> hmTodayInfo = Tools.parseJSONData2HashMap(todayInfo);
				assignToday(hmTodayInfo);
			}
			if (!forcasteInfo.equals("")) {
				HashMap<String, Object> hmForecastInfo = Tools.parseJSONData2HashMap(forcasteInfo);
				assignForecast(hmForecastInfo);
			}
			gallery.setAdapter(new ForecastAdapter(Main.this));
			gallery.setSelection(0, false);
			gallery.setOnItemSelectedListener(Main.this);
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Compares the last recorded download time, parsed in the device time zone, with now in whole
	 * hours. For example, with update_hours set to 2 and a download 3 hours ago, 3 >= 2 sets the
	 * flag. No recorded time also sets it.
	 */
	private void updateInfoBy2H() {
		// no recorded download time means an update is due
		String downloadTime = prefs2.getString("WEATHER_INFO_UPDATE", null);
		if (downloadTime != null) {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(clientTimeZone));
			Date dSet = DateUtil.string2DateByTimeZone(downloadTime, "yy-MM-dd HH:mm:ss",TimeZone.getTimeZone(clientTimeZone));
			cal.setTime(dSet);
			long long1 = cal.getTimeInMillis();
			cal.setTime(new Date());
			long long2 = cal.getTimeInMillis();
			String updateHours = getResources().getString(R.string.update_hours);
			if ((long2 - long1) / (1000 * 60 * 60) >= Integer.valueOf(updateHours)) {
				isUpdateByHour = true;
			}
		} else {
			isUpdateByHour = true;
		}
	}

	/**
	 * Downloads the picture for the given symbol name and caches it. warningId holds the string
	 * id of a warning toast; 0 means no warning.
	 */
	private class DownloadImageTask extends AsyncTask<String, Integer, Bitmap> {
		int warningId = 0;

		/**
		 * URL = pic_url + the folder for picId + separator + name + ".jpg". A downloaded picture
		 * is saved to /.weather/ when Tools reports free space above 10. A report of 0 or less is
		 * treated as unwritable storage: the picture goes to app storage and a warning is set. A
		 * failed download falls back to the bundled error drawable, which is not saved.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			Log.e(TAG, "*****DownloadImageTask....");
			Bitmap bitmap = Tools.getPicBitMap(getString(R.string.pic_url)
					+ Tools.getPicFormats(picId) + File.separator + params[0]
					+ ".jpg");

			if (bitmap != null) {
				// free space left on the SD card
				long sdcardSize = Tools.sdcardSurplusSize();
				if (sdcardSize > 0) {
					if (sdcardSize > 10) {
						Log.i(TAG, "Save picture to the sdcard!");
						try {
							Tools.saveMyBitmap2SDCard(context, Environment
									.getExternalStorageDirectory()
									+ "/.weather/", ".jpg", params[0], bitmap);
						} catch (IOException e) {
							Log.i(TAG, e.toString());
							warningId = R.string.save_error;
						}
					} else {
						warningId = R.string.str_sdcard_space;
					}
				} else {
					// can not be write to sdcard,Prompting is saved to
					// application folder
					warningId = R.string.str_sdcard_error;
					try {
						Tools.savePic2Loaction(context, ".jpg", params[0],
								bitmap);
					} catch (FileNotFoundException e) {
						Log.i(TAG, e.toString());
						warningId = R.string.save_error;
					}
				}
			} else {
				bitmap = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.error);// failure picture
			}

			return bitmap;
		}

		/**
		 * Runs on the UI thread after doInBackground: it shows any warning, stores the bitmap in
		 * the application object and puts it in the big ImageView.
		 */
		protected void onPostExecute(Bitmap result) {
			Log.i(TAG, "onPostExecute");
			if (warningId!=0) {
				Tools.showToast(context, R.drawable.toast_error,warningId);
			}
			setBitmap2Application(result);
			Tools.loadImage(ivBig, context, result);
		}
	}

	/**
	 * getApplication() must be a PublicData instance, or this cast throws ClassCastException.
	 */
	private void setBitmap2Application(Bitmap bitmap) {
		Log.e(TAG, "***setBitmap2Application(bitmap)");
		PublicData pd = (PublicData) getApplication();
		pd.setBitmap(bitmap);
	}

	/**
	 * Handles the Setting result, marked by the action "MMWeather_set_load". A place that differs
	 * from the one shown, or the "symblo_update" marker, sets needLoad so the next onStart pass
	 * fetches. The marker also redraws the widget right away if one exists. The temperature unit
	 * is re-read in every case.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null) {
			return;
		}
		if("MMWeather_set_load".equals(data.getAction())){
			Bundle bundle = data.getExtras();
			String place = null;
		
			if (bundle != null) {
				place = bundle.getString("place");
			}
			
			boolean flag = prefs1.getBoolean("create_widget", false);
			if (!tvPlace.getText().toString().equals(place)) {
				needLoad = true;
				updateFlag = true;
			}
			
			locationTempSymbol =  WeatherUtils.getTempSymbol(prefs.getInt(
					"MM_WEATHER_LOCATION_TMEP_SYMBOL", 0));
			
			if(prefs.getString("symblo_update", "").equals("symblo_update")){
				needLoad = true;
				updateFlag = true;
				if(flag){
					Tools.updataWidget(context);
				}
			}
			
			if (flag && updateFlag) {
				editor1.putBoolean("widget_data_unupdate", false).commit();
			}
			
		}
		
	}

	/**
	 * The back key is consumed and opens a confirmation dialog. Only confirming finishes the
	 * activity; cancel just closes the dialog.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean isKeyDownTrue = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.dialog_icon)
					.setTitle(R.string.sys_hint)
					.setMessage(R.string.alert_exit)
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {}
					}).setPositiveButton(R.string.btn_confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int whichButton) {
									finish();
							}
					}).show();

			isKeyDownTrue = true;
		}  else {
			isKeyDownTrue = super.onKeyDown(keyCode, event);
		}
		return isKeyDownTrue;
	}

	/**
	 * Compares the version numbers that initGlobal stores in Globals. If the server's is newer, it
	 * offers to start VersionUpdateService. Otherwise it deletes a downloaded apk left in
	 * apk_adress on external storage.
	 */
	@SuppressWarnings("unused")
	private void checkVersion() {
		Log.w(TAG, "--------------checkVersion()------------------------");
		if (Globals.localVersion < Globals.serverVersion) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.software_update).setMessage(R.string.software_update_title)
					.setPositiveButton(
									R.string.update,
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int which) {
						Intent updateIntent = new Intent(Main.this,VersionUpdateService.class);
						updateIntent.putExtra("titleId",R.string.apk_name);
						startService(updateIntent);
					}
				}).setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
					}
				});

			alert.create().show();
		} else {
			try {
				File updateFile = new File(Environment.getExternalStorageDirectory()
										+ "/apk_adress",
										getResources().getString(R.string.apk_name)+ ".apk");
				if (updateFile.exists()) {
					updateFile.delete();
					Log.w(TAG, " ***********delete the apk_address........");
				}
			} catch (NullPointerException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * Reads the installed versionCode and fetches the server's version text from version_url. Null
	 * or non-numeric text leaves the server version at 0, so checkVersion then sees no newer
	 * version.
	 */
	@SuppressWarnings("unused")
	private void initGlobal() {
		try {
			try {
				Globals.localVersion = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e1) {
				Log.e(TAG, e1.toString());
			}
			String strUrl = getResources().getString(R.string.version_url);
			String strVersinId = Tools.getDataByUrl(strUrl);
			int versionId = 0;
			if (strVersinId != null) {
				try {
					versionId = Integer.valueOf(strVersinId);
				} catch (NumberFormatException e) {
					Log.e(TAG, e.toString());
				}
			}
			Globals.serverVersion = versionId;
		} catch (UnsupportedEncodingException eu) {
			Log.i(TAG, eu.toString());
		} catch (IOException ex) {
			Log.i(TAG, ex.toString());
		}
	}
	

	/**
	 * Drops the references to the parsed weather data and the place JSON, then asks the runtime to
	 * collect garbage.
	 */
	@Override
	protected void onDestroy() {
		Log.i(TAG, "in onDestory()");
		super.onDestroy();
		if (dataForecast != null) {
			dataForecast = null;
		}
		if (todayInfoHM != null) {
			todayInfoHM = null;
		}
		if (forecastInfoHM != null) {
			forecastInfoHM = null;
		}
		if (todayInfoHM2 != null) {
			todayInfoHM2 = null;
		}
		if (forecastInfoHM2 != null) {
			forecastInfoHM2 = null;
		}
		
		if (dataStr != null) {
			dataStr = null;
		}
		System.gc();
	}

}
