/*
 * Keeps a running service that listens for the screen turning on and relays each such event as the
 * app's own SCREEN_ON_ACTION broadcast, which the widget provider answers by refreshing its
 * weather. The receiver is created and registered on the first start and unregistered when the
 * service is destroyed. Binding is not supported.
 */
package cn.solrivel.android.weather.app.widget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

/**
 * ScreenOnService.
 * 主要负责使用监听器监听手机亮屏动作，并且对外发出自定义广播，用于刷新widget.
 */
public class ScreenOnService extends Service {
    private static final String TAG = "ScreenOnService";
    /**
     * Null until the first onStart; onDestroy uses the null check to know whether there is a
     * registration to undo.
     */
    private ScreenOnReceiver mScreenOnReceiver = null;
    public static final String SCREEN_ON_ACTION =
            "cn.draca.weather.ACTION_SCREEN_ON";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "******onCreate()******");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i(TAG, "******onStart()******");
        if (mScreenOnReceiver == null) {
            mScreenOnReceiver = new ScreenOnReceiver();
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction(Intent.ACTION_SCREEN_ON);
            // Registered once, with the receiver; onDestroy unregisters it.
            registerReceiver(mScreenOnReceiver, mFilter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "onRebind");
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        if (mScreenOnReceiver != null) {
            unregisterReceiver(mScreenOnReceiver);
        }
        super.onDestroy();
    }

    /**
     * A non-static inner class, so onReceive can call the service's own sendBroadcast. It reacts
     * only to ACTION_SCREEN_ON and turns it into SCREEN_ON_ACTION.
     */
    public class ScreenOnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(strAction)) {
                Log.i(TAG, "onReceiver===" + strAction);
                // The relayed intent carries no extras, because the widget checks only its action.
                Intent mIntent = new Intent(SCREEN_ON_ACTION);
                sendBroadcast(mIntent);
            }
        }
    }
}
