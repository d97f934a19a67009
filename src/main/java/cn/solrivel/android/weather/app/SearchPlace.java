/*
 * Handles a place-search intent. It shows a progress dialog, runs the lookup on a
 * ProgressThreadSearch worker, and lets mHandler either fill the result list or close the screen
 * with a toast. doSearchQuery saves the query as a recent suggestion. It then tries
 * Tools.getDataFromGeocode, falls back to a GeoNames search URL, and parses the "geonames" array
 * into row maps. MyAdapter draws each map as a title plus a country--region line, and tapping a
 * row broadcasts that place as JSON and finishes the activity. The worker hands its list back in a
 * Message, while failure reasons travel through the shared error, emptyMessageId and
 * noNetworkMessageId fields.
 */
package cn.solrivel.android.weather.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrivel.android.weather.utils.Globals;
import cn.solrivel.android.weather.utils.StringUtils;
import cn.solrivel.android.weather.utils.Tools;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchPlace extends Activity {
	public static final String TAG = "SearchPlace";
	/**
	 * Search results, one map per place with keys such as name, countryName, adminName1 and
	 * alternateNames; set by the handler and read by MyAdapter.
	 */
	private List<HashMap<String, Object>> mData = null;

	/**
	 * Non-null only while a search runs, so the handler and onDestroy can each dismiss it without
	 * dismissing it twice.
	 */
	private ProgressDialog progressDialog = null;

	Context context;

	/**
	 * Dialog title and message, loaded in onCreate and reused by onNewIntent.
	 */
	private String title;
	private String content;
	private String error = null;

	/**
	 * String resource ids that record why a search returned nothing; 0 means no such reason was
	 * recorded.
	 */
	int emptyMessageId = 0;
	int noNetworkMessageId = 0;

	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs on the main thread with the result that ProgressThreadSearch sends, which it
			// stores in mData. A non-empty result fills the list; otherwise one toast is shown and
			// the activity closes. The error precedence is exception text first, then the
			// empty-result string, then the no-network string, then a fallback.
			mData = (List<HashMap<String, Object>>) msg.obj;
			if (mData != null && mData.size() > 0) {
				MyAdapter adapter = new MyAdapter(context);
				ListView listView = (ListView) findViewById(R.id.searchResultListView);
				listView.setAdapter(adapter);
			} else {
				if (StringUtils.isNotEmpty(error)) {
					Tools.showToast(context, R.drawable.toast_error, error);
					finish();
				} else if (emptyMessageId != 0) {
					Tools.showToast(context, R.drawable.toast_error, emptyMessageId);
					finish();
				} else if (noNetworkMessageId != 0) {
					Tools.showToast(context, R.drawable.toast_error, noNetworkMessageId);
					finish();
				} else {
					emptyMessageId = R.string.location_empty_value;
					Tools.showToast(context, R.drawable.toast_error, emptyMessageId);
					finish();
				}
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "=================in SearchPlace=========");
		context = this;
		setContentView(R.layout.searching_place);
		
		title = getResources().getString(R.string.progress_title);
		content = getResources().getString(R.string.progress_content);
		
		Intent queryIntent = getIntent();
		final String queryAction = queryIntent.getAction();
		// Only a search intent starts a lookup; any other launch shows just the layout.
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			// Indeterminate dialog that the handler dismisses once the worker posts its result.
			progressDialog = ProgressDialog.show(context, title, content, true);
			new ProgressThreadSearch(queryIntent, "onCreate()", mHandler)
					.start();
		}
		display_port_land();
	}

	@Override
	public void onNewIntent(final Intent newIntent) {
		super.onNewIntent(newIntent);
		final String queryAction = newIntent.getAction();
		Log.i(TAG, "in onNewIntent--------=" + queryAction);
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			// A new search into the running instance replaces progressDialog with a fresh dialog
			// and starts another worker, whose result comes back through the same handler.
			progressDialog = ProgressDialog.show(context, title, content, true);
			new ProgressThreadSearch(newIntent, "onNewIntent()", mHandler)
					.start();
		}
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		super.onDestroy();
		if (mData != null)
			mData = null;
		// Dismissed here so the dialog does not outlive the activity's window while a search is
		// still running.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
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

	@Override
	public void finish() {
		Log.i(TAG, "finish()");
		super.finish();
	}

	/**
	 * Runs on the worker thread. It returns null on failure, no network or no matches. The reason
	 * is recorded in error, emptyMessageId or noNetworkMessageId for the handler to read.
	 */
	private List<HashMap<String, Object>> doSearchQuery(Intent queryIntent,
			String entryPoint) {
		List<HashMap<String, Object>> listData = null;
		String queryString = queryIntent.getStringExtra(SearchManager.QUERY);
		Log.i(TAG, "in doSearchQuery=" + queryString + "  entryPoint="
				+ entryPoint);
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
				SearchSuggestionSampleProvider.AUTHORITY,
				SearchSuggestionSampleProvider.MODE);
		suggestions.saveRecentQuery(queryString, null);

		String url = null;
		// One entry of the geonames array is picked at random for each query and sent as the
		// username parameter.
		String strGeoname[] = getResources().getStringArray(R.array.geonames);
		Random random = new Random();
		int i = random.nextInt(strGeoname.length);
		try {
			// maxRows=5 caps the list at five places, and the query is URL-encoded so spaces and
			// non-ASCII names survive, e.g. "New York" becomes q=New+York.
			url = "http://api.geonames.org/searchJSON" + "?q="
					+ URLEncoder.encode(queryString, "utf-8")
					+ "&username=" + strGeoname[i]
					+ "&maxRows=5&style=full";
		} catch (UnsupportedEncodingException e1) {
			// If UTF-8 encoding is unavailable, the raw query goes into the URL and the exception
			// text is kept in error.
			error = e1.toString();
			url = "http://api.geonames.org/searchJSON" + "?q=" + queryString
					+ "&username=" + strGeoname[i]
					+ "&maxRows=5&style=full";
		}
		boolean isConn = Tools.isNetworkAvailable(SearchPlace.this);
		if (isConn) {
			try {
				// The geocode lookup is tried first; the GeoNames URL is fetched only when it
				// returns null.
				String result = Tools
						.getDataFromGeocode(context, queryString);
				if (result == null)
					result = Tools.getDataByUrl2(url);
				// A reply of "-1" means no match. If both lookups return null, trim throws and the
				// catch-all below records the exception text in error.
				if ("-1".equals(result.trim()))
					emptyMessageId = R.string.location_empty_value;
				else {
					HashMap<String, Object> data = Tools.parseJSONData2HashMap(result);
					// Without a geonames key, listData stays null and no reason is set, so the
					// handler falls back to location_empty_value.
					if (data.containsKey("geonames"))
						listData = Tools.parseJSONData2List(data.get(
								"geonames").toString());
				}
			} catch (JSONException e) {
				error = e.toString();
			} catch (UnsupportedEncodingException e) {
				error = e.toString();
			} catch (IOException e) {
				error = e.toString();
			} catch (Exception e) {
				error = e.toString();
			}
		} else {
			// With no network nothing is fetched, and the handler shows alert_load_error.
			noNetworkMessageId = R.string.alert_load_error;
		}
		return listData;
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData != null ? mData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Rows are bound straight from mData in getView, so items and ids go unused.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Child views are inflated and cached only for a new row; recycled rows reuse the
			// ViewHolder stored in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_adapter, null);
				holder.view = convertView;
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String strCity = null;
			final Map<String, Object> mapObj = mData.get(position);

			holder.img.setBackgroundResource(R.drawable.logo);

			List<HashMap<String, Object>> listHMData3 = null;
			// alternateNames holds localized names; any parse or missing-value exception is logged
			// and the place's own name is used instead.
			try {
				if (mapObj.containsKey("alternateNames"))
					listHMData3 = Tools.parseJSONData2List(mapObj.get(
							"alternateNames").toString());
			} catch (JSONException e) {
				Log.i(TAG, e.toString());
			} catch (NullPointerException e){
				Log.i(TAG, e.toString());
			} catch (Exception e) {
				Log.i(TAG, e.toString());
			}
			if (listHMData3 != null && listHMData3.size() > 0) {
				HashMap<String, Object> datas;
				int len = listHMData3.size();
				int j;
				// Prefers the alternate name whose lang matches Globals.local's language, else the
				// first English one. Example: with locale language zh and entries en and zh, the
				// zh name is shown; with only en and fr, the en name is shown.
				for (j = 0; j < len; j++) {
					datas = listHMData3.get(j);
					String language = datas.get("lang").toString().trim();
					if (language.equals(Globals.local.getLanguage())) {
						strCity = datas.get("name").toString();
						break;
					}
				}
				if (strCity == null) {
					Log.e(TAG, "strCity is null .....");
					for (j = 0; j< len; j++) {
						datas = listHMData3.get(j);
						if(datas.get("lang").toString().trim().equals("en")) {
							strCity = datas.get("name").toString();
							break;
						}
					}
				}
			}
			
			// Falls back to the place's own name when no alternate name was chosen.
			if (StringUtils.isEmpty(strCity))
				strCity = (String)mapObj.get("name");
			holder.title.setText(strCity);
			StringBuffer sbInfo = new StringBuffer();
			// The info line reads country--first-level region, e.g. "China--Beijing".
			sbInfo.append((String) mapObj.get("countryName")).append("--")
					.append((String) mapObj.get("adminName1"));
			holder.info.setText(sbInfo.toString());
			// The listener is set again on every bind, so a recycled row points at its new place;
			// mapObj is final so the listener captures this row's map.
			holder.view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showInfo(new JSONObject(mapObj).toString());
				}
			});
			return convertView;
		}

		public final class ViewHolder {
			public View view;
			public ImageView img;
			public TextView title;
			public TextView info;
			public Button viewBtn;
		}
	}

	public void showInfo(String clickInfo) {
		// Broadcasts the chosen place under the "click" extra to receivers of this action, then
		// closes the search screen.
		Intent intent = new Intent("MMWeather_set_place");
		intent.putExtra("click", clickInfo);
		sendBroadcast(intent);
		finish();
	}

	class ProgressThreadSearch extends Thread {
		private Handler mHandler = null;
		private Intent mIntent = null;
		private String mStr = null;

		ProgressThreadSearch(Intent intent, String entryPoint, Handler handler) {
			mIntent = intent;
			mStr = entryPoint;
			mHandler = handler;
		}

		public void run() {
			// The result goes with the message, so mData, which the list reads, changes only on the
			// main thread.
			mHandler.obtainMessage(0, doSearchQuery(mIntent, mStr)).sendToTarget();
		}
	}

	/**
	 * Sets the ll_search layout's background through Tools.setBackGroundImage using the screen's
	 * display metrics, in either orientation.
	 */
	private void display_port_land() {
		// 获取屏幕分辨率
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_search);
		// 拿到当前状态，是横向还是纵向
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Tools.setBackGroundImage(context, dm, ll);
		} else {
			Tools.setBackGroundImage(context, dm, ll);
		}
	}
}
