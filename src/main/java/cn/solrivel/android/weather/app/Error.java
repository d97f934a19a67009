/*
 * Shows the error text passed in the "text" extra and offers OK, app-settings and system-settings
 * buttons, while resetting preference state that Loading reads on its next start. onCreate wires
 * the views first, then opens three preference files. It consumes the one-shot "intent_to_setting"
 * flag to reveal the two settings buttons and wipes the whole "cn.solrivel.mmWeather" file. When
 * "create_widget" is set, it marks "clickToSettingActivity" and turns off location refresh.
 */
package cn.solrivel.android.weather.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrivel.android.weather.utils.StringUtils;

/**
 * Show error
 *
 */
public class Error extends Activity implements View.OnClickListener{
	Context context = null;
	ImageView ivError=null;
	TextView tvError=null;
	Button btnOk=null;
	Button btnSys=null;
	Button btnApp=null;
	private String errorStr=null;
	SharedPreferences prefs;
	SharedPreferences prefs1;
	SharedPreferences prefs2;
	SharedPreferences.Editor editor;
	SharedPreferences.Editor editor1;
	SharedPreferences.Editor editor2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_error);
		setContentView(R.layout.error);
		context=this;
		// init must run before the flag check below, which changes the visibility of the buttons
		// it finds.
		init();
	    prefs=getSharedPreferences("dl_server_ad_con", MODE_PRIVATE);
	    editor=prefs.edit();
	    prefs1=getSharedPreferences("cn.solrivel.mmWeather", MODE_PRIVATE);
	    editor1=prefs1.edit();
	    prefs2=getSharedPreferences("widget_info", MODE_PRIVATE);
	    editor2=prefs2.edit();
		// Loading sets this flag when no location is available; it is cleared at once, so the
		// settings buttons are revealed for one error screen only.
		boolean flag=prefs.getBoolean("intent_to_setting", false);
		if(flag){
		    btnSys.setVisibility(View.VISIBLE);
		    btnApp.setVisibility(View.VISIBLE);
            editor.putBoolean("intent_to_setting", false).commit();
		}
        // With no extras, or a null or empty "text", the text view keeps what the layout gives it.
        if(getIntent().getExtras()!=null){
        	errorStr=getIntent().getExtras().getString("text");
        	if(StringUtils.isNotEmpty(errorStr)){
    		    showError(errorStr);
        	}
            
        }
        // Clearing this file removes the saved place, so the next Loading start goes to Setting
        // unless "update_location_weather" is true.
        editor1.clear().commit();
        boolean flag2=prefs2.getBoolean("create_widget", false);
        if(flag2){
            editor2.putBoolean("clickToSettingActivity", true).commit();
            editor.putBoolean("update_location_weather", false).commit();
        }
	}
	
	/**
	 * Initialize the view
	 */
	private void init(){
	    ivError=(ImageView)findViewById(R.id.ivError);
	    tvError=(TextView)findViewById(R.id.tvError);
	    btnOk=(Button)findViewById(R.id.btnOk);
	    btnSys=(Button)findViewById(R.id.btnSysSetting);
	    btnApp=(Button)findViewById(R.id.btnAppSetting);
	    btnOk.setOnClickListener(this);
	    btnSys.setOnClickListener(this);
	    btnApp.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		switch(v.getId()){
		   case R.id.btnOk:
			   // This flag makes the next Loading start locate the device again instead of going
			   // to Setting; finish then closes this screen before the package restart is
			   // requested.
			   editor.putBoolean("update_location_weather", true).commit();
			   finish();
			   ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			   am.restartPackage(getPackageName());
			   break;
		   case R.id.btnAppSetting:
			   startActivity(new Intent(context,Setting.class));
			   finish();
			   break;
		   case R.id.btnSysSetting:
			   // Opens the system security settings screen by its explicit package and class name.
			   ComponentName comp = new ComponentName( "com.android.settings", "com.android.settings.SecuritySettings");
			   Intent mIntent = new Intent("/");
			   mIntent.setComponent(comp);
			   mIntent.setAction("android.intent.action.VIEW");
			   startActivityForResult(mIntent, 0);
			   finish();
			   break;
		}
	}
	
	private void showError(String errorStr){
        tvError.setText(errorStr);
	}
}
