/*
 * Downloads an APK in the background and reports progress in one notification. onStart sets up the
 * target file and a 0% notification, then starts updateRunnable on a new thread, which calls
 * downloadUpdateFile() and posts a result message. updateHandler handles that message on the
 * thread that created the service: on success the notification opens the installer for the file,
 * on failure it shows an error text, and either way the service stops itself.
 */
package cn.solrivel.android.weather.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersionUpdateService extends Service
{
	private static final String TAG = "UpdateService";

	/**
	 * String resource id from the start intent; its text names the saved APK file.
	 */
	private int titleId = 0;
	
	private File updateDir = null;
	private File updateFile = null;
	/* 通知栏跟随服务系统结束 */
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;
	/**
	 * Message codes sent from the download thread to updateHandler.
	 */
	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL = 1;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent,int startId){
		Log.i(TAG, "-----------onStartCommand()-----------------");
		
		titleId = intent.getIntExtra("titleId",0);
		
		// Without mounted external storage updateDir stays null, so the download thread throws and
		// reports failure.
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
		{
			updateDir = new File(Environment.getExternalStorageDirectory(), "/apk_adress");
			updateFile = new File(updateDir.getPath(),getResources().getString(titleId)+".apk");
		}
		/* 创建通知栏管理工具 */
		updateNotificationManager = (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		/* 创建通知栏跟随服务系统运行 */
		updateNotification = new Notification();
		
		updateIntent = new Intent(this, Main.class);
		/* 设置单击跳转事件 */
		 updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
		
		updateNotification.icon = R.drawable.arrow_down_float;
		updateNotification.tickerText = getResources().getString(R.string.software_download_start);
		
		updateNotification.setLatestEventInfo(this,getResources().getString(R.string.app_name), "0%", updatePendingIntent);
		/* 发出通知 */
		updateNotificationManager.notify(0, updateNotification);
		new Thread(new updateRunnable()).start();//这个是下载的重点，是下载的过程
		
		super.onStart(intent, startId);
	}
	
	/**
	 * Created with the service, so handleMessage runs on that thread, not on the download thread.
	 */
	private Handler updateHandler = new Handler(){
		 public void handleMessage(Message msg)
		 {
		     switch (msg.what){
		         case DOWNLOAD_COMPLETE:{
			          //点击安装PendingIntent
			          Uri uri = Uri.fromFile(updateFile);
			          Intent installIntent = new Intent(Intent.ACTION_VIEW);
			          installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
			 
			          // Tapping the finished notification asks the system to view the file as a
			          // package archive, which opens the installer.
			          updatePendingIntent = PendingIntent.getActivity(VersionUpdateService.this, 0, installIntent, 0);
			          updateNotification.defaults = Notification.DEFAULT_SOUND;//铃声提醒
			          updateNotification.setLatestEventInfo(VersionUpdateService.this, getResources().getString(R.string.app_name), getResources().getString(R.string.software_download_end), updatePendingIntent);
			
			          updateNotificationManager.notify(0, updateNotification);
			          stopSelf();
			          Log.w(TAG, "11111111111111111111");
			          break;
		     	}
		         case DOWNLOAD_FAIL:{
		        	 // Keeps the earlier pending intent, so tapping a failure notification still
		        	 // opens Main.
		        	 updateNotification.setLatestEventInfo(VersionUpdateService.this, getResources().getString(R.string.app_name), getResources().getString(R.string.software_download_error), updatePendingIntent);
		        	 updateNotificationManager.notify(0, updateNotification);
		        	 stopSelf();
		        	 Log.w(TAG, "22222222222222222222");
		        	 break;
		         }	 
		         default:
		        	 stopSelf();
		        	 break;	
		     }
		 }
	};
	
	
	
	class updateRunnable implements Runnable{
		/**
		 * Obtained when the runnable is built; run() sets its code just before sending it.
		 */
		Message message = updateHandler.obtainMessage();
		public void run(){
			message.what = DOWNLOAD_COMPLETE;
			try {
				if (!updateDir.exists()) {
					updateDir.mkdirs();
				}
				if (!updateFile.exists()) {
					updateFile.createNewFile();
				}

				long downloadSize = downloadUpdateFile(getResources().getString(R.string.apk_url), updateFile);//这个是下载的重点，是下载的过程
				Log.i(TAG, "downloadSize====" + downloadSize);
				// A zero-byte result is reported as a failure.
				if (downloadSize > 0) {
					// 下载成功
					updateHandler.sendMessage(message);
				} else {
					message.what = DOWNLOAD_FAIL;
					updateHandler.sendMessage(message);
				}

			} catch (Exception ex) {
				Log.e(TAG, ex.toString());
				message.what = DOWNLOAD_FAIL;
				// 下载失败
				updateHandler.sendMessage(message);
			}

		}
	}
	
	/**
	 * Streams the URL into saveFile, overwriting it, and returns the number of bytes written. It
	 * throws on a 404 or any I/O error; the finally block closes the connection and streams either
	 * way.
	 */
	public long downloadUpdateFile(String downloadUrl, File saveFile) throws Exception{
		Log.i(TAG, "---------------downloadUpdateFile()-----------------");
	    int downloadCount = 0;
	    int currentSize = 0;
	    long totalSize = 0;
	    int updateTotalSize = 0;
	    
	    HttpURLConnection httpConnection = null;
	    InputStream is = null;
	    FileOutputStream fos = null;
	    try {
			URL url = new URL(downloadUrl);
	    	httpConnection = (HttpURLConnection)url.openConnection();
	    	httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
	    	
	    	if (currentSize > 0) {
	    		httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize +
						"-");
			}
	    	httpConnection.setConnectTimeout(8000);
	    	httpConnection.setReadTimeout(20000);
	    	// Stays -1 when the server sends no length, which turns off progress updates below.
	    	updateTotalSize = httpConnection.getContentLength();
	    	if (httpConnection.getResponseCode() == 404) {
				throw new Exception("fail!");
			}
			
	    	is = httpConnection.getInputStream(); 
	    	fos = new FileOutputStream(saveFile, false);
	    	byte buffer[] = new byte[4096];
	    	int readsize = 0;
	    	while((readsize = is.read(buffer)) > 0 ){
	    		fos.write(buffer, 0, readsize);
	    		totalSize += readsize;
				// Throttles updates: the first chunk posts one and sets the count to 10, then each
				// later one needs the percent minus 10 to exceed the count. For 1,000,000 bytes,
				// 215,000 read gives 21%, and 11 > 10 posts and raises the count to 20.
				if (updateTotalSize > 0 && ((downloadCount == 0)
						|| (int) (totalSize * 100 / updateTotalSize) - 10 > downloadCount)) {
					downloadCount += 10;
					updateNotification.setLatestEventInfo(this, getResources().getString(R.string.progress_content),
							(int) (totalSize * 100 / updateTotalSize) + "%", updatePendingIntent);
					updateNotificationManager.notify(0,updateNotification);
				}
	    	}   
	    } finally {
	    	if(httpConnection != null){
	    		httpConnection.disconnect();
	    	}
	    	if(is != null){
	    		is.close();
	    	}
	    	if(fos != null){
	    		fos.close();
	    	}
	    }
		return totalSize;
	}
	
}
