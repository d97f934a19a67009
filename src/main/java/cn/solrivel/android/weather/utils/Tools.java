/*
 * Static helpers for the weather app: HTTP GET of text and images, JSON-to-map parsing, saving
 * bitmaps to storage, a network check, geocoding a place name into JSON text, and custom toasts
 * and backgrounds. The only state is the constant log tag, so every method stands alone and can be
 * called in any order. readStream is the shared byte-collecting step used by both getDataByUrl
 * methods, one getPicBitMap overload and, through getDataByUrl, getServerAddress. Failures are
 * mostly logged and turned into null, false, 0 or a fallback picture rather than thrown, so
 * callers must check what comes back. The network methods block the calling thread until a reply
 * or a timeout.
 */
package cn.solrivel.android.weather.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solrivel.android.weather.app.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主要用来通过资源文件的URL获取资源文件，转化成将要用到的 bitmap 等
 * 
 * 
 */

public class Tools {
	/**
	 * Log tag shared by every method here, so all output can be filtered under one name.
	 */
	public static final String TAG = "Tools";

	/**
	 * 通过地址 获取url的内容 并转换为字符串返回
	 * 
	 * @param path
	 * @return
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	public static String getDataByUrl(String path) throws IOException,
			UnsupportedEncodingException {
		Log.i(TAG, "path=" + path);
		byte[] buffer = null;
		String strData = null;

		// A null path skips the request, leaving buffer null so the method returns null instead of
		// throwing.
		if (path != null) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(8000); // 设置连接超时时间
			conn.setRequestMethod("GET");// 设置获取信息方式
			conn.setReadTimeout(20000);// 设置读取超时时间

			// getResponseCode sends the request; only 200 reads the body, and any other code
			// returns null with nothing thrown.
			int flag = conn.getResponseCode();
			Log.i(TAG, "in connect response code=" + flag);
			if (flag == 200) {
				buffer = readStream(conn.getInputStream());
			} else {
				Log.i(TAG, "in connect error");
			}
		}

		if (buffer != null) {
			strData = new String(buffer, "UTF-8");
		}

		return strData;
	}

	/**
	 * Same GET as getDataByUrl, with no null check on path. It also returns the text "-1" when the
	 * reply is not valid HTTP, so callers can tell that case apart from other failures, which give
	 * null.
	 */
	public static String getDataByUrl2(String path) throws IOException,
			UnsupportedEncodingException {
		Log.i(TAG, "path=" + path);
		byte[] buffer = null;
		String strData = null;

		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(8000); // 设置连接超时时间
		conn.setRequestMethod("GET");// 设置获取信息方式
		conn.setReadTimeout(20000);// 设置读取超时时间

		int flag = conn.getResponseCode();
		Log.i(TAG, "in connect response code=" + flag);
		if (flag == 200) {
			Log.i(TAG, "in connect success");
			buffer = readStream(conn.getInputStream());
			Log.i(TAG, "in get data");
		} else {
			Log.i(TAG, "in connect error");
			// HttpURLConnection reports -1 when the reply cannot be read as HTTP; this becomes the
			// string "-1", and a non-200 code such as 404 gives null.
			if (flag == -1) {
				strData = String.valueOf(flag);
			}
		}

		if (buffer != null) {
			strData = new String(buffer, "UTF-8");
		}

		return strData;
	}

	/**
	 * 通过url获得是否连接成功
	 * 
	 * @param strUrl
	 * @return
	 */
	public static boolean isConnectedUrl(String strUrl) {
		// Makes a HEAD-less connect-and-check: true only for a 200 reply, false for a bad URL, an
		// I/O error or any other exception, so it never throws.
		Log.i(TAG, "isConnectedUrl().............==++.................");
		HttpURLConnection con;
		boolean flag = false;
		try {
			URL url = new URL(strUrl);
			con = (HttpURLConnection) url.openConnection();
			// Asks the server not to keep the connection alive, since only the status code is
			// needed.
			con.setRequestProperty("Connection", "close");
			con.setConnectTimeout(6000); // 设置连接超时时间
			con.connect();

			if (con.getResponseCode() == 200) {
				flag = true;
			}
			con.disconnect();
		} catch (MalformedURLException e) {
			flag = false;
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			flag = false;
			Log.e(TAG, e.toString());
		} catch (Exception e) {
			flag = false;
			Log.e(TAG, e.toString());
		}
		return flag;
	}

