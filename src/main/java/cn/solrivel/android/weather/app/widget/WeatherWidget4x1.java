/*
 * Draws the 4x1 weather widget and drives its updates. Broadcasts for widget update, the alarm
 * action and the relayed screen-on action each start WeatherUpdateService, which later returns the
 * weather JSON and place details by broadcast. onReceive parses that broadcast, and showData
 * pushes it into the RemoteViews of every widget of this provider. The class also supplies the
 * service's helpers: reading the saved place, downloading today's weather through the first
 * reachable server listed in a private file, and caching that result in preferences. Enabling
 * starts the screen-on service and the alarm timer, and disabling stops the timer.
 */
package cn.solrivel.android.weather.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import cn.solrivel.android.weather.app.Main;
import cn.solrivel.android.weather.app.R;
import cn.solrivel.android.weather.app.Setting;
import cn.solrivel.android.weather.utils.Base64;
import cn.solrivel.android.weather.utils.Globals;
import cn.solrivel.android.weather.utils.StringUtils;
import cn.solrivel.android.weather.utils.Tools;
import cn.solrivel.android.weather.utils.WeatherAlarmUtils;
import cn.solrivel.android.weather.utils.WeatherUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 4*1的天气Widget.
 */
public class WeatherWidget4x1 extends AppWidgetProvider{
    private static final String TAG = "WeatherWidget4x1";
    private static Object mLock = new Object();
    /**
     * Static, so it lasts only as long as the process. It keeps onEnabled from starting the alarm
     * twice and lets onDisabled stop the alarm only if it was started.
     */
    static boolean mIsAlarmServiceStarted = false;
    /**
     * Set true on the service's completion broadcast and false on screen-on; accessed only through
     * the synchronized methods below.
     */
    static boolean mIsUpdatedByTimer = true;
    SharedPreferences widgetPrefs;
    SharedPreferences.Editor widgetPrefsEditor;
    SharedPreferences weatherPrefs;
    SharedPreferences.Editor weatherPrefsEditor;
    /**
     * strPlace and locationTempSymbol are copied from the service's "ps" extra in onReceive and
     * read by showData, so they are set before showData draws data.
     */
    String strPlace;
    String locationTempSymbol;    //温度单位
    String localData = null;

