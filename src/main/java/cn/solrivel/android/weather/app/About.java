/*
 * Presents an about screen with two image buttons and an email text, each handing off to another
 * app. onCreate inflates the layout, lets Tools.setBackGroundImage size the background from the
 * display metrics, then init finds the views, picks each button's artwork from a string resource
 * and attaches the three listeners held in fields. The buttons open URLs read from string
 * resources through an app chooser, and the email text starts a mailto send intent.
 */
package cn.solrivel.android.weather.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrivel.android.weather.utils.Tools;

/**
 * About
 */
public class About extends Activity{
    Context context;
	private static final String ABOUT_TO_SINA_T="SinaT";
	private static final String ABOUT_TO_TWITTER="Twitter";
	private static final String ABOUT_TO_FACEBOOK="Facebook";
	private static final String ABOUT_TO_MMWEATHER_BLOG="MMweatherBlog";
	private ImageButton mmweatherT;
	private ImageButton mmweatherBlog;
	private TextView aboutEmail;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
        context=this;
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        RelativeLayout rl=(RelativeLayout)findViewById(R.id.rl_about);
        Tools.setBackGroundImage(context,dm,rl);
		// init must follow setContentView, because findViewById only finds views in the inflated
		// layout.
		init();
	}
	
	private void init(){
		mmweatherT=(ImageButton)findViewById(R.id.mmweather_t);
		mmweatherBlog=(ImageButton)findViewById(R.id.mmweather_blog);
		aboutEmail=(TextView)findViewById(R.id.about_email);
		// The resource value is matched case-insensitively, so "twitter" or "TWITTER" selects the
		// Twitter artwork; "SinaT" and any other value get the Sina artwork.
		if(ABOUT_TO_TWITTER.equalsIgnoreCase(getString(R.string.about_btn_mmweather_t))){
			mmweatherT.setBackgroundResource(R.drawable.about_to_twitter);
		}else if(ABOUT_TO_SINA_T.equalsIgnoreCase(getString(R.string.about_btn_mmweather_t))){
			mmweatherT.setBackgroundResource(R.drawable.about_to_sina_t);
		}else{
			mmweatherT.setBackgroundResource(R.drawable.about_to_sina_t);
		}
		// The second button follows the same rule: "facebook" in any case gives the Facebook
		// artwork, and anything else gives the blog artwork.
		if(ABOUT_TO_FACEBOOK.equalsIgnoreCase(getString(R.string.about_btn_mmweather_blog))){
			mmweatherBlog.setBackgroundResource(R.drawable.about_to_facebook);
		}else if(ABOUT_TO_MMWEATHER_BLOG.equalsIgnoreCase(getString(R.string.about_btn_mmweather_blog))){
			mmweatherBlog.setBackgroundResource(R.drawable.about_to_solrivel_blog);
		}else{
			mmweatherBlog.setBackgroundResource(R.drawable.about_to_solrivel_blog);
		}
		// The listener fields are built by field initializers before onCreate runs, so they are
		// already set here.
		mmweatherT.setOnClickListener(mmweatherTListener);
		mmweatherBlog.setOnClickListener(mmweatherBlogListener);
		aboutEmail.setOnClickListener(aboutEmailListener);
	}
	
	private View.OnClickListener mmweatherTListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			connectionHttp(getResources().getString(R.string.about_url_mmweather_t));
		}
	};
	
	private View.OnClickListener mmweatherBlogListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			connectionHttp(getResources().getString(R.string.about_url_mmweather_blog));
		}
	};
	
	private View.OnClickListener aboutEmailListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Use the Intent action,To sending mail
	        Uri uri = Uri.parse("mailto:" + getResources().getString(R.string.about_text_email));
	        Intent intent = new Intent(Intent.ACTION_SENDTO,uri);
	        startActivity(intent);
		}
	};
	
	/**
	 * intent to url
	 * @param url
	 */
	private void connectionHttp(String url){
		Intent intent = new Intent(Intent.ACTION_VIEW);   
		intent.setData(Uri.parse(url));   
		// A chooser with a null title wraps the view intent, so the user is asked each time which
		// app opens the URL.
		intent = Intent.createChooser(intent, null);      
		startActivity(intent);    
	}
}
