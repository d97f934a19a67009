/*
 * Fetches the current weather and hands it to the widget provider by broadcast. Each start spawns
 * a worker thread that waits three seconds and reads the saved place and coordinates. It downloads
 * today's data when the "widget_data_unupdate" preference allows and coordinates are set,
 * otherwise falls back to the cached copy. It then broadcasts the result and stops the service. A
 * static queue of widget IDs, guarded by sLock, supplies the ID sent along; an empty queue yields
 * 0 and also triggers the completion broadcast.
 */
package cn.solrivel.android.weather.app.widget;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

/**
 * WeatherUpdateService,<br>
 * 用于更新Weather Widget的服务.
 */
public class WeatherUpdateService extends Service
                            implements Runnable{
    private static final String TAG = "WeatherUpdateService";
    //更新前等待的时间
    private static int RETRY_INTERVAL = 3 * 1000; // 3 seconds in milliseconds
    /** Lock guarding the queue of widget IDs. */
    private static Object sLock = new Object();
    /** Widget IDs waiting to be updated. */
    private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();
    /**
     * Used here only as a helper for its loading and download methods, not as a registered
     * receiver.
     */
    WeatherWidget4x1 weatherWidget = new WeatherWidget4x1();
    SharedPreferences.Editor widgetPrefsEditor;
    SharedPreferences widgetPrefs;
    //下面这两个变量都需要根据网络请求结果来进行具体的更新，
    //并通过广播发送给Widget。
    String todayInfo = null;
    /**
     * Filled by loadBaseInfo as place, temperature symbol, latitude and longitude. The widget
     * reads the first two from the "ps" extra.
     */
    String[] arrStr = new String[4];

    /**
     * Sends the current weather data and base info to the widget provider
     * so it can refresh its UI.
     */
    private void notifyWidgetUIRefresh(int appWidgetId) {
        String message = "notifyWidgetUIRefresh, appWidgetId="+appWidgetId;
        Log.i(TAG, message);
        // The action and extra names must match what WeatherWidget4x1.onReceive reads; it ignores
        // the data when "todayData" is null.
        Intent intent = new Intent("cn.solrivel.weather.updateservice");
        intent.putExtra("appWidgetId", appWidgetId);
        intent.putExtra("todayData",todayInfo);
        intent.putExtra("ps",arrStr);
        sendBroadcast(intent);
    }

   /** Sends a broadcast to the WeatherWidget provider to indicate update is
     * complete.
     */
    private void notifyWidgetUIUpdateComplete() {
         Log.i(TAG, "NotifyWidgetUIUpdateComplete");
         Intent intent = new Intent("cn.solrivel.weather.updateservice.complete");
         sendBroadcast(intent);
    }

    private static int getNextUpdate() {
        synchronized (sLock) {
            // An empty queue returns 0, so callers cannot tell it apart from a queued ID of 0.
            int appWidgetId = 0;
            if(sAppWidgetIds.peek()==null){
                return appWidgetId;
            }else{
                appWidgetId = sAppWidgetIds.poll();
                return appWidgetId;
            }
        }
    }

    private static boolean hasMoreUpdates() {
        synchronized (sLock) {
            return !sAppWidgetIds.isEmpty();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
    }

    @Override
    public void onStart(Intent intent,int startId) {
        super.onStart(intent, startId);
        Log.i(TAG,"onStart");
        // Every start launches a new worker thread, so starts that arrive close together run their
        // updates concurrently.
        synchronized (sLock) {
            new Thread(this).start();
        }
    }

    /** Gets next update from sAppWidgetIds and updates that widget. */
    public void run() {
        // With an empty queue, the completion broadcast goes out first and the update below still
        // runs with ID 0.
        try {
            //判断队列中是否有需要更新的Widget
            if(!hasMoreUpdates()){
                notifyWidgetUIUpdateComplete();
            }

            try {
                try {
                    Log.i(TAG,"+++++++++++Sleep....Start--+++++++++++++++");
                        Thread.sleep(RETRY_INTERVAL);
                    Log.i(TAG,"+++++++++++Sleep....End--+++++++++++++++");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //通过根据队列中的ID,来决定哪个Widget来进行更新
                int appWidgetId = getNextUpdate();
                String updateMessage = "update city weather info with appWidgetId="+appWidgetId;
                Log.i(TAG,updateMessage);

                arrStr = weatherWidget.loadBaseInfo(this);

                // loadBaseInfo turns the stored float coordinates into strings, so an unset
                // location arrives as "0.0", the value checked below.
                String strLat = arrStr[2];  //纬度
                String strLon = arrStr[3];  //经度

                //在获取当前天气数据之前需要，判断之前是否更新过数据了
                widgetPrefs = getSharedPreferences("widget_info",
                                                                                 MODE_PRIVATE);
                widgetPrefsEditor = widgetPrefs.edit();
                // Defaults to true, so a download is attempted unless this preference was stored
                // as false. When it was false, the download is skipped once and the flag is reset
                // to true below.
                boolean flag = widgetPrefs.getBoolean("widget_data_unupdate", true);
                Log.i(TAG,"******flag====="+flag);

                if(flag){//需要更新
                    if(!"0.0".equals(strLat.trim())&&!"0.0".equals(strLon.trim())){
                        //更新当前天气数据
                        todayInfo = weatherWidget.downLoadToday(this,strLat,strLon);
                    }
                }

                //没有更新数据，所以将flag设置为true
                if(!flag){//不需要更新数据了
                    widgetPrefsEditor.putBoolean("widget_data_unupdate", true);
                    widgetPrefsEditor.commit();
                    Log.i(TAG, "OKOKOKOKOKOKOKOKOOOOOKKK");
                }

                //如果无法从网络上下载到最新的天气数据，就加载本地已经缓存的信息。
                if(todayInfo==null){
                    // A failed download sets todayInfo to null, while a skipped one keeps the
                    // value from an earlier run of this instance. The cache is read only when
                    // neither gives data.
                    Log.i(TAG, "&&&&&&---today info from xml.....");
                    todayInfo = weatherWidget.loadToday(WeatherUpdateService.this);
                }
                //通知WeatherWidget更新自己的UI数据
                Log.i(TAG, "Notify WeatherWidgetProvider to refresh WeatherWidget UI");
                notifyWidgetUIRefresh(appWidgetId);
            } catch (Exception ex) {
                // Failures are logged and the thread still reaches stopSelf, so the service does
                // not stay running after an error.
                Log.e(TAG, "Failed to update widget", ex);
            }
        } catch (Exception e) {
           Log.e(TAG, "Problem get forecast data",e);
        }
        Log.w(TAG, "No city found! Skip to update next city");
        stopSelf();
        Log.i(TAG, "Processing thread end ,service stopped!");
    }

}