    @Override
    public void onEnabled(Context context) {
        Log.i(TAG,"onEnabled()");
        super.onEnabled(context);
        widgetPrefs = context.getSharedPreferences("widget_info",
                                                                           Context.MODE_PRIVATE);
        widgetPrefsEditor = widgetPrefs.edit();

        Intent serviceIntent = new Intent(context, ScreenOnService.class);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(serviceIntent);
        //启动Alarm Manager Service.
        if (!mIsAlarmServiceStarted) {
            // The flag is set before the timer starts, and "create_widget" records that a widget
            // exists; onDisabled writes it back to false.
            mIsAlarmServiceStarted = true;
            WeatherAlarmUtils.startAlarmTimer(context);
            widgetPrefsEditor.putBoolean("create_widget", mIsAlarmServiceStarted);
            widgetPrefsEditor.commit();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        //通过获取Intent的Action更新UI.
        String action = intent.getAction();
        Log.i(TAG,"(((+++onReceive()-- action="+action);
        // Assigned on every broadcast because showData reads widgetPrefs, and a manifest receiver
        // gets a fresh instance for each broadcast.
        widgetPrefs = context.getSharedPreferences(
                        "widget_info", Context.MODE_PRIVATE);
        widgetPrefsEditor = widgetPrefs.edit();

        //判断这个点击设置按钮成功没
        boolean flag = widgetPrefs.getBoolean("clickToSettingActivity", false);
        // While "clickToSettingActivity" is true, every action is ignored: the widget is redrawn
        // once without data and the flag is cleared, so the next broadcast is handled normally.
        if(!flag){
            if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)){
                updateAllExistingCitiesWeatherInfo(context);
            }
            if("cn.solrivel.weather.updateservice".equals(action)){
                HashMap<String, Object> todayInfo = null;
                String strData = intent.getStringExtra("todayData");
                String[] arrStr = intent.getStringArrayExtra("ps");
                // Requires downloaded or cached data and a non-empty place array, in which index 0
                // is the place and index 1 the temperature symbol.
                if(strData!=null&&arrStr.length>0){
                    strPlace = arrStr[0];
                    Log.e(TAG, "_________-----------strPlace----------="+strPlace);
                    locationTempSymbol = arrStr[1];
                    try {
                        // If parsing fails, todayInfo stays null and showData draws the no-data
                        // state.
                        todayInfo = Tools.parseJSONData2HashMap(strData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    showData(context,todayInfo);
                }
            }else if("cn.solrivel.weather.updateservice.complete".equals(action)){
                Log.i(TAG, "UPDATE_COMPLETE_ACTION receive, all cities weather updated.");
                // mark the update as triggered by timer
                setUpdateByTimerFlag(true);
            }else if("cn.solrivel.android.weather.appwidget.WEATHER".equals(action)){
                Log.i(TAG, "WEATHER_ALARM_ACTION received, update weather data now");
                updateAllExistingCitiesWeatherInfo(context);
            }else if(ScreenOnService.SCREEN_ON_ACTION.equals(action)) {
                Log.i(TAG, "*********screen_on is update widget");

                // mark the update as not triggered by timer
                setUpdateByTimerFlag(false);

                // Screen-on and alarm both restart the service; only the flag set just before this
                // call tells them apart.
                updateAllExistingCitiesWeatherInfo(context);
            }
        }else{
            //设置按钮点击成功，进行相应的UI跟新
            Log.i(TAG, "To setting activity----*************------- ");
            showData(context, null);
            widgetPrefsEditor.putBoolean("clickToSettingActivity",
                                                            false).commit();
        }
    }

    /**
     * Start the service to update all cities current weather
     * information.
    */
    public void updateAllExistingCitiesWeatherInfo(Context context) {
            Log.i(TAG, "Restart WeatherUpdateService to update weather data.");
            //启动WeatherUpdateService这个服务。
            Intent intent = new Intent(context, WeatherUpdateService.class);
            // Each call starts the service again and, through its onStart, a new worker thread.
            context.startService(intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                                                                 int[] appWidgetIds) {
        // Only logs; APPWIDGET_UPDATE is acted on in onReceive, which starts the update service.
        Log.i(TAG,"onUpdate()");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

     /**下载当前天气数据
      * @param context 上下文环境
      * @param placeLat 纬度
      * @param placeLng 经度
      * @return 返回当前天气数据的JSON字符串，失败时返回null
      */
    public String downLoadToday(Context context,String placeLat, String placeLng){
        String data;
        String strDatas = null;
        String strErrors = null;
        // The default time zone ID goes into the query with "+" escaped, so "GMT+08:00" is sent as
        // "GMT%2B08:00".
        String clientTimeZone = TimeZone.getDefault().getID();
        String urlBack = "/current?"
                            +"&lat="+placeLat
                            +"&lng="+placeLng
                            +"&show=json"
                            +"&ctz="+clientTimeZone.replace("+", "%2B")
                            +"&qtype=c";

        List<HashMap<String, Object>> dataToday = null;
        // Every exception is caught and kept as text, so any failure is logged and the method
        // returns null.
        try{
            data = Tools.getDataByUrl(serverAddressConfig(context, urlBack));
            dataToday = Tools.parseJSONData2List(data);
        }catch(JSONException e){
            strErrors = e.toString();
        }catch(FileNotFoundException e){
            strErrors = e.toString();
        }catch(UnsupportedEncodingException e){
            strErrors = e.toString();
        }catch(IOException e){
            strErrors = e.toString();
        }catch(Exception e){
            strErrors = e.toString();
        }
        if(StringUtils.isNotEmpty(strErrors)){
            Log.e(TAG,"in Exception ="+strErrors);
        }else{
            if (dataToday!=null && dataToday.size()>0) {
                // Only the first record is used. A record holding an "error" key returns null
                // without touching the cache.
                HashMap<String, Object> todayData = dataToday.get(0);
                if(todayData.containsKey("error")){
                    return null;
                }
                // The record is re-serialized and stored under "TOADY_WEATHER_INFO", the key
                // loadToday reads when a later download fails.
                strDatas = new JSONObject(todayData).toString();
                weatherPrefs = context.getSharedPreferences("cn.solrivel.mmWeather",
                                                                                 Context.MODE_PRIVATE);
                weatherPrefsEditor = weatherPrefs.edit();
                weatherPrefsEditor.putString("TOADY_WEATHER_INFO",
                                                                  strDatas).commit();
            }
        }
        return strDatas;
    }
    /**在这里的时候，就检查是否有可用的网络，并找到可以连接的服务器地址
     *
     * @param context 上下文环境
     * @param urlBack 请求路径及参数
     * @return 可用的完整请求地址，没有时返回null
     * @throws FileNotFoundException
     * @throws IOException
     */
    private String serverAddressConfig(Context context,String urlBack)
                                throws FileNotFoundException, IOException{
        String[] arrAddresses = null;
        int data = 0;
        int dataLength = 1024;
        // The file lives in the app's private storage. If it is absent, openFileInput throws
        // FileNotFoundException, which downLoadToday catches.
        FileInputStream inStream = context.openFileInput("server_address_list.txt");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] buffer = new byte[dataLength];
        while((data=inStream.read(buffer))!=-1){
            stream.write(buffer,0,data);
        }
        stream.close();
        inStream.close();
        // The bytes are decoded with the platform default charset.
        String strAddresses = stream.toString();       //读取到的文件拼接起来

        int len=0;
        if (strAddresses != null) {
            try {
                // The object's key count decides how many entries are read, by the keys "srv1" to
                // "srvN". With two keys, srv1 and srv2 fill arrAddresses[0] and [1]. Invalid JSON
                // leaves len at 0, and the method returns null.
                JSONObject jsonObj = new JSONObject(strAddresses);
                len = jsonObj.length();
            } catch (JSONException e) {
                Log.e(TAG,e.toString());
            }
            if (len > 0) {
                arrAddresses = new String[len];
                for (int i = 1; i <= len; i++) {
                    String encodedAddress = (String)Tools.getInfoFromJsonData(strAddresses,"srv"+i);
                    String address = new String(Base64.decode(encodedAddress.getBytes()));
                    arrAddresses[i-1] = address ;
                }
            }
        }
        String urlComplete = null;
        if (arrAddresses != null && len > 0) {
            boolean isOK = Tools.isNetworkAvailable(context);
            //检查网络的可用性，如果可用，那么就找到能用的那个服务器，准备发送
            if (isOK) {
                int index = 0;
                // Servers are probed in file order and the first one that answers is used; index
                // only records that one answered.
                for (int i = 0; i < len; i++) {
                    urlComplete = "http://" + arrAddresses[i] + "/index.php" + urlBack;
                    boolean isConnected = Tools.isConnectedUrl(urlComplete);
                    if (isConnected) {
                        index ++;
                        break;
                    }
                }
                // If none answered, the last URL tried is discarded so callers get null.
                if (index == 0) {
                    urlComplete = null;
                }
            }
        }
        return urlComplete;

    }

    public String loadToday(Context context){
        Log.i(TAG, "****loadToady()");
        weatherPrefs = context.getSharedPreferences("cn.solrivel.mmWeather",
                                                                            Context.MODE_PRIVATE);
        // Returns the empty string, not null, when nothing has been cached.
        return weatherPrefs.getString("TOADY_WEATHER_INFO", "");
  }

    public String[] loadBaseInfo(Context context){
        weatherPrefs = context.getSharedPreferences("cn.solrivel.mmWeather",
                Context.MODE_PRIVATE);
        String[] result = new String[4];
        float latitude,longitude;
        // Reads the same preferences file the download cache uses. Missing coordinates default to
        // 0, which String.valueOf turns into "0.0".
        String strPlace = weatherPrefs.getString("MM_WEATHER_LOCATION_PLACE", "");
        latitude = weatherPrefs.getFloat("PLACE_LATITUDE", 0);
        longitude = weatherPrefs.getFloat("PLACE_LONGITUDE", 0);
        String locationTempSymbol = WeatherUtils.getTempSymbol(weatherPrefs.getInt("MM_WEATHER_LOCATION_TMEP_SYMBOL",0));

        // Index order matters: WeatherUpdateService reads [2] and [3] as coordinates, and
        // onReceive reads [0] and [1] from the broadcast.
        result[0] = strPlace;
        result[1] = locationTempSymbol;
        result[2] = String.valueOf(latitude);
        result[3] = String.valueOf(longitude);
        return result;
    }

   /** 更新UI数据，显示到屏幕上*/
    private void showData(Context context,HashMap<String, Object> todayInfo){
        float todayTemp = 0,hi,low;
        String loadTempSymbol=null, tempUnit = null;
        String testTemp,testHi,testLow;
        // The ComponentName covers every widget of this provider, so all placed instances receive
        // the same views.
        ComponentName thisWidget = new ComponentName(context,WeatherWidget4x1.class);
        String packageName = context.getPackageName();
        RemoteViews updateViews = new RemoteViews(packageName, R.layout.widget_4x1);
        PendingIntent pendingIntent;
        //设置tv_place的值，与图片和温度的更新逻辑分开
        updateViews.setTextViewText(R.id.tv_place, strPlace);
        // The place text is written before this branch, but the no-data branch may blank it again.
        if(todayInfo!=null){    //有数据
            //当用户点击的时候，打开主界面
            Intent activityIntent = new Intent(context, Main.class);
            // With data, a tap opens Main; without data, a tap opens Setting.
            pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, 0);
            int weatherImage = WeatherUtils.getWeatherIcoByMMSymbol((String)todayInfo.get("symbol"),
                                                                                                               (String)todayInfo.get("symbolName"));
            updateViews.setImageViewResource(R.id.weather_image, weatherImage);
            //更新当前温度
            try{
                loadTempSymbol = (String)(todayInfo.get("temperatureUnit"));
                // The unit follows the user's chosen symbol, while the value is converted from the
                // unit the server reported.
                tempUnit = WeatherUtils.getUnitByTemperatureType(locationTempSymbol);
                todayTemp = Float.parseFloat((String)todayInfo.get("temperature"));
                testTemp = WeatherUtils.temperatureConversion(todayTemp, loadTempSymbol, locationTempSymbol)+"";
                updateViews.setTextViewText(R.id.tv_temperature, testTemp+tempUnit);
            }catch(Exception e){
                // The unit is read before the temperature, so a blank temperature keeps its unit.
                updateViews.setTextViewText(R.id.tv_temperature, Globals.TEXT_OF_BLANK+tempUnit);
            }
            //更新最高，最低值
            // A missing or non-numeric high or low stays NaN and is replaced below.
            hi = low = Float.NaN;
            try{
                hi = Float.parseFloat((String)todayInfo.get("hi"));
                low = Float.parseFloat((String)todayInfo.get("low"));
            }catch(Exception e){
                Log.e(TAG, e.toString());
            }
            // NaN fails both comparisons, so it takes todayTemp. With a temperature of 20, a high
            // of 18 is raised to 20 and a low of 25 is lowered to 20. If the temperature failed to
            // parse, todayTemp is still 0 and serves as that bound.
            if(!(hi>todayTemp)){
                hi = todayTemp;
            }
            if(!(low<todayTemp)){
                low = todayTemp;
            }
            testHi = WeatherUtils.temperatureConversion(hi, loadTempSymbol, locationTempSymbol)+"";
            testLow = WeatherUtils.temperatureConversion(low, loadTempSymbol, locationTempSymbol)+"";

            updateViews.setTextViewText(R.id.tv_hi, testHi+ tempUnit);
            updateViews.setTextViewText(R.id.tv_low, testLow+tempUnit);
            //设置Widget单击事件
            updateViews.setOnClickPendingIntent(R.id.r_layout, pendingIntent);
        }else{//没有获取到数据
            Intent activityIntent = new Intent(context, Setting.class);
            pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, 0);
            // When the flag is true, as on the call from onReceive's settings branch, the no-data
            // text and blanking are skipped.
            boolean isSetting = widgetPrefs.getBoolean("clickToSettingActivity", false);//no click
            if(!isSetting){//没有点击过
                String str_data_no = context.getResources().getString(R.string.str_data_no);
                updateViews.setTextViewText(R.id.tv_temperature, str_data_no);
                updateViews.setTextViewText(R.id.tv_hi,"");
                updateViews.setTextViewText(R.id.tv_low, "");
                updateViews.setTextViewText(R.id.tv_place, "");
            }
            //设置Widget单击事件
            updateViews.setOnClickPendingIntent(R.id.r_layout, pendingIntent);
        }
        //通过Widget Manger 来现实到手机的屏幕上
        AppWidgetManager.getInstance(context).updateAppWidget(thisWidget, updateViews);
    }

