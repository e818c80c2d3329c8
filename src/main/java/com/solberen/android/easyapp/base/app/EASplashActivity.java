package com.solberen.android.easyapp.base.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solberen.android.easyapp.EAConstants;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class EASplashActivity extends Activity{
	
	public static final String PARCEL_VIRTUAL_APP = "mVirtualApp";
	public static final String PARCEL_PARENT_APP_ID = "mParentAppID";
	public static final String PARCEL_PARENT_APP_NAME = "mParentAppName";
	public static final String PARCEL_SHOULD_SHOUW_SPLASH_TOAST = "mShouldShowSplashToast";
	public static final String PARCEL_ROOT_APP_DIRECTORY = "rootDirectoryPath";
	public static final String PARCEL_ALLOW_BACK = "mAllowBack";
	public static final String PARCEL_VIRTUAL_BUNDLE = "virtualAppBundle";
	
	//Asset constants
	private static final int EA_SPLASH_COUNTDOWN = 2; //time until eas launches on a splash with a single virtual app
	private static final String EA_SPLASH_BG = "apps/<va>/Default100.png";
	private static final String EA_SPLASH_LOGO = "apps/<va>/logo1024.png";
	
	private View mBackground = null;
	private KillableRunnable mCountdownRunnable;
	private boolean mLayoutStylePhysical = true;
	private ArrayList<EAVirtualApp> mVirtualAppList;
	private ArrayList<String> mVirtualAppDisplayIDs;
	private String mParentAppID = null;
	private String mParentAppName = null;
	private boolean mShouldShowSplashToast = true;
	private String rootResourceDirectory = null;
	private ProgressBar binnysProgressBar;
	private LinearLayout progressContainer;
	private int mProgressStatus = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
	
        
        // A brought-to-front intent means this activity is already running in its task, so this
        // instance finishes before building a second splash.
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
        	//activity was brought to front and not created.
        	//Thus finish before we create anything
        		finish();
        } else {
            EAConstants.setOnEmulator(getIntent());
            
            if(savedInstanceState == null){
	            mShouldShowSplashToast = true;
            } else {
            	// Restores the flag written in onSaveInstanceState, so a recreated splash keeps
            	// its earlier toast decision.
            	mShouldShowSplashToast = savedInstanceState.getBoolean(PARCEL_SHOULD_SHOUW_SPLASH_TOAST);
            }
            
            
            //create splashscreen for multipile apps and launch virtual app if only one app is defined
    		Intent intent = getIntent();
    		
    		if (intent != null) {
    			String rootDirectoryPath = intent
    					.getStringExtra(PARCEL_ROOT_APP_DIRECTORY);
    			// An empty path counts as no path, so the app's own assets under "apps" are used.
    			if (rootDirectoryPath != null && rootDirectoryPath.length() > 0) {
    				rootResourceDirectory = rootDirectoryPath;
    			} 	
    		}
            

            mBackground = findViewById(R.id.splash_background);
            String[] virtualAppList = null;
            mVirtualAppDisplayIDs = new ArrayList<String>();
    		//get a list of all the children in the virtual apps root, each this contains once directory
    		//with a name related to each virtual app
            if (rootResourceDirectory == null) {
            	try {
    				virtualAppList = getBaseContext().getAssets().list("apps");
    			} catch (IOException e1) {
    				e1.printStackTrace();
    			}
    		} else {
    		  //Instead of reading from the assets from this app, read from the provided root directory. 		
    		  String fullPath = rootResourceDirectory + "apps";
              File clientAppRootDir = new File(fullPath);
              virtualAppList = clientAppRootDir.list();
    		}
    		 
    		try {
				mVirtualAppList = bootStrap(virtualAppList);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
    		
                                      		
    		//if only one app display it at startup
    		if(mVirtualAppDisplayIDs.size() == 1) {
    			mShouldShowSplashToast = false;
    		}

    		//customizing UI of SplashScreen
    		// Without a parent app id from bootstrap.json the generated screen is drawn.
    		if ("2670".equals(mParentAppID)) {
    			mBackground.setBackgroundResource(R.drawable.teasetea_splash_image);
    		}else if("2669".equals(mParentAppID)) {
    			// show splash screen and display progress bar.
    			mBackground.setBackgroundResource(R.drawable.binnys_splash);
                binnysProgressBar = (ProgressBar)findViewById(R.id.binnys_progress_bar);
                progressContainer = (LinearLayout)findViewById(R.id.binnys_progress_container);
                progressContainer.setVisibility(View.VISIBLE);
                
                // set the progress bar color to white.
                binnysProgressBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                
    			// Start lengthy operation in a background thread
    		    new Thread(new Runnable() {
    		        public void run() {
    		            // Ten steps of 10 every 200 ms take the bar from 0 to 100 in about two
    		            // seconds.
    		            while (mProgressStatus < 100) {
    		                try {
    		                	Thread.sleep(200); // sleep for 200ms
    		                	mProgressStatus += 10;
    		                    // Update the progress bar
    		                	binnysProgressBar.setProgress(mProgressStatus);
    		                } catch (InterruptedException e) {
    		                    e.printStackTrace();
    		                }
    		            }
    		        }
    		    }).start();
    			
    		} else{
    			Bitmap splashBitmap = buildSplashScreen();
    			mBackground.setBackgroundDrawable(new BitmapDrawable(splashBitmap));
    		}
    		
    		mBackground.setOnTouchListener(new View.OnTouchListener(){
    	        Display display;
    	        int height;
    			
    			{
    				display = getWindowManager().getDefaultDisplay();
    				// Each displayed app gets an equal horizontal band, the same split
    				// buildSplashScreen draws. For example, 1200 px over 3 apps gives 400 px
    				// bands. With no app listed the whole screen is one band.
    				height = display.getHeight() / Math.max(1, mVirtualAppDisplayIDs.size());
    			}
    			
    			@Override
				public boolean onTouch(View v, MotionEvent event) {    				
    				v.performClick();
    				    				    				
					float y = event.getRawY();
        			int virtualAppSelected = 0;

    				// The index is the number of whole bands above the touch. For example, with
    				// 400 px bands, y = 950 gives index 2.
    				while(y > height){
    					y = y - height;
    					virtualAppSelected ++;
    				}

    				// With no app listed there is nothing to launch.
    				if(virtualAppSelected >= mVirtualAppDisplayIDs.size()){
    					return false;
    				}
    				String id = mVirtualAppDisplayIDs.get(virtualAppSelected);
    				for(int i = 0; i < mVirtualAppList.size(); i++){
    					if(id.equals(mVirtualAppList.get(i).getVirtualAppID())){
    						// Taps only launch when several apps are listed; a single app is
    						// launched by the countdown. allowBack is true, so the splash stays on
    						// the back stack.
    						if(mVirtualAppDisplayIDs.size() > 1){
                        		launchBaseMainWithBundle(i, null, true);
                        		break;
        					}
    					}
    				}
    				return false;
    			}
    		});
    		
    		// A notification bundle skips selection: the first app starts at once and the splash
    		// finishes.
    		Bundle notificationBundle = getIntent().getBundleExtra("notification_bundle");
    		if (notificationBundle != null) {
    			mShouldShowSplashToast = false;
        		launchBaseMainWithBundle(0, notificationBundle, false);
    		}
    		
        }
    }	


	@Override
    protected void onResume() {
        super.onResume();

        // A countdown starts only for a single displayable app. One killed by onPause is replaced,
        // so coming back restarts the wait.
        if((mCountdownRunnable == null || mCountdownRunnable.mKilled) && mVirtualAppDisplayIDs.size() == 1){
			mCountdownRunnable = new KillableRunnable(){};
			Log.v("EA_LOGGING", "Launching new countdown runnable from onResume");
            // 2 s * 1000 = 2000 ms delay.
            new Handler().postDelayed(mCountdownRunnable, (long)(EA_SPLASH_COUNTDOWN * 1000));
        }
        
        if (mShouldShowSplashToast && (rootResourceDirectory != null && rootResourceDirectory.length() > 0)){
	        Toast.makeText(this, 
	        		"Choose a location to start the app. To return to this screen, shake the device or tap the back button. \nPress back button to return to previewer." 
	        		,Toast.LENGTH_LONG).show();
        	
        } else if(mShouldShowSplashToast){
	        Toast.makeText(this, 
	        		"Choose a location to start the app. To return to this screen: shake the device or tap the back button." 
	        		,Toast.LENGTH_LONG).show();
        }
        
    }
	
	@Override 
	protected void onPause(){
		super.onPause();
		
		//if paused, kill the countdown
		if(mCountdownRunnable != null){
			mCountdownRunnable.kill();
		}
	}
	
	/**
	 * Fits a logo into one band of screenHeight, keeping its aspect ratio and a 10 px margin on
	 * the left and right, and centers it in band number place.
	 */
	private static Rect getBounds(int logoWidth, int logoHeight, int screenWidth, int screenHeight, int place, int virualAppCount){
		double scaling;
		//desired size of image
		int nw = screenWidth - 2*10;
		int nh = screenHeight;

		//scale image to appropriate size
		float sw = ((float)nw)/ logoWidth;
		float sh = ((float)nh)/ logoHeight;
		// Taking the smaller ratio keeps the whole logo inside the box without distortion.
		if(sw < sh){
			scaling = sw;
		} else {
			scaling = sh;
		}
			
		//adjust image dimentions
		nh = (int)(logoHeight * scaling);
		nw = (int)(logoWidth * scaling);
			
		//position of image
		int diffX = (screenWidth - 2 * 10) / 2 - nw / 2;
		
		//calculate center of upper half if two icons or center if only one icon
		int diffY = screenHeight/2 + place * screenHeight - nh/2;
		
		return new Rect(diffX + 10, diffY, diffX + nw + 10, diffY + nh);
	}
	
	/**
	 * The posted runnable is not removed from the Handler. It checks mKilled when it runs, and
	 * onPause sets that flag so a paused splash does not launch.
	 */
	private abstract class KillableRunnable implements Runnable{
		public boolean mKilled = false;
		
		public void run(){
			if(!mKilled){
				// The one displayed app is found by id, as the full list may also hold the hidden
				// parent app.
				for(int i = 0; i < mVirtualAppList.size(); i++){
					if(mVirtualAppDisplayIDs.get(0).equals(mVirtualAppList.get(i).getVirtualAppID())){
						EASplashActivity.this.launchBaseMainWithBundle(i, null, false);
						break;
					}
				}
			}
		}
		
		public void kill(){
			mKilled = true;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putBoolean(PARCEL_SHOULD_SHOUW_SPLASH_TOAST, mShouldShowSplashToast);
	}
	
	/**
	 * Reads bootstrap.json for the parent app id and layout style, then loads each app's
	 * config.json. It also fills mVirtualAppDisplayIDs. A missing bootstrap.json and JSON errors
	 * are only logged, which leaves the id null and the layout physical.
	 */
	private ArrayList<EAVirtualApp> bootStrap(String[] virtualAppList) throws IOException{
		
		ObjectMapper mapper = new ObjectMapper();
		try {
			String bootstrap = EAAssetManager.getTextAsString(this,
					rootResourceDirectory, "bootstrap.json");

			Map<String, Object> userData = mapper.readValue(bootstrap, Map.class);
			mParentAppID = (String)userData.get("physicalAppId");
			
			String layoutStyle = (String)userData.get("appLayout");
			// Any appLayout value other than "virtual", or none, keeps the physical default.
			if("virtual".equals(layoutStyle)) mLayoutStylePhysical = false;
		} catch (JsonParseException e) {
			Log.e("EA_LOGGING", "Error reading bootstrap.json JSON data");
		} catch (JsonMappingException e) {
			Log.e("EA_LOGGING", "Error mapping bootstrap.json");
		} catch (IOException e) {
			Log.e("EA_LOGGING", "Error reading data from bootstrap.json. Check to make sure it exists");
		}
			
		ArrayList<EAVirtualApp> virtualApps = new ArrayList<EAVirtualApp>();
		// A failed listing, or a root directory without an apps folder, gives no apps.
		if (virtualAppList == null) {
			return virtualApps;
		}
		for (String vAppFilepath: virtualAppList) {
					EAVirtualApp vApp = new EAVirtualApp(
							EAAssetManager.getTextAsString(this, rootResourceDirectory,
									"apps/" + vAppFilepath + "/config.json"));
					
					virtualApps.add(vApp);
					
					// The parent name comes from the config whose id matches physicalAppId.
					if(vApp.getVirtualAppID().equals(mParentAppID))
						mParentAppName = vApp.getVirtualAppName();
					
					
					// The physical layout lists every app; the virtual layout hides the parent app
					// from selection.
					if(mLayoutStylePhysical || !(vApp.getVirtualAppID().equals(mParentAppID)))
						mVirtualAppDisplayIDs.add(vApp.getVirtualAppID());
		}
		
		return virtualApps;
		
	}
	
	/**
	 * Draws one band per displayed app, each with a tiled background and a centered logo, into a
	 * bitmap the size of the screen.
	 */
	private Bitmap buildSplashScreen(){
		Display display = getWindowManager().getDefaultDisplay();
		
		int maxHeight = display.getHeight();
		int maxWidth = display.getWidth();

		Bitmap output = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
		int length = mVirtualAppDisplayIDs.size();
		
		Canvas canvas = new Canvas(output);
		
		//Loop over all displayable applications, if two apps then decide which icon is closest
		//to the top and which one closest to the bottom
		for(int i = 0; i < length; i++){
			
			String vID = mVirtualAppDisplayIDs.get(i);

			// With several apps, the parent's band is left undrawn. A lone parent app is still
			// drawn.
			if(vID.equals(mParentAppID) && length > 1){
				continue;
			}
			int height = maxHeight / length;
			
			EAAssetManager assetManager = ((EABaseApplication)getApplication()).getAssetManager();
			
			Bitmap splashBitmap = assetManager.getImageFileAsBitmap(this, rootResourceDirectory,
		    		EA_SPLASH_BG, vID);
			
			Bitmap logoBitmap = assetManager.getImageFileAsBitmap(this, rootResourceDirectory,
		    		EA_SPLASH_LOGO, vID);
			
			Rect logoScaledRect = getBounds(logoBitmap.getWidth(), logoBitmap.getHeight(), maxWidth, height, i, mVirtualAppDisplayIDs.size());			
			logoBitmap = Bitmap.createScaledBitmap(logoBitmap, logoScaledRect.right, logoScaledRect.bottom, true);
			
			BitmapDrawable backgroundDrawabe = new BitmapDrawable(splashBitmap);
			backgroundDrawabe.setTileModeXY(Shader.TileMode.REPEAT , Shader.TileMode.REPEAT);
			BitmapDrawable logoDrawable = new BitmapDrawable(logoBitmap);
			
			// The band bounds match the touch bands computed in the onTouch listener.
			backgroundDrawabe.setBounds(0, i * height, maxWidth, (i+1) * height);
			logoDrawable.setBounds(logoScaledRect);
			
			backgroundDrawabe.draw(canvas);
	    	logoDrawable.draw(canvas);								
		}

		return output;
		
	}
	
	/**
	 * Launch EABaseMain with the correct parcel attached passing information about
	 * the selected virtual app.
	 */
	private void launchBaseMainWithBundle(int selectedBundleIndex, Bundle withNotificationBundle, boolean allowBack){
		Bundle wrapperBundle = new Bundle();
		Intent intent = new Intent(this, EABaseMain.class);
		
		EAVirtualApp app = mVirtualAppList.get(selectedBundleIndex);
		// For this parent id, if no home store has been saved yet, the same extras go to the
		// location activity instead of EABaseMain.
		if (mParentAppID != null && (mParentAppID.equals("2669"))) { // app that needs a home store selected first
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EASplashActivity.this);
			String storeName = pref.getString("binnysHomeStoreName", null);
			
			if (storeName == null) {
				System.out.println("ROBIN storeName is null");
				intent = new Intent(EASplashActivity.this, EABinnysLocationActivity.class);
			} 
		}
			
		Bundle options = new Bundle();
		options.putBoolean(PARCEL_ALLOW_BACK, allowBack);
		options.putParcelable(PARCEL_VIRTUAL_APP, app);
		options.putString(PARCEL_PARENT_APP_ID, mParentAppID);
		options.putString(PARCEL_PARENT_APP_NAME, mParentAppName);
		options.putString(PARCEL_ROOT_APP_DIRECTORY, rootResourceDirectory);
			
		wrapperBundle.putBundle(PARCEL_VIRTUAL_BUNDLE, options);
		if(withNotificationBundle != null){
			wrapperBundle.putBundle("notification_bundle", withNotificationBundle);
		}
		// Any extras already on the intent are replaced. The app data travels nested under
		// PARCEL_VIRTUAL_BUNDLE.
		intent.replaceExtras(wrapperBundle);
		startActivity(intent);
		// Without back navigation, the splash finishes so Back does not return to it.
		if(!allowBack){
			finish();
		}
	}
	
  
}