	/**
	 * 读取给定url中的内容
	 * 
	 * @param context
	 * @return Url的内容或空值
	 * @throws FileNotFoundException
	 */
	public static String getServerAddress(Context context)
			throws FileNotFoundException {
		// Resolves the address from the url_name string resource and fetches it. Encoding and I/O
		// errors are logged and give null, as does a non-200 reply through getDataByUrl.
		String strUrl = context.getResources().getString(R.string.url_name);
		String strUrls = null;
		try {
			strUrls = getDataByUrl(strUrl);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
		return strUrls;

	}

	/**
	 * 从输入流中读出数据，并转换成字节数组
	 * 
	 * @param inStream
	 * @return 字节数组
	 * @throws IOException
	 */
	public static byte[] readStream(InputStream inStream) throws IOException {
		// A null stream gives null; an empty stream gives an empty array.
		if (null != inStream) {
			byte[] buffer = new byte[1024];
			int len = -1;
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			// Copies in 1 KB chunks until read returns -1, so the whole body is kept whatever its
			// length; a 2500-byte reply is read as 1024 + 1024 + 452.
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			byte[] read = outStream.toByteArray();
			outStream.close();
			// The input stream is closed here, so callers must not read it again afterwards.
			inStream.close();
			return read;
		}
		return null;
	}

	/**
	 * 将字符串 根据JSON格式 转为 List类型 返回
	 * 
	 * @param dataStr
	 * @return JSONArray 对应java 中 List
	 * @throws JSONException
	 */
	public static List<HashMap<String, Object>> parseJSONData2List(
			String dataStr) throws JSONException {
		// When StringUtils.isNotEmpty rejects dataStr, null is returned rather than an empty list.
		List<HashMap<String, Object>> resultList = null;

		if (StringUtils.isNotEmpty(dataStr)) {
			// The text must be a JSON array; each element must be an object, or getJSONObject
			// throws JSONException and no list is returned.
			JSONArray jsonAry = new JSONArray(dataStr);
			resultList = new ArrayList<HashMap<String, Object>>();

			int len = jsonAry.length();
			for (int i = 0; i < len; i++) {
				JSONObject obj = jsonAry.getJSONObject(i);
				if (obj != null) {
					Iterator<String> its = obj.keys();
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					while (its.hasNext()) {
						String key = its.next();
						// getString turns every value into text, so {"temp":25} gives the map
						// entry "temp" → "25", and nested objects or arrays are kept as their JSON
						// text.
						hashMap.put(key, obj.getString(key));
					}
					resultList.add(hashMap);
				}
			}
		}
		return resultList;
	}

	/**
	 * 将字符串 根据JSON格式 转为 HashMap 类型 返回
	 * 
	 * @param dataStr
	 * @return
	 * @throws JSONException
	 */
	public static HashMap<String, Object> parseJSONData2HashMap(String dataStr)
			throws JSONException {
		// Like parseJSONData2List, but for a single JSON object; a rejected dataStr gives null.
		HashMap<String, Object> hashMap = null;
		if (StringUtils.isNotEmpty(dataStr)) {
			JSONObject obj = new JSONObject(dataStr);
			Iterator<String> its = obj.keys();
			hashMap = new HashMap<String, Object>();
			while (its.hasNext()) {
				String key = its.next();
				// Values are stored as strings, so callers must convert numbers themselves.
				hashMap.put(key, obj.getString(key));
			}
		}
		return hashMap;
	}

	/**
	 * 通过strToken的值，获取图片
	 * 
	 * @param context
	 * @param urlId
	 * @param strToken
	 *            （资源名.格式） 如:D419040139.jpg
	 * @param errorPicId
	 *            图片下载失败的 图片
	 * @return
	 */
	public static Bitmap getPicBitMap(Context context, int urlId,
			String strToken, int errorPicId) {
		// The resource holds the base URL, to which strToken is appended by the String overload.
		String url = context.getString(urlId);
		return getPicBitMap(context, url, strToken, errorPicId);
	}

	/**
	 * 作用参考{@link Tools#getPicBitMap(Context, int, String, int)}
	 * 
	 * @param context
	 * @param purl
	 * @param strToken
	 * @param errorPicId
	 * @return
	 */
	public static Bitmap getPicBitMap(Context context, String purl,
			String strToken, int errorPicId) {
		// Always returns a bitmap unless the error picture itself fails to decode: any failure
		// along the way falls back to errorPicId.
		Bitmap bitMap = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		try {
			// A null base URL becomes the text "null", which then fails as a URL and gives the
			// error picture.
			String path = purl + strToken;
			Log.i(TAG, "path=" + path);
			URL imgURL = new URL(path);
			conn = (HttpURLConnection) imgURL.openConnection();
			conn.setConnectTimeout(8000); // 设置连接超时时间
			conn.setReadTimeout(20000);// 设置读取超时时间
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();

			// inSampleSize 1 decodes at full size.
			if (is != null) {
				bis = new BufferedInputStream(is);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 1;
				// Read whole, so a reply without a content length is decoded too.
				byte[] data = readStream(bis);
				bitMap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			}
			// decodeByteArray gives null for bytes that are not an image, such as an HTML error
			// page, so that case also shows the error picture.
			if (bitMap == null) {
				bitMap = BitmapFactory.decodeResource(context.getResources(),
						errorPicId);
			}
		} catch (Exception e) {
			/**
			 * 图片下载失败置为默认图片
			 */
			bitMap = BitmapFactory
					.decodeResource(context.getResources(), errorPicId);
			// A non-200 reply makes getInputStream throw, so it ends here too, as do a bad URL and
			// timeouts.
			Log.e(TAG, e.toString());
		} finally {
			// readStream has already closed bis and is; these closes only matter when an exception
			// came first.
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bitMap;
	}

	/**
	 * Returns null on an I/O error or a non-200 reply, with no fallback picture.
	 */
	public static Bitmap getPicBitMap(String purl) {
		Bitmap mBitmap = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		ByteArrayOutputStream outstream = null;
		try {
			Log.i(TAG, "path=" + purl);
			URL url = new URL(purl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(8000); // 设置连接超时时间
			conn.setReadTimeout(20000);// 设置读取超时时间
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			if (is != null) {
				byte[] buffer = new byte[1024];
				int len = -1;
				outstream = new ByteArrayOutputStream();
				while ((len = is.read(buffer)) != -1) {
					outstream.write(buffer, 0, len);
				}
				byte[] data = outstream.toByteArray();
				// A full-size decode that runs out of memory is retried once with inSampleSize 2,
				// which halves width and height, so a 2000x1000 image comes back as 1000x500, a
				// quarter of the pixels.
				try {
					mBitmap = BitmapFactory.decodeByteArray(data, 0,
							data.length);
				} catch (OutOfMemoryError e) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inSampleSize = 2;// 将请求的图片压缩一倍
					mBitmap = BitmapFactory.decodeByteArray(data, 0,
							data.length, opts);
				}

			}

		} catch (IOException e) {
			// Only IOException is caught here; a second OutOfMemoryError from the retry is not.
			mBitmap = null;
			Log.e(TAG, e.toString());
		} finally {
			if (outstream != null) {
				try {
					outstream.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}

			if (conn != null) {
				conn.disconnect();
			}
		}
		return mBitmap;
	}

	/**
	 * 作用参考{@link Tools#getPicBitMap(Context, int, String, int)}
	 * 
	 * @param purl
	 * @return
	 */
	public static Bitmap getPicBitMap1(String purl) {
		// Decodes straight from the network stream without buffering the whole body first.
		Bitmap bitMap = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			Log.i(TAG, "path=" + purl);
			URL imgURL = new URL(purl);
			conn = (HttpURLConnection) imgURL.openConnection();

			conn.setConnectTimeout(8000); // 设置连接超时时间
			conn.setReadTimeout(20000);// 设置读取超时时间

			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			if (is != null) {
				// decodeStream gives null when the bytes are not an image, and that null is
				// returned.
				bitMap = BitmapFactory.decodeStream(is);
			}
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			// The finally block still closes the stream and disconnects before this null is
			// returned.
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bitMap;
	}

	/**
	 * Encodes as JPEG at quality 100; JPEG keeps no alpha, so transparent pixels lose their
	 * transparency.
	 */
	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * 返回 now 对应的时间字符串（HHmm），now 为空时取当前时间
	 * 
	 * @return
	 */
	public static String getTime(Calendar now) {
		// Builds "HHmm" from the 24-hour clock, in the default time zone when now is null.
		int iH;
		int iM;
		String hStr = null;
		String mStr = null;

		if (now == null) {
			now = Calendar.getInstance();
		}
		iH = now.get(Calendar.HOUR_OF_DAY); // 获取当前时间（小时）
		iM = now.get(Calendar.MINUTE); // 获取当前时间（分钟）

		// Pads to two digits, so 9:05 gives "09" + "05" = "0905" and 14:30 gives "1430".
		if (iH < 10) {
			hStr = ("0" + iH);
		} else {
			hStr = (iH + "");
		}

		if (iM < 10) {
			mStr = ("0" + iM);
		} else {
			mStr = (iM + "");
		}
		return hStr + mStr;
	}

	/**
	 * 
	 * @param context
	 * @param tips
	 *            提示用户更新进度的
	 */
	public static void alert(Context context, int tips) {
		// tips is a string resource id; 0 or a negative value shows nothing, so callers can pass 0
		// for no message.
		if (tips > 0) {
			Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 利用BitMap来显示图片 如果获取不了图片，则置为默认
	 * 
	 * @param v
	 * @param c
	 * @param imgBitmap
	 */
	public static void loadImage(ImageView v, Context c, Bitmap imgBitmap) {
		// A null bitmap shows the error drawable and the custom error toast instead of leaving the
		// view empty.
		if (imgBitmap == null) {
			v.setImageResource(R.drawable.error);
			showToast(c, R.drawable.toast_error,
					R.string.alert_load_picture_error);
		} else {
			v.setImageBitmap(imgBitmap);
		}
	}

	/**
	 * 将Bitmap转换成图片保存到设置的地址路径
	 * 
	 * @param picPath
	 * @param c
	 * @param bitName
	 * @param mBitmap
	 * @throws IOException
	 */
	public static void saveMyBitmap(Context c, String picPath, String picType,
			String bitName, Bitmap mBitmap) throws IOException {
		// Does nothing when external storage is not mounted.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			// The result of mkdirs is not checked; if the folder cannot be made, opening the file
			// below fails and is only logged.
			File dir = new File(picPath);
			if (!dir.exists() || !dir.isDirectory()) {
				try {
					dir.mkdirs();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
			FileOutputStream fOut = null;
			try {
				// The name is a plain join, so picPath needs a trailing separator and picType its
				// dot: "/x/.weather/" + "D419040139" + ".jpg".
				fOut = new FileOutputStream(picPath + bitName + picType);
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.toString());
			}
			// Nothing is written when the file could not be opened.
			if (fOut == null) {
				return;
			}
			// 以质量50压缩图片
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
			// JPEG quality 50 makes the saved file smaller than the quality-100 saves below.
			try {
				fOut.flush();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
			try {
				fOut.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * 将Bitmap转换成图片保存到sdcard路径
	 * 
	 * @param picPath
	 * @param c
	 * @param bitName
	 * @param mBitmap
	 * @throws IOException
	 */
	public static void saveMyBitmap2SDCard(Context c, String picPath,
			String picType, String bitName, Bitmap mBitmap) throws IOException {
		// 判断SDCard是否存在
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		// Same steps as saveMyBitmap, but at JPEG quality 100, with flush and close in one try.
		if (sdCardExist) {
			File dir = new File(picPath);
			if (!dir.exists() || !dir.isDirectory()) {
				try {
					dir.mkdirs();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(picPath + bitName + picType);
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.toString());
			}
			if (fos != null) {
				// Skipped when the file could not be opened, so nothing is written in that case.
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
	}

	/**
	 * 保存图片到本地
	 * 
	 * @param c
	 * @param picType
	 * @param bitName
	 * @param mBitmap
	 * @throws FileNotFoundException
	 */
	public static void savePic2Loaction(Context c, String picType,
			String bitName, Bitmap mBitmap) throws FileNotFoundException {
		// Private mode replaces any existing file.
		FileOutputStream fos = c.openFileOutput(bitName + picType, Context.MODE_PRIVATE);
		// openFileOutput writes to the app's private files folder and throws FileNotFoundException
		// to the caller if it cannot open the file.
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * @return MB 获取当前的手机中存储卡的剩余容量
	 * 
	 */
	public static long sdcardSurplusSize() {
		// Gives 0 MB when external storage is not mounted, the same value as a full card.
		long nSDFreeSize = 0;

		// 判断SDCard是否存在
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			File pathFile = Environment.getExternalStorageDirectory();
			StatFs statfs = new StatFs(pathFile.getPath());
			// 获取SDCard上每个block的SIZE
			long nBlocSize = statfs.getBlockSize();
			// Multiplying two longs avoids int overflow; 262144 free blocks of 4096 bytes give
			// 1073741824 bytes, divided twice by 1024 for 1024 MB, with any remainder dropped.
			long nAvailaBlock = statfs.getAvailableBlocks();// 可以使用的block（返回块数目）
			// 计算SDCard 剩余大小
			nSDFreeSize = (nAvailaBlock * nBlocSize) / 1024 / 1024;// MB
		}
		return nSDFreeSize;
	}

	/**
	 * 是否存在文件名（不含扩展名）为strToken的图片资源
	 * 
	 * @param strToken
	 * @return
	 */
	public static boolean loadSDCardPics(String strToken) {
		// True when a file in the ".weather" folder of external storage has strToken as its name
		// before the first dot.
		boolean flag = false;

		String[] picFileNameList = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File picFile = new File(Environment.getExternalStorageDirectory()
					+ "/" + ".weather" + "/");
			if (picFile.exists()) {
				// list gives null when the folder cannot be read, which leaves flag false.
				picFileNameList = picFile.list();
			}
		}

		if (picFileNameList != null && picFileNameList.length > 0) {

			String strPicName = null;
			int length = picFileNameList.length;
			for (int i = 0; i < length; i++) {
				strPicName = picFileNameList[i];
				// Only the part before the first dot is compared, so "D419040139.jpg" matches the
				// token "D419040139".
				int index = strPicName.indexOf('.');
				String picName = strPicName.substring(0, index);
				if (picName.equals(strToken)) {
					flag = true;
				}
			}
		}
		return flag;

	}

	/**
	 * 将制定的Double 转换成指定位的小数点精确度 解决浮点型运算的精度不准确,四舍五入的问题
	 * 
	 * @param sNum
	 *            代转换的数字
	 * @param scale
	 *            精确度
	 * @return
	 */
	public static double round(double sNum, int scale) {
		// A negative scale is treated as 0, so round(2.5, -1) gives 3.0.
		if (scale < 0) {
			scale = 0;
		}
		BigDecimal b = new BigDecimal(Double.toString(sNum));
		BigDecimal one = new BigDecimal("1");

		// Dividing by one with a scale rounds half up. The decimal text of the double is used, so
		// round(2.675, 2) gives 2.68, not the 2.67 of its binary value 2.67499999...
		return b.divide(one, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * 获取locationData字符串对应的JSON数据中 对应的 strKey的值
	 * 
	 * @param locationData
	 * @param strKey
	 * @return
	 */
	public static double getLatAndLng(String locationData, String strKey) {
		// Gives 0 when the text is null, is not a JSON object, lacks the key or holds a
		// non-number, so 0 cannot be told apart from a real value of 0.
		double dValue = 0;
		if (locationData != null) {
			JSONObject locationDataJson;
			try {
				locationDataJson = new JSONObject(locationData);
				// getDouble also accepts numeric strings, so "lat":"39.9067" reads as 39.9067.
				dValue = locationDataJson.getDouble(strKey);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}
		return dValue;
	}

	/**
	 * 获取locationData字符串对应的JSON数据中 对应的 strKey的值
	 * 
	 * @param locationData
	 * @param strKey
	 * @return
	 */
	public static Object getInfoFromJsonData(String locationData, String strKey) {
		// Returns the raw value, which may be a String, Number, Boolean, JSONObject, JSONArray or
		// JSONObject.NULL; null on any parse failure or missing key.
		Object dValue = null;
		if (locationData != null) {
			JSONObject locationDataJson;
			try {
				locationDataJson = new JSONObject(locationData);
				dValue = locationDataJson.get(strKey);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}
		return dValue;
	}

	/**
	 * 返回指定日历类型对应的 时间字符串
	 * 
	 * @param dateFormat
	 * @param timeZone
	 * @return
	 */
	public static String getTodayTime(String dateFormat, TimeZone timeZone) {
		// The calendar is created in timeZone and the formatting is left to DateUtil with the same
		// zone.
		Calendar c = Calendar.getInstance(timeZone);
		String strToday = DateUtil.date2StringByTimeZone(c.getTime(),
				dateFormat, timeZone);
		return strToday;
	}

	/**
	 * 判断网络状态，返回状态 true or false
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		// True when any network the system knows reports CONNECTED; no connectivity service means
		// false.
		boolean flag = false;
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			flag = false;
		} else {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						flag = true;
					}
				}
			}
		}
		return flag;
	}

	/**
	 * 通过 Geocoder 查询 strPlace，取第一个结果构造 JSON格式数据
	 * JSON数据 结构如下： {"geonames":[{"alternateNames":[{
	 * "name":"Beijing", "lang":"en"}], "countryName":"China",
	 * "adminName1":"Beijing Shi", "lat":"39.9067", "lng":"116.3975",
	 * "name":"Beijing" }]}
	 * 
	 * @param context
	 * @param strPlace
	 * @return JSON数据，无结果时为空值
	 */
	public static String getDataFromGeocode(Context context, String strPlace) {
		// Builds the JSON by hand from only the first of up to five matches; null when there are
		// no matches or the lookup fails.
		Log.i(TAG, "-----------------getDataFromGeocode()----------------------");
		String result = null;
		StringBuffer sber = new StringBuffer(120);
		Geocoder geocoder = new Geocoder(context);
		List<Address> list = new ArrayList<Address>();
		int maxResults = 5;
		try {
			// An I/O failure leaves list as the empty list, so the method then returns null.
			list = geocoder.getFromLocationName(strPlace, maxResults);
		} catch (IOException e) {
			Log.i(TAG, e.toString());
		}

		if (list != null && list.size() > 0) {
			Address address = list.get(0);
			String city = address.getLocality();
			// The city name falls back from locality to sub-admin area to feature name, and may
			// still be null, which the builder writes as the text null.
			if (city == null) {
				city = address.getSubAdminArea();
				if (city == null) {
					city = address.getFeatureName();
				}
			}
			String province = "";
			if (address.getAdminArea() != null) {
				province = address.getAdminArea();
			}
			String s = "";
			if (address.getCountryName() != null) {
				s = address.getCountryName();
			}

			// Latitude and longitude are written as quoted strings, e.g. "lat":"39.9067", matching
			// the format in the method's doc.
			sber.append("{").append("\"geonames\":").append("[{")
					.append("\"alternateNames\":").append("[{")
					.append("\"name\":").append('"').append(city).append('"')
					.append(",").append("\"lang\":").append("\"en\"")
					.append("}]").append(",").append("\"countryName\":")
					.append('"').append(s).append('"').append(",")
					.append("\"adminName1\":").append('"').append(province)
					.append('"').append(",").append("\"lat\":").append('"')
					.append(address.getLatitude()).append('"').append(",")
					.append("\"lng\":").append('"')
					.append(address.getLongitude()).append('"').append(",")
					.append("\"name\":").append('"').append(city).append('"')
					.append("}]");
			sber.append("}");
			result = sber.toString();
		}
		return result;
	}

	/**
	 * Sends a broadcast with this action, so any receiver registered for it can refresh; nothing
	 * is waited on.
	 */
	public static void updataWidget(Context context) {
		Intent localIntent = new Intent(
				"cn.solrivel.android.weather.appwidget.WEATHER");
		context.sendBroadcast(localIntent);
		Log.i(TAG, "#####===updataWidget()");
	}

	/**
	 * 自定义 Toast 显示效果
	 * 
	 * @param context
	 * @param drawableId
	 * @param stringId
	 */
	public static void showToast(Context context, int drawableId, int stringId) {
		// Lays out icon, a three-space spacer and the message side by side on the toast
		// background.
		Toast toast = new Toast(context);
		LinearLayout mLayout = new LinearLayout(context);
		mLayout.setOrientation(LinearLayout.HORIZONTAL);
		mLayout.setBackgroundResource(R.drawable.toast);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mLayout.setLayoutParams(params);
		ImageView mImage = new ImageView(context);
		mImage.setImageResource(drawableId);
		TextView tv = new TextView(context);
		TextView toastView = new TextView(context);
		tv.setText("   ");
		toastView.setText(stringId);
		mLayout.addView(mImage);
		mLayout.addView(tv);
		mLayout.addView(toastView);
		toast.setView(mLayout);
		toast.show();
	}

	/**
	 * Same toast as the resource-id overload, but for text already built.
	 */
	public static void showToast(Context context, int drawableId, String str) {
		Toast toast = new Toast(context);
		LinearLayout mLayout = new LinearLayout(context);
		mLayout.setOrientation(LinearLayout.HORIZONTAL);
		mLayout.setBackgroundResource(R.drawable.toast);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mLayout.setLayoutParams(params);
		ImageView mImage = new ImageView(context);
		mImage.setImageResource(drawableId);
		TextView tv = new TextView(context);
		TextView toastView = new TextView(context);
		tv.setText("   ");
		toastView.setText(str);
		mLayout.addView(mImage);
		mLayout.addView(tv);
		mLayout.addView(toastView);
		toast.setView(mLayout);
		toast.show();
	}

	/**
	 * 加载背景图并缩放至屏幕大小，内存不足(OutOfMemoryError)时仅记录日志
	 * 
	 * @param c
	 * @param dm
	 * @param rl
	 */
	public static void setBackGroundImage(Context c, DisplayMetrics dm,
			RelativeLayout rl) {
		// Scales the bg drawable to exactly the screen's pixel size, ignoring its aspect ratio;
		// filtering smooths the result.
		Log.i(TAG,
				"------------setBackGroundImage(.....)------------------------");
		try {
			Bitmap imgBitmap = BitmapFactory.decodeResource(c.getResources(),
					R.drawable.bg);
			Bitmap newBitMap = Bitmap.createScaledBitmap(imgBitmap,
					dm.widthPixels, dm.heightPixels, true);
			BitmapDrawable bd = new BitmapDrawable(c.getResources(), newBitMap);
			rl.setBackgroundDrawable(bd);
		} catch (OutOfMemoryError e) {
			// On OutOfMemoryError the layout keeps its current background and nothing is thrown.
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * 加载背景图并缩放至屏幕大小，内存不足(OutOfMemoryError)时仅记录日志
	 * 
	 * @param c
	 * @param dm
	 * @param ll
	 */
	public static void setBackGroundImage(Context c, DisplayMetrics dm,
			LinearLayout ll) {
		// Same steps as the RelativeLayout overload, for a LinearLayout.
		Log.i(TAG,
				"------------setBackGroundImage(.....)------------------------");

		try {
			Bitmap imgBitmap = BitmapFactory.decodeResource(c.getResources(),
					R.drawable.bg);
			Bitmap newBitMap = Bitmap.createScaledBitmap(imgBitmap,
					dm.widthPixels, dm.heightPixels, true);
			BitmapDrawable bd = new BitmapDrawable(c.getResources(), newBitMap);
			ll.setBackgroundDrawable(bd);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * 判断横竖屏 当前处于哪个状态，并根据传入的 View ，进行设置背景图片
	 */
	public static void autoBackground(Activity activity, View view,
			int background_v, int background_h) {
		// Anything other than portrait, including landscape and undefined, gets background_h.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			view.setBackgroundResource(background_v);
		} else {
			view.setBackgroundResource(background_h);
		}
	}

	/**
	 * 释放bitMap
	 * 
	 * @param bmb
	 */
	public static void distoryBitmap(Bitmap bmb) {
		// The check skips null and already-recycled bitmaps; a recycled bitmap must not be drawn
		// again.
		if ((null != bmb) && (!bmb.isRecycled())) {
			bmb.recycle();
		}
	}

	/**
	 * 返回对应的图片尺寸
	 * 
	 * @param id
	 */
	public static String getPicFormats(int id) {
		// Valid ids are 0 and 1, giving "640x960" and "480x320"; negative ids are treated as 0.
		String[] strPicFormat = { "640x960", "480x320" };
		return strPicFormat[id < 0 ? 0 : id].trim();
	}

	/**
	 * 更新 地区 列表到本地文件中
	 * 
	 * @return
	 */
	public static int saveServerAddress2Project(Context context) {
		// Downloads the url_name resource into the private file server_address_list.txt, replacing
		// any earlier copy.
		Log.i(TAG, " saveServerAddress2Project()   !");
		// 1 means success and -1 means failure. A non-200 reply writes no file and gives -1.
		int num = 1;// 返回状态
		FileOutputStream outputStream = null;
		try {
			String strUrl = context.getResources()
					.getString(R.string.url_name);
			URL url = new URL(strUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(6000); // 设置连接超时时间
			conn.setReadTimeout(20000);// 设置读取超时时间
			// Reading the content length makes the connection and sends the request before the
			// status code is checked.
			int contentLen = conn.getContentLength();
			if (conn.getResponseCode() == 200) {
				InputStream is = conn.getInputStream();
				outputStream = context.openFileOutput("server_address_list.txt", Context.MODE_PRIVATE);
				int len = is.available(); // 当前可直接读取的字节数
				// 可读字节数为0时使用默认大小，避免读取长度为0而无法结束
				byte[] buffer = new byte[len > 0 ? len : 1024];
				int count = 0;
				// Reads until -1, counting the bytes as they are written to the file.
				while ((len = is.read(buffer)) != -1) {
					count += len;
					outputStream.write(buffer, 0, len);
				}
				// A body shorter than the declared length, such as 1500 of 2048 bytes, gives -1,
				// but the partial file is still left in place.
				if (count != contentLen) {
					num = -1;
				}
				is.close();
			} else {
				num = -1;
			}
			conn.disconnect();
		} catch (FileNotFoundException e) {
			num = -1;
			Log.i(TAG, "**" + e.toString());

		} catch (IOException e) {
			num = -1;
			Log.i(TAG, "**" + e.toString());
		} catch (Exception e) {
			num = -1;
			Log.i(TAG, "**" + e.toString());
		} finally {
			if (outputStream != null) {
				try {
					outputStream.flush();
					outputStream.close();
				} catch (IOException e) {
					Log.i(TAG, e.toString());
				}
			}
		}
		return num;
	}

}
