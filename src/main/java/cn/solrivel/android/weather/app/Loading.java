/*
 * Decides where the app goes next. onCreate refreshes the stored server addresses when the last
 * successful save is over a day old. onStart either sends the user to Setting when no place is
 * saved and no refresh is asked for, or shows a progress dialog and starts a thread that resolves
 * the device position to a place name, then opens Main or reports an error. strLonAndLat and index
 * are written by getLanAndLng and the location callbacks and read by that thread, which writes
 * latLongAddress.
 */
package cn.solrivel.android.weather.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import cn.solrivel.android.weather.utils.Globals;
import cn.solrivel.android.weather.utils.StringUtils;
import cn.solrivel.android.weather.utils.Tools;
import cn.solrivel.android.weather.utils.WeatherUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;

/**
 * Loading activity
 *
 */
public class Loading extends Activity{
	public static final String TAG="Loading";
	Context context ;
	private ProgressDialog progressDialog = null;
	/**
	 * True when "update_location_weather" asks for a new fix; it decides whether the worker thread
	 * looks up an address.
	 */
	private boolean isUpdateLocation=true;
	private String latLongAddress=null;
	private String strLonAndLat=null;
	private String strError=null;
	/**
	 * Set to 1 when no provider or no location is available; load then reports the
	 * wireless-network error instead of the generic one.
	 */
	private int index=0;
	SharedPreferences prefs;
	SharedPreferences prefs1;
	SharedPreferences.Editor editor;
	SharedPreferences.Editor editor1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		Log.i(TAG,"-----onCreate()");
		context=this;
        prefs=getSharedPreferences("cn.solrivel.mmWeather", MODE_PRIVATE);
        editor=prefs.edit();
        prefs1=getSharedPreferences("dl_server_ad_con", MODE_PRIVATE);
	    editor1=prefs1.edit();
	    // A missing timestamp reads as 0, so the first run always refreshes.
	    long updateDate=prefs1.getLong("SAVE_SERVER_ADDRESS_UPDATE", 0);
	    long nowDate=System.currentTimeMillis();
	    // One day is 86,400,000 ms; a save 25 hours ago triggers a refresh. The time is stored
	    // only when at least one address was saved, so a failed refresh is retried on the next
	    // create.
	    long deletaM=1000*60*60*24;
	    if((nowDate-updateDate)>deletaM){
	    	int num=Tools.saveServerAddress2Project(context);
			if(num>0){
				editor1.putLong("SAVE_SERVER_ADDRESS_UPDATE", System.currentTimeMillis()).commit();
			}
	    }
	}
	
	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		Log.i(TAG,"**onStart()**");
		super.onStart();
		String title=getResources().getString(R.string.progress_title);
		String content=getResources().getString(R.string.progress_content);
        boolean updateLocalFlag=prefs1.getBoolean("update_location_weather", false);
        String strPlace=prefs.getString("MM_WEATHER_LOCATION_PLACE", "");
        // With no refresh flag and no saved place there is nothing to show, so Setting opens and
        // this activity ends.
        if(!updateLocalFlag&&("".equals(strPlace)||strPlace==null)){
        	startActivity(new Intent(this,Setting.class));
        	finish();
        }else{
            // The same key is read again with default true. If it was never stored but a place is
            // saved, the check above read false, yet this read gives true and the device is
            // located again.
            isUpdateLocation=prefs1.getBoolean("update_location_weather", true);
			// getLanAndLng runs on the main thread before the worker starts, so the last known fix
			// is already in strLonAndLat when loadAddress reads it.
			if(isUpdateLocation)getLanAndLng();
			progressDialog=ProgressDialog.show(this, title, content, true);
			// The worker runs loadAddress and then load, which starts the next activity and
			// finishes this one.
			new ProgressThread().start();
        }
	}
	
	/**
	 * Loading the data
	 */
	private void load(){
	        Log.i(TAG,"***load()****");
	    	// The saved-place defaults (0) and the fix defaults (0.1) differ, so missing saved
	    	// data never matches a missing fix.
	    	double placeLat=0;
	    	double placeLng=0;
	    	double lat=0.1;
	    	double lng=0.1;
	    	if(strLonAndLat!=null&&strLonAndLat.length()>0){
	    		String[] arrStr=strLonAndLat.split(",");
	    		// Both the fix and the saved place pass through Tools.round with 2 digits, so they
	    		// are compared on the same scale.
	    		lat=Tools.round(Double.valueOf(arrStr[0]), 2);
	    		lng=Tools.round(Double.valueOf(arrStr[1]), 2);
	    		Log.i(TAG,"strLanLng is not null....lat="+lat+"  lng="+lng);
	    	}
	    	String todayWeatherInfo=prefs.getString("TOADY_WEATHER_INFO", "");
	    	String restoredText=prefs.getString("MM_WEATHER_LOCATION", "");
			String locationData=prefs.getString("MM_WEATHER_LOCATION_DATA", "");
			if(StringUtils.isNotEmpty(locationData)){
		    	placeLat=Tools.round(Tools.getLatAndLng(locationData, "lat"), 2);
		    	placeLng=Tools.round(Tools.getLatAndLng(locationData, "lng"), 2);	
			}
	    	// Branches are tried in this order. A fix matching the saved place opens Main with the
	    	// saved action. A newly resolved name is saved by loadData. With no name but a saved
	    	// location and weather, Main opens with the old data. With no name and index 1, the
	    	// flag for Error's settings buttons is set and the wireless error is sent. Otherwise a
	    	// generic error is sent.
	    	if(placeLat==lat&&placeLng==lng){
	    		startActivity(new Intent(this,Main.class).setAction(restoredText));
	    	}else if(latLongAddress!=null){
				loadData(restoredText);
			}else if(latLongAddress==null&&locationData.length()>0&&todayWeatherInfo.length()>0){
    			startActivity(new Intent(this,Main.class).setAction(restoredText));
			}else if(latLongAddress==null&&index==1){
				editor1.putBoolean("intent_to_setting", true).commit();
				WeatherUtils.sendError(this,R.string.use_Wirelessnetwork);
	    	}else{
	    		WeatherUtils.sendError(this,R.string.alert_load_error);
	    	}
			// This activity ends after every branch.
			finish();
	}
	
	/**
	 * Load Data
	 * @param restoredText
	 */
	private void loadData(String restoredText){
		// Saves the new place with default settings; the stored strings are hand-built JSON, e.g.
		// {"timeZoneId":"Asia/Shanghai"} and, from a fix "31.2,121.5",
		// {"lat":"31.2","lng":"121.5"}.
		editor.putString("MM_WEATHER_LOCATION_PLACE", latLongAddress);
		StringBuffer sber=new StringBuffer();
		sber.append("{").append("\"timeZoneId\":").append("\"").append(TimeZone.getDefault().getID()).append("\"}");
    	editor.putString("MM_WEATHER_LOCATION_TIME_ZONE", sber.toString());
    	editor.putInt("MM_WEATHER_LOCATION_TMEP_SYMBOL", 0);
    	editor.putInt("MM_WEATHER_LOCATION_DATE_FORMAT", 1);
		// Relies on strLonAndLat, which loadAddress requires to be non-null before it gives
		// latLongAddress a value.
		String[] strGeoname=strLonAndLat.split(",");
	    StringBuffer sber1=new StringBuffer();
	    sber1.append("{").append("\"lat\":").append("\"").append(strGeoname[0]).append("\"").append(",");
	    sber1.append("\"lng\":").append("\"").append(strGeoname[1]).append("\"").append("}");
	    editor.putString("MM_WEATHER_LOCATION_DATA", sber1.toString());
		// Embedding the current date makes this value, used below as Main's intent action, differ
		// on each save.
		editor.putString("MM_WEATHER_LOCATION", "Hello MMweather "+new Date());
		editor.putBoolean("UPDATE_MAIN_DATA",true);
		// Main is opened only if the commit succeeds, with UPDATE_MAIN_DATA stored true alongside
		// the new place.
		if(editor.commit()){
				String string=prefs.getString("MM_WEATHER_LOCATION", "");
			    startActivity(new Intent(this,Main.class).setAction(string));
		}
	}
	
	/**
	 * Runs off the main thread because Geocoder and the HTTP request block.
	 */
	class ProgressThread extends Thread{
		@Override
		public void run(){
			if(isUpdateLocation){
				Log.i(TAG,"&&&&---excute method loadAddress()");
				loadAddress();
			}
			load();
		}
	}
	
	/**
	 * Get address by latitude and longitude.
	 * @return
	 */
	private String loadAddress(){
			    // Without a fix, the method leaves latLongAddress null and returns it.
			    if(strLonAndLat!=null){
			    	String[] arrStr=strLonAndLat.split(",");
			    	double lat=Double.valueOf(arrStr[0]);
			    	double lng=Double.valueOf(arrStr[1]);
			    	double placeLat = 0.1;
			    	double placeLng=0.1;
					String locationData=prefs.getString("MM_WEATHER_LOCATION_DATA", "");
					if(StringUtils.isNotEmpty(locationData)){
				    	placeLat=Tools.round(Tools.getLatAndLng(locationData, "lat"), 2);
				    	placeLng=Tools.round(Tools.getLatAndLng(locationData, "lng"), 2);	
					}
					// When the rounded fix equals the saved place, no lookup happens and
					// latLongAddress stays null, so load sees the match and opens Main.
					if(Tools.round(lat, 2)!=placeLat||Tools.round(lng, 2)!=placeLng){
					    List<Address> addList = null;
					    Geocoder ge = new Geocoder(this);
					    try {
					    // Asks for at most one address; an IOException is logged and leaves
					    // addList null, which leads to the web-service fallback.
					    addList = ge.getFromLocation(lat, lng,1);
					    } catch (IOException e) {
				    		Log.i(TAG,e.toString());
					    }
					    String sCity = null;
					    if(addList != null && addList.size()>0){
						    int len=addList.size();
					        // The loop keeps the locality of the last address, here the only one.
					        for(int i=0;i<len;i++){
					    	    sCity = addList.get(i).getLocality();
					        }
					    }
					    if(sCity!=null){
					    	Log.i(TAG,"sCity is not null -----------------");
					    	latLongAddress=sCity;
					    }else{
					    	// Fall back to the geonames web service
					    	String strDatas=null;
						    String [] strGeoname=getResources().getStringArray(R.array.geonames);
		                    Random random=new Random();
		                    // A username is picked at random from the geonames string array for
		                    // each request.
		                    int i=random.nextInt(strGeoname.length);
		                    String s = "http://api.geonames.org/findNearbyPlaceNameJSON?lat="+lat+"&lng="+lng+"&username="+strGeoname[i]+"&style=FULL";
					    	try {
								strDatas=Tools.getDataByUrl(s);
							} catch (UnsupportedEncodingException e) {
						    	strError=e.toString();
							} catch (IOException e) {
						    	strError=e.toString();
							}
							// A network failure records strError and leaves the name null, so the
							// check below replaces it with the "my location" string.
							if(StringUtils.isNotEmpty(strError)){
								latLongAddress=null;
							}else if(strDatas!=null){
					        	HashMap<String, Object> hmData=null;
								try {
									hmData=Tools.parseJSONData2HashMap(strDatas);
								} catch (JSONException e) {
									Log.i(TAG,e.toString());
								}
								
					        	if(hmData!=null){
									try {
										String strCity=null;
										String strs=null;
										// The "geonames" value is turned back into a string and
										// parsed as a list of places.
										if (hmData.containsKey("geonames")){
											strs=hmData.get("geonames").toString();
										}
										if(strs!=null){
		                                  List<HashMap<String, Object>> listHMData2=Tools.parseJSONData2List(strs);
		                                  if(listHMData2!=null&&listHMData2.size()>0){
		                                	  List<HashMap<String, Object>> listHMData3=null;
		                                	  // Only the first nearby place is used; with none,
		                                	  // the place is named "my location" below.
		                                	  if(listHMData2.get(0).containsKey("alternateNames")){
		                                		  listHMData3=Tools.parseJSONData2List(listHMData2.get(0).get("alternateNames").toString());
		                                	  }
		                                	  if(listHMData3!=null&&listHMData3.size()>0){
		                                      int len=listHMData3.size();
		                                      // Prefer the name in the device language, then English
		                                      for(i=0;i<len;i++){
		                                    	  HashMap<String, Object> datas=listHMData3.get(i);
		                                    	  String language=datas.get("lang").toString().trim();
		                                    	  // Compares each alternate name's lang with the
		                                    	  // language of Globals.local; the first match wins.
		                                    	  if(language.equals(Globals.local.getLanguage())){
		                                    		  strCity=datas.get("name").toString();
		                                    		  break;
		                                    	  }
		                                      }
		                                      // If neither language matches, strCity stays null
		                                      // and the name later becomes the "my location"
		                                      // string.
		                                      if(strCity==null){
		                                    	  for(i=0;i<len;i++){
		                                    		  HashMap<String, Object> datas=listHMData3.get(i);
		                                    		  String language=datas.get("lang").toString().trim();
		                                    		  if(language.equals("en")){
		                                    			  strCity=datas.get("name").toString();
		                                    			  break;
		                                    		  }
		                                    	  }
		                                      }
		                                      latLongAddress=strCity;
		                                	  }
		                                  }	
										}
									} catch (JSONException e) {
							    		Log.i(TAG,e.toString());
									}	
					        	}
					        }if(StringUtils.isEmpty(latLongAddress)){
					        	latLongAddress=getResources().getString(R.string.my_location);
					        }
					    }
					}
			    }
		    return latLongAddress;
	}
	
	/**
	 * Get latitude and longitude
	 */
	private void getLanAndLng(){
			// Without a network nothing is requested, strLonAndLat stays null and index keeps its
			// value, so load falls back to saved data or the generic error.
			boolean isIntenet=Tools.isNetworkAvailable(context);
			if(isIntenet){
				String serviceName=Context.LOCATION_SERVICE;
				LocationManager locationManager;
				locationManager=(LocationManager)getSystemService(serviceName);
				Criteria criteria=new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setCostAllowed(true);
				criteria.setPowerRequirement(Criteria.POWER_LOW);
	
				// Passing true limits the choice to enabled providers; with none, index is set to
				// 1.
				String provider=locationManager.getBestProvider(criteria,true);
				if(provider!=null){
					Location location=locationManager.getLastKnownLocation(provider);
					// The last known fix may be null, which also sets index to 1.
					updateWithNewLocation(location);
					// Updates every 30 minutes (1,800,000 ms) or 10 metres, until onStop.
					locationManager.requestLocationUpdates(provider, 1800000, 10, locationListener);
				}else{
			    	index=1;
					strLonAndLat=null;
				}
			}
	}
	
	private final LocationListener locationListener=new LocationListener(){  
	    public void onLocationChanged(Location location){  
	    	updateWithNewLocation(location);
	    }  
	    public void onProviderDisabled(String provider){  
	        // A disabled provider clears the fix as if none were known.
	        updateWithNewLocation(null);
	    }  
	    public void onProviderEnabled(String provider){}  
	    public void onStatusChanged(String provider,int status, Bundle extras){}  
	};
	
	private void updateWithNewLocation(Location location){
	    if(location!=null){
        	double lat=location.getLatitude();
            double lng=location.getLongitude();
	        strLonAndLat=lat+","+lng;
	    }else{
    		index=1;    
	    	strLonAndLat=null;
	    }
	}
	
	@Override
	protected void onResume() {
		Log.i(TAG,"***onResume()****");
		super.onResume();
		
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    	// The dialog exists only when onStart took the locating branch.
    	if(progressDialog!=null){
    		Log.i(TAG,"***onStop()****");
    		progressDialog.dismiss();
    	}
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG,"***onDestroy()****");
		super.onDestroy();
	    System.gc();
		
	}
	
}
