/*
 * Edits the weather settings: the place, temperature symbol, date format, picture format and
 * whether weather follows the device location, kept in two SharedPreferences files. A chosen place
 * arrives by the "MMWeather_set_place" broadcast, which puts the place's display name on the place
 * button and its raw JSON in tData. On confirm, save() compares the rounded coordinates from that
 * JSON with those already stored. An unchanged place only updates the changed options through
 * saveSomething(); a new place rewrites the whole main file through saveSettingInfo(). Either path
 * then returns a result to the caller or starts another activity, and finishes.
 */
package cn.solrivel.android.weather.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.solrivel.android.weather.utils.Globals;
import cn.solrivel.android.weather.utils.StringUtils;
import cn.solrivel.android.weather.utils.Tools;
import cn.solrivel.android.weather.utils.WeatherUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class Setting extends Activity {
	public static final String TAG = "Setting";
	boolean flag = false;
	/**
	 * Mirrors the checkbox; it reaches storage only when save() writes it to prefs1.
	 */
	boolean updateFlag = false;
	
	Spinner sTempSymbols, sDateFormats, sPicFormats;
	Button bConfirm, bCancel, bSetPlace;
	CheckBox updateLocationWeather;

	/**
	 * Holds the selected place's raw JSON text; save() reads coordinates from it and
	 * saveSettingInfo() reads the time zone from it.
	 */
	TextView tData;
	
	/**
	 * The old and new coordinate pairs are compared in save() to choose between a partial and a
	 * full save; old values stay 0.0 when nothing is stored.
	 */
	private double oldLat;
	private double oldLng;
	private double newLat;
	private double newLng;
	/**
	 * Values read in load(); saveSomething() writes a spinner choice only when it differs from
	 * these.
	 */
	private int tmepSymbol;
	private int dateFormat;
	private int picFormat;
	
	/**
	 * prefs is the main settings file; prefs1 holds the auto-update flag, the picture format and
	 * the "activity_start" flag, so editor.clear() in saveSettingInfo() leaves those untouched.
	 */
	SharedPreferences prefs, prefs1;
	SharedPreferences.Editor editor, editor1;
	
	private Context thisContext;

	UpdateReceiver updateReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		thisContext = this;

		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		RelativeLayout rl=(RelativeLayout) findViewById(R.id.sets);
		Tools.setBackGroundImage(thisContext, dm, rl);
		
		prefs = getSharedPreferences("cn.solrivel.mmWeather", MODE_PRIVATE);
		editor = prefs.edit();
		
		prefs1 = getSharedPreferences("dl_server_ad_con", MODE_PRIVATE);
		editor1 = prefs1.edit();
		
		// 注册广播
		if (updateReceiver == null) {
			updateReceiver = new UpdateReceiver();
		}
		// Registered here and unregistered in onDestroy, so place selections and close requests
		// are heard for the activity's whole life.
		IntentFilter updateFilter = new IntentFilter();
		updateFilter.addAction("MMWeather_set_place");
		updateFilter.addAction("MMWeather_close");
		registerReceiver(updateReceiver, updateFilter);
		
		bSetPlace = (Button) findViewById(R.id.btnPlace);
		bSetPlace.setFocusable(true);
		bSetPlace.setOnClickListener(searchPlaceListener);

		sTempSymbols = (Spinner) findViewById(R.id.spinner_temperature);
		sDateFormats = (Spinner) findViewById(R.id.spinner_date);
		sPicFormats = (Spinner)findViewById(R.id.spinner_pic);

		ArrayAdapter<CharSequence> adapterTemp = ArrayAdapter.createFromResource(this, R.array.setting_temp_symbols, android.R.layout.simple_spinner_item);
		adapterTemp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sTempSymbols.setAdapter(adapterTemp);		
		
		ArrayAdapter<CharSequence> adapterDate = ArrayAdapter.createFromResource(this, R.array.setting_date_formats, android.R.layout.simple_spinner_item);
		adapterDate.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sDateFormats.setAdapter(adapterDate);
		
		ArrayAdapter<CharSequence> adapterPic = ArrayAdapter.createFromResource(this, R.array.setting_pic_formats, android.R.layout.simple_spinner_item);
		adapterPic.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sPicFormats.setAdapter(adapterPic);
		
		updateLocationWeather = (CheckBox)findViewById(R.id.cb_location_update);
		updateLocationWeather.setOnCheckedChangeListener(checkboxListener);
		
		tData = (TextView) findViewById(R.id.text_data);

		bConfirm = (Button) findViewById(R.id.btn_confirm);
		bConfirm.setOnClickListener(confirmListener);

		bCancel = (Button) findViewById(R.id.btn_cancel);
		bCancel.setOnClickListener(cancelListener);
		// Must run after every view is looked up, since it sets their text, selections and enabled
		// state.
		load();
	}
	
	private OnCheckedChangeListener checkboxListener = new OnCheckedChangeListener()
	{
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (buttonView.getId() == R.id.cb_location_update) {
				// Only the field changes here; nothing is stored until the user confirms.
				updateFlag = isChecked;
			}
		}	
	};

	private void load() {
		try {
			// set the symbol
			editor.putString("symblo_update", "symbol");
			// Resets the symbol marker on each open; saveSomething() sets it to a different value
			// when the temperature symbol changes.
			editor.commit();
			Location location = getLocationInfo();
			// With no last known location, auto-update is disabled and forced off in storage, so
			// the read of the same key below yields false.
			if(location == null){
				updateLocationWeather.setChecked(false);
				updateLocationWeather.setEnabled(false);
				Tools.showToast(Setting.this,R.drawable.toast_error, R.string.use_Wirelessnetwork_show);
				editor1.putBoolean("update_location_weather",false).commit();			
			}else{
				updateLocationWeather.setEnabled(true);
			}
			String place = prefs.getString("MM_WEATHER_LOCATION_PLACE", "");
			tmepSymbol = prefs.getInt("MM_WEATHER_LOCATION_TMEP_SYMBOL", 0);
			dateFormat = prefs.getInt("MM_WEATHER_LOCATION_DATE_FORMAT", 0);
			picFormat = prefs1.getInt("MM_WEATHER_LOCATION_PIC_FORMAT",0);
			updateFlag = prefs1.getBoolean("update_location_weather",false);

			bSetPlace.setText(place);
			tData.setText(prefs.getString("MM_WEATHER_LOCATION_DATA", ""));

			// Stored indexes are used as spinner positions, so they must stay within the size of
			// the matching string array.
			sTempSymbols.setSelection(tmepSymbol);
			sDateFormats.setSelection(dateFormat);
			sPicFormats.setSelection(picFormat);
			updateLocationWeather.setChecked(updateFlag);
		} catch (Exception e) {
			WeatherUtils.sendError(this, R.string.alert_load_location_error);

			bSetPlace.setText("");
			tData.setText("");
		}
	}

	// 查询按钮
	private OnClickListener searchPlaceListener = new OnClickListener() {
		public void onClick(View v) {
			onSearchRequested();
		}
	};

	@Override
	public boolean onSearchRequested() {
		Log.i(TAG, "onSearchRequested");
		// Opens the search UI with an empty query and no app data.
		startSearch("",false,null,false);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private OnClickListener confirmListener = new OnClickListener() {
		public void onClick(View v) {
			boolean flag1 = updateLocationWeather.isChecked();
			boolean flag2 = prefs1.getBoolean("update_location_weather", false);
			
			String strCon = bSetPlace.getText().toString().trim();
			
			// Refuses to save only when auto-update is off both in storage and on screen and no
			// place is set; for example, an empty place with the box checked still saves.
			if(!flag2 && (strCon == null || strCon.equals("")) && !flag1){
				Tools.showToast(Setting.this,R.drawable.toast_error, R.string.save_error);
			}else{
				save();
			}
		}
	};

	private OnClickListener cancelListener = new OnClickListener() {
		public void onClick(View v) {
			cancel();
		}
	};

	private void save() {
		String  newData = tData.getText().toString();
		if(newData != null){
			// Coordinates are passed through Tools.round with 2, so two readings that round the
			// same count as the same place.
			newLat = Tools.round(Tools.getLatAndLng(newData,"lat"),2);
			newLng = Tools.round(Tools.getLatAndLng(newData,"lng"),2);
		}
		Log.i(TAG, "save()----newLat="+newLat +"   newLng="+newLng);

		String strData = prefs.getString("MM_WEATHER_LOCATION_DATA", "");
		// With no stored data, old coordinates keep their previous values, so a new place with
		// other coordinates takes the full-save path.
		if (StringUtils.isNotEmpty(strData)) {
			oldLat = Tools.round(Tools.getLatAndLng(strData,"lat"),2);
			oldLng = Tools.round(Tools.getLatAndLng(strData,"lng"),2);
		} 

		int tempSymbolsId = sTempSymbols.getSelectedItemPosition();
		int dateFormatsId = sDateFormats.getSelectedItemPosition();
		int picFormatsId = sPicFormats.getSelectedItemPosition();
		String strPlace = bSetPlace.getText().toString();
		
		//简单保存自动更新地址的信息
		editor1.putBoolean("update_location_weather", updateFlag).commit();
		//保存自动更新的地址的图片信息
		editor1.putInt("MM_WEATHER_LOCATION_PIC_FORMAT", picFormatsId).commit();

		// Exact double comparison of the rounded values decides the path.
		if (newLat == oldLat && newLng == oldLng) {
			saveSomething(tempSymbolsId,dateFormatsId,strPlace);
		} else {
			saveSettingInfo();
		}
	}

	/**
	 * Writes only the options that changed plus the place, then hands control back. When
	 * "activity_start" is set the caller receives RESULT_FIRST_USER with a "MMWeather_set_load"
	 * intent carrying the place, and the flag is cleared; otherwise Loading is started. The
	 * activity finishes in both cases.
	 */
	private void saveSomething(int tempSymbolsId,int dateFormatsId,String strPlace){
		boolean flagMain = prefs1.getBoolean("activity_start", false);
		if(tempSymbolsId != tmepSymbol){
			editor.putInt("MM_WEATHER_LOCATION_TMEP_SYMBOL", tempSymbolsId);
			editor.putString("symblo_update", "symblo_update");
		}
		if(dateFormatsId != dateFormat){
			editor.putInt("MM_WEATHER_LOCATION_DATE_FORMAT", dateFormatsId);
		}

		editor.putString("MM_WEATHER_LOCATION_PLACE", strPlace);
		editor.commit();
		if(flagMain){
			setResult(RESULT_FIRST_USER,new Intent().setAction("MMWeather_set_load").putExtra("place",bSetPlace.getText().toString()));
			editor1.putBoolean("activity_start", false).commit();
		} else {
			startActivity(new Intent(thisContext, Loading.class));
		}
		
		finish();
	}
	
	private void saveSettingInfo(){
		// Wipes every key in the main file, including the symbol marker written in load(), before
		// writing the full set for the new place.
		editor.clear();
		editor.putString("MM_WEATHER_LOCATION_PLACE", bSetPlace.getText().toString());
		String timezone = WeatherUtils.getTimeZoneByJsonObj(tData.getText().toString());
		editor.putString("MM_WEATHER_LOCATION_TIME_ZONE", timezone);
		editor.putString("MM_WEATHER_LOCATION_DATA", tData.getText().toString());
		editor.putInt("MM_WEATHER_LOCATION_TMEP_SYMBOL", sTempSymbols.getSelectedItemPosition());
		editor.putInt("MM_WEATHER_LOCATION_DATE_FORMAT", sDateFormats.getSelectedItemPosition());
		editor.putString("MM_WEATHER_LOCATION", "Hello MMweather " + new Date());

		// Navigation and finish happen only when the commit succeeds; on failure the screen stays
		// open.
		if (editor.commit()) {
			String strPlace = bSetPlace.getText().toString().trim();
			boolean flag = prefs1.getBoolean("update_location_weather", false);
			
			// Goes to Main or back to the caller when a place is set or auto-update is off; only
			// an empty place with auto-update on leads to Loading.
			if ((strPlace != null && !"".equals(strPlace)) || !flag) {
				boolean flagMain = prefs1.getBoolean("activity_start", false);
				if(flagMain){
					setResult(RESULT_FIRST_USER,new Intent().setAction("MMWeather_set_load").putExtra("place",bSetPlace.getText().toString()));
					editor1.putBoolean("activity_start", false).commit();
				}else{
					startActivity(new Intent(thisContext, Main.class));
				}
			} else {
				startActivity(new Intent(thisContext, Loading.class));
			}
			
			finish();
		}
	}
	
	/**
	 * Picks the best enabled provider for fine accuracy at low power and returns its last known
	 * fix, which may be null. It also registers for updates every hour or every 10 metres; the
	 * listener is removed in onDestroy.
	 */
	private Location getLocationInfo() {
		Location location = null;
		String serviceName = Context.LOCATION_SERVICE;
		LocationManager locationManager = (LocationManager) getSystemService(serviceName);

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		String provider = locationManager.getBestProvider(criteria, true);
		
		if(null != provider){
			location = locationManager.getLastKnownLocation(provider);
			locationManager.requestLocationUpdates(provider, 3600000, 10, locationListener);
		}
		
		return location;
	}

	/**
	 * Every callback is empty; the listener exists so location updates can be requested and later
	 * removed.
	 */
	private final LocationListener locationListener = new LocationListener()
	{
		public void onLocationChanged(Location location)
		{
		}

		public void onProviderDisabled(String provider)
		{
		}

		public void onProviderEnabled(String provider)
		{
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");

		super.onDestroy();
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		if (updateReceiver != null) {
			unregisterReceiver(updateReceiver);
		}
		System.gc();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause()");

		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume()");

		super.onResume();
	}

	@Override
	protected void onRestart() {
		Log.i(TAG, "onRestart()");

		super.onRestart();
	}
	
	/**
	 * Turns the broadcast JSON into a display name. The first alternate name in the device
	 * language wins, then the first in "en", and otherwise the top-level "name".
	 */
	public class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("MMWeather_set_place".equals(action)) {
				// Expects the broadcast to carry extras; the "click" value is the place JSON.
				String jsonData = intent.getExtras().getString("click");
				String strCity = null;
				List<HashMap<String, Object>> listHMData3 = null;
				Map<String, Object> mapObj = null;
				if (jsonData != null) {
					try {
						mapObj = Tools.parseJSONData2HashMap(jsonData);
						if (mapObj.containsKey("alternateNames")) {
							listHMData3 = Tools.parseJSONData2List(mapObj
									.get("alternateNames").toString());
						}
					} catch (JSONException e) {
						Log.i(TAG, e.toString());
					} catch (NullPointerException e1) {
						Log.i(TAG, e1.toString());
					} catch (Exception e2) {
						Log.i(TAG, e2.toString());
					}
				}
				if (listHMData3 != null && listHMData3.size() > 0) {
					int len = listHMData3.size();
					for ( int i = 0; i < len; i++ ) {
						HashMap<String, Object> datas = listHMData3.get(i);
						String language = (datas.get("lang")).toString().trim();
						if ( language.equals(Globals.local.getLanguage()) ) {
							strCity = datas.get("name").toString();
							break ;
						}
					}
					if (strCity == null) {
						for ( int i = 0; i < len; i++ ) {
							HashMap<String, Object> datas = listHMData3.get(i);
							String language = (datas.get("lang")).toString().trim();
							if ( language.equals("en") ) {
								strCity = datas.get("name").toString();
								break ;
							}
						}
					}
				}
				// Also covers a list that had no matching language, not just a missing list.
				if (StringUtils.isEmpty(strCity) && mapObj != null) {
					strCity = (String) mapObj.get("name"); // 如果多种语言名字为空，则采用缺省的名字
				}
				bSetPlace.setText(strCity);
				// The raw JSON is kept so save() can read coordinates and the time zone from it.
				tData.setText(jsonData);
			} else if ("MMWeather_close".equals(action)) {
				// Lets another component close this screen.
				finish();
			}
				
		}
	}
}
