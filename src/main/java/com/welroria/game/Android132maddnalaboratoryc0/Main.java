/*
 * Hosts a full-screen landscape WebView game that loads a bundled asset page about two seconds
 * after creation, with ad views pinned to the top and bottom edges. onCreate wires everything
 * together: it sets the WebView settings and clients, sends a start statistic, schedules the
 * delayed page load, adds the ads, and asks a server for a layout code. The reply is parsed on the
 * HTTP client's callback and handed to a main-thread Handler. That Handler moves the WebView below
 * the top ad or up to the top edge. Lifecycle callbacks keep the static isRunning flag in step and
 * forward pause and resume to the WebView through reflection.
 */
package com.welroria.game.Android132maddnalaboratoryc0;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nowistech.game.NowisAdController.NowisAdView2;
import com.nowistech.game.NowisAdController.NowisHttpClient;
import com.nowistech.game.NowisAdController.NowisResponseHandler;
import com.nowistech.game.NowisAdController.NowisStat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Main extends Activity {
	/**
	 * Menu item ids and dialog ids live in separate id spaces, so EXIT_MENU_ID and DIALOG_HELP can
	 * share Menu.FIRST without clashing.
	 */
	private static final int EXIT_MENU_ID = Menu.FIRST;
	private static final int DIALOG_HELP = Menu.FIRST;
	private static final int HELP_MENU_ID = Menu.FIRST + 1;
	WebView mWebView;
	Handler handler;
	private LinearLayout mLoadingLayout;
	private Button mBtnReload;
	/**
	 * Static and shared by every instance of the class; it is true from onCreate or onResume until
	 * the next onPause.
	 */
	public static boolean isRunning = false;
	/**
	 * Written by the layout-code response handler just before it signals getLayoutCodeHandler,
	 * which reads it.
	 */
	protected int mLayoutCode;
	
	/**
	 * Created during field initialisation while the activity is being built on the main thread, so
	 * its messages are handled on that thread's looper.
	 */
	final Handler getLayoutCodeHandler = new Handler() {    
		@Override    
		public void handleMessage(Message msg) {     
    	    // Update the WebView layout on the main thread.      
		    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			final float scale = getResources().getDisplayMetrics().density;
			// Code 1 puts the WebView at the top edge; any other value leaves a 50dp gap for the
			// top ad, e.g. 100 px when density is 2.0.
			if(mLayoutCode == 1)
				lp.setMargins(0, 0, 0, 0);
			else {
				lp.setMargins(0, (int) (50 * scale), 0, 0);
			}
			mWebView.setLayoutParams(lp);				
		}
	};		
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.main);
        
        // NowisStat is a singleton, and it is initialised here before any of its getters or
        // sendStat are called below.
        NowisStat.getInstance().init(Main.this);
        
        mWebView = this.findViewById(R.id.webview);        
        WebSettings webSettings = mWebView.getSettings();
        
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginsEnabled(true);
        webSettings.setJavaScriptEnabled(true);             
        
     	mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {   
            	// When the page reports 100 percent, the loading indicator is hidden and the
            	// WebView is shown; earlier progress values change nothing.
            	if (progress >= 100) {
            		mLoadingLayout = findViewById(R.id.fullscreen_loading_indicator);
            		mLoadingLayout.setVisibility(View.GONE);
            		view.setVisibility(View.VISIBLE);
            	}
            }
        });   
     	
     	mWebView.setWebViewClient(new WebViewClient(){
     		@Override  
     		public boolean shouldOverrideUrlLoading(WebView view, String url) {  
     		    // Returning true in both branches means the WebView never navigates by itself; a
     		    // URL that passes the check is loaded explicitly into the same view, and one that
     		    // fails is dropped.
     		    if (!isLoadableUrl(url)) {
     		        return true;
     		    }
     		    view.loadUrl(url);  
     		  
     		    return true;  
     		}	
     		
     		@Override
     		public void onReceivedError(WebView view, int errorCode,
     				String description, String failingUrl) {
     		}
	}); 	
     	
     	NowisStat.getInstance().sendStat(NowisStat.action_start_game);
        
       	String postString =
     		   	"launcher_game_id="+NowisStat.getInstance().getMGameId()
     		   	+"&running_game_id="+NowisStat.getInstance().getMGameId()
     		   	+"&device_id="+NowisStat.getInstance().getMDeviceId()
     		   	+"&region="+NowisStat.getInstance().getMRegionId()
     		   	+"&channel="+NowisStat.getInstance().getMChannelId()
     		   	+"&version="+NowisStat.getInstance().getMVersion()
    			+"&packageName="+Main.this.getPackageName()
    			+"&android_os="+Build.VERSION.RELEASE
    			+"&build_model="+Build.MODEL
    			+"&build_board="+Build.BOARD
    			+"&build_brand="+Build.BRAND
    			+"&build_CPU_abi="+Build.CPU_ABI
    			+"&build_device="+Build.DEVICE
    			+"&build_display="+Build.DISPLAY;
        
		if (NowisStat.getInstance().getMChannelId() == null)
			NowisStat.getInstance().setMContext(this);       

     	// A background thread waits 2000 ms and then posts the asset load back to the UI thread,
     	// because WebView calls must run on the thread that owns the view. If the sleep is
     	// interrupted, the stack trace is printed and the page loads straight away.
     	new Thread() {
            public void run() {
                try{
                    // wait before loading the game page
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        mWebView.loadUrl("file:///android_asset/game.html");
                    }
                });
            };
        }.start();
        
        mBtnReload = findViewById(R.id.btnReload);
        mBtnReload.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mWebView.reload();
			}
        });     	
     	
		final float scale = getResources().getDisplayMetrics().density;
		
		NowisAdView2 adView = new NowisAdView2(this, null, "main_top");
		// The ad size is 320x50 dp converted to pixels, e.g. 480x75 px at density 1.5; the top
		// ad's 50dp height matches the margin used for layout codes other than 1.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (320*scale), (int) (50*scale));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adView.setLayoutParams(lp);
		RelativeLayout base = findViewById(R.id.base);
		base.addView(adView);
		
		NowisAdView2 adView2 = new NowisAdView2(this, null, "main_bottom");
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams((int) (320*scale), (int) (50*scale));
		lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adView2.setLayoutParams(lp2);
		base.addView(adView2);
		
		NowisResponseHandler responseHandler = new NowisResponseHandler(){
			public void handle(String messageBody) {
				// Trailing whitespace such as a final newline is stripped first, so that the
				// parsed number does not end with it.
				messageBody = messageBody.replaceAll("\\s+$","");
				Log.d("Nowis", messageBody);
				// Example: the reply "layoutCode=1&x=y" splits on '&' to "layoutCode=1", and the
				// text after '=' gives 1. A reply not starting with "layoutCode" is only logged.
				if(messageBody.startsWith("layoutCode")) {
					String[] str = messageBody.split("&");
					String layoutCode_str = str[0].substring(str[0].indexOf('=')+1);
					try {
						mLayoutCode = Integer.parseInt(layoutCode_str);
					} catch (NumberFormatException e) {
						Log.d("Nowis", e.getMessage());
						// If the value is not a number, the layout stays unchanged and the Handler
						// is never signalled.
						return;
					}
					
					getLayoutCodeHandler.sendEmptyMessage(0);			
				}
			}
		};
		
		getLayoutCode(getBundleAdPublisher(), getBundleChannelId(), responseHandler);	    
    }
 	
    private static boolean isLoadableUrl(String url) {
    	if (url == null) {
    		return false;
    	}
    	Uri uri = Uri.parse(url);
    	String scheme = uri.getScheme();
    	if (scheme == null || !"file".equalsIgnoreCase(scheme)) {
    		return true;
    	}
    	String path = uri.getPath();
    	return path != null && path.startsWith("/android_asset/") && !path.contains("..");
    }
 	
    /**
     * Builds a GET query from bundle meta-data, the NowisStat version, the SIM country ISO and the
     * device id. The values are concatenated as they stand, and the request is sent with an empty
     * post body. The reply reaches the handler passed in.
     */
    private void getLayoutCode(String ad_id, String channel_id, NowisResponseHandler responseHandler) {
    	String game_id = getBundleGameId();
    	NowisHttpClient httpClient = new NowisHttpClient();
		httpClient.setResponseHandler(responseHandler);
		
		String region_id;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		region_id = tm.getSimCountryIso();
		
		String urlString = "http://www.game-portal.example/game/getLayoutCode.php"
		+ "?game_id=" + game_id 
		+ "&ad_id=" + ad_id
		+ "&channel_id=" + channel_id
		+ "&version=" + NowisStat.getInstance().getMVersion()
		+ "&region_id=" + region_id
		+ "&device=" + tm.getDeviceId();
		
		String postString = "";

		httpClient.sendHttpRequest(urlString, postString);
	}
     
	/**
	 * Reads NOWIS_AD_PUBLISHER from the application's manifest meta-data. If the package lookup
	 * fails, the initial empty string is returned. If the key is absent, getString returns null.
	 */
	private String getBundleAdPublisher() {
		// meta-data  
		ApplicationInfo ai;
		String AD_PUBLISHER = "";
		PackageManager pm = getPackageManager();
		try {
			ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA); 
			AD_PUBLISHER = ai.metaData.getString("NOWIS_AD_PUBLISHER"); 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();  
		} 
		return AD_PUBLISHER;
	}
	
	/**
	 * Same lookup as getBundleAdPublisher, but for the NOWIS_CHANNEL_ID key.
	 */
	private String getBundleChannelId() {
		// meta-data  
		ApplicationInfo ai;
		String CHANNEL_ID = "";
		PackageManager pm = getPackageManager();
		try {
			ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA); 
			CHANNEL_ID = ai.metaData.getString("NOWIS_CHANNEL_ID"); 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();  
		} 
		return CHANNEL_ID;
	}
	
	/**
	 * Same lookup as getBundleAdPublisher, but for the NOWIS_GAME_ID key; getLayoutCode uses it as
	 * game_id.
	 */
	private String getBundleGameId() {
		// meta-data  
		ApplicationInfo ai;
		String GAME_ID = "";
		PackageManager pm = getPackageManager(); 
		try {
			ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA); 
			GAME_ID = ai.metaData.getString("NOWIS_GAME_ID"); 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();  
		} 
		return GAME_ID;
	}
    
     
	/** Called when the activity is on pause */
    @Override 
    public void onPause() {
    	super.onPause();
    	isRunning = false;
    	// The WebView's own pause and resume are called by name through reflection; see
    	// callHiddenWebViewMethod.
    	callHiddenWebViewMethod("onPause");
    }
    
    /** Called when the activity is on resume */
    @Override 
    public void onResume() {
    	super.onResume();
    	isRunning = true;
    	callHiddenWebViewMethod("onResume");
    }
        
    /** Called when the activity is on destroy */
    @Override 
    public void onDestroy(){
    	super.onDestroy();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        // Help is added before Exit, so it appears first; both items get numeric and letter
        // shortcuts.
        menu.add(0, HELP_MENU_ID, 0, R.string.menu_help).setShortcut('1', 'z');        
        menu.add(0, EXIT_MENU_ID, 0, R.string.menu_exit).setShortcut('2', 'z');

        return true;
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
        case EXIT_MENU_ID:
			finish();
			return true;
        case HELP_MENU_ID:
        	// showDialog builds the dialog through onCreateDialog the first time and reuses it
        	// after that.
        	showDialog(DIALOG_HELP);
        	return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_HELP:
            dialog = new AlertDialog.Builder(Main.this)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.menu_help)
                .setMessage(R.string.help_text)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    				}
    	        }).create();
            break;
        default :
            // Ids other than DIALOG_HELP produce no dialog.
            dialog = null;        	
        }
        return dialog;
    }
    
    /**
     * Looks up a public no-argument WebView method with the given name and invokes it on mWebView.
     * Lookup or invocation failures are printed and then ignored, and nothing is done before the
     * WebView has been assigned.
     */
    private void callHiddenWebViewMethod(String name){
    	if (mWebView != null){
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(mWebView);
            } catch (NoSuchMethodException e) {
        		e.printStackTrace();
            } catch (IllegalAccessException e) {
        		e.printStackTrace();
            } catch (InvocationTargetException e) {
        		e.printStackTrace();
            }
        }
    }
}