    /**
     * Get whether the last update is triggered by alarm timer.<br>
     * 获取当前的更新是不是被定时器调用的.<br>
     * This is used to determine which interval to use on next update.<br>
     * 这个方法可以决定什么时候进行下一次的更新.
     *
     * @return <code>TRUE</code> if the last update was triggered by timer<br>
     * 如果当前更新是定时器被调用的,返回<code>TRUE</code>
     */
    public static boolean getUpdateByTimerFlag() {
        synchronized (mLock) {
            return mIsUpdatedByTimer;
        }
    }

    /**
     * Set whether the last update is triggered by alarm timer.<br>
     * 设置最后一次的更新是不是被定时器调用的.<br>
     * This is used to determine if the alarm timer should be set to long
     * interval.
     *
     * @param isUpdatedByTimer <code>TRUE</code> if the last update was triggered
     *                         by timer.<code>FALSE</code> otherwise.
     *                         如果是来自于定时器的更新,为<code>TRUE</code>.
     */
    public static void setUpdateByTimerFlag(boolean isUpdatedByTimer) {
        synchronized (mLock) {
            mIsUpdatedByTimer = isUpdatedByTimer;
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.i(TAG,"onDeleted()");
        super.onDeleted(context, appWidgetIds);
    }
    @Override
    public void onDisabled(Context context) {
        Log.i(TAG,"onDisabled()");
        super.onDisabled(context);
        widgetPrefs = context.getSharedPreferences("widget_info",
                Context.MODE_PRIVATE);
        widgetPrefsEditor = widgetPrefs.edit();
        // stopAlarmTimer runs only if this process set the static flag in onEnabled.
        widgetPrefsEditor.putBoolean("create_widget", false).commit();
        if (mIsAlarmServiceStarted) {
            mIsAlarmServiceStarted = false;
            WeatherAlarmUtils.stopAlarmTimer(context);
        }
    }
}
