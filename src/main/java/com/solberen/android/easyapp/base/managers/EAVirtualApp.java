/*
 * Parses an app configuration JSON document into settings maps and a sorted list of tab bundles,
 * and carries the result across Android parcels. The constructor flattens the "app" object into
 * one settings map, then walks the "modules" array twice. One pass builds per-module settings maps
 * keyed by a unique identifier. The other builds bundles for enabled modules whose fragment class
 * loads, plus default Settings and Shop entries when needed. Both passes run each module through
 * flattenModuleMap, which also fills the shared view-controller map, and getModuleAppSetting
 * resolves a key through view-controller, module and app levels in that order.
 */
package com.solberen.android.easyapp.base.managers;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.solberen.android.easyapp.EAConstants;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class EAVirtualApp implements Parcelable{
	/*
	 * Constants
	 */
	//Application Configuration
	public final static String EA_CONFIGURATION_APP = "app";
	/**
	 * These keys are read from the flattened app map, so they match wherever they sat inside the
	 * "app" object.
	 */
	public final static String EA_CONFIGURATION_APP_ID = "EAAppID";
	public final static String EA_CONFIGURATION_APP_NAME = "EAAppName";
	public final static String EA_CONFIGURATION_GOOGLE_ANALYTICS = "EAAppGoogleAnalyticsID";
	public final static String EA_CONFIGURATION_MODULES = "modules";
	/**
	 * Keys inside a font map, read by UITextFont.fontWithHashMap; flattening keeps such a map
	 * whole because its parent key contains "Font".
	 */
	public final static String EA_CONFIGURATION_FONT_NAME = "name";
	public final static String EA_CONFIGURATION_FONT_SIZE = "size";
	public final static String EA_CONFIGURATION_BODY_TEXT_COLOR = "EAViewControllerBodyTextColor";
	public final static String EA_CONFIGURATION_NAVBAR_APPEARANCE = "EANavigationBarAppearance";
	public final static String EA_CONFIGURATION_NAVBAR_BUTTON_COLOR = "EANavigationBarButtonColor";
	public final static String EA_CONFIGURATION_NAVBAR_TEXT_APPEARANCE = "UITextAttributeFont";
	public final static String EA_CONFIGURATION_NAVBAR_TEXT_COLOR = "UITextAttributeTextColor";
	public final static String EA_CONFIGURATION_NAVBAR_TINT_COLOR = "EANavigationBarTintColor";
	public final static String EA_CONFIGURATION_NAVBAR_TITLE_VIEW = "EANavigationBarTitleView";
	public final static String EA_CONFIGURATION_TABLE_CELL_BG_COLOR = "EATableCellBackgroundColor";
	public final static String EA_CONFIGURATION_TABLE_CELL_HEADERTEXTCOLOR = "EATableHeaderTextColor";
	public final static String EA_CONFIGURATION_TABLE_CELL_TEXTCOLOR = "EATableCellTextColor";
	public final static String EA_CONFIGURATION_TABLE_CELL_IMAGE_VISIBLE = "EATableCellImageVisible";
	public final static String EA_CONFIGURATION_TABLE_CELL_SUBTITLE_VISIBLE = "EATableCellSubtitleVisible";
	public final static String EA_CONFIGURATION_TABLE_CELL_NUMBER_LINES = "EATableCellNumberLines";
	public final static String EA_CONFIGURATION_VIEWCONTROLLER_BACKGROUND = "EAViewControllerBackground";
	
	//Module Configuration
	public final static String EA_CONFIGURATION_MODULE_CLASSNAME = "EAModuleClassName";
	/**
	 * Every module entry needs this key, because both module passes call toString on its value.
	 */
	public final static String EA_CONFIGURATION_MODULE_ENABLED = "EAModuleEnabled";
	public final static String EA_CONFIGURATION_MODULE_ICON = "EAModuleTabIcon";
	public final static String EA_CONFIGURATION_MODULE_ID = "EAModuleID";
	public final static String EA_CONFIGURATION_MODULE_NETWORK_CACHE_ENABLED = "EAModuleNetworkCacheEnabled";
	/**
	 * Must hold an integer or integer text; it is parsed with Integer.parseInt when building
	 * identifiers and bundles, and again while sorting.
	 */
	public final static String EA_CONFIGURATION_MODULE_ORDER = "EAModuleOrder";
	public final static String EA_CONFIGURATION_MODULE_TITLE = "EAModuleTitle";
	
	public static final String EA_CONFIGURATION_IMAGE_LOGO = "apps/<va>/logo1024.png";
	public static final String EA_CONFIGURATION_IMAGE_NONE = "icons/noImage@2x.png";
	/*
	 * Variables
	 */
	private String mFilepath;
	/**
	 * Settings from the "app" object flattened to one level, with font maps kept as nested maps.
	 */
	private LinkedHashMap<String, Object> mApplicationSettings;
	/**
	 * Flattened maps of module keys containing "ViewController", keyed by that key and shared by
	 * all modules; a later module using the same key replaces the earlier map.
	 */
	private LinkedHashMap<String, Object> mViewControllerSettingsMap;
	/**
	 * Settings map of each enabled module keyed by getModuleUniqueIdentifier, plus a default
	 * Settings entry when no settings module is enabled.
	 */
	private LinkedHashMap<String, Object> mModuleSettingsMap;
	/**
	 * Tab bundles in ascending EAModuleOrder; the JSON constructor builds them and the Parcel
	 * constructor restores them as written.
	 */
	private ArrayList<Bundle> mBundleList;
	/**
	 * Kept so a parcel can carry it and the receiving side can rebuild the maps.
	 */
	private String mJSON;
	
	private String mAppID;
	private String mAppName;
	/**
	 * Set during bundle building when any listed module has class name EAStoreHomepageModule, even
	 * a disabled one or one whose fragment class is missing.
	 */
	private boolean hasStoreHomepage = false;
	/**
	 * Starts at 0 and keeps that value when no enabled module carries one of the listed store IDs.
	 */
	private int storeIndex = 0;
	
	
	/*
	 * Constructor
	 */
	public EAVirtualApp(String json){
		mJSON = json;
		
		// With Map.class as target, Jackson reads JSON objects as LinkedHashMap and arrays as
		// ArrayList, which the casts below rely on.
		ObjectMapper mapper = new ObjectMapper();
		
		// A JSON parse failure is only printed, leaving the maps, bundle list, ID, name and path
		// null.
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> userData = mapper.readValue(json, Map.class);
			
			// The "app" object must be present, because flattening iterates over its entries.
			mApplicationSettings = (LinkedHashMap<String, Object>)userData.get(EA_CONFIGURATION_APP);
			mApplicationSettings = parseApplicationSettingsMap(mApplicationSettings);
			
			// Created before both module passes because flattenModuleMap writes view-controller
			// maps into it.
			mViewControllerSettingsMap = new LinkedHashMap<String,Object>();

			ArrayList<Object> modulesList = (ArrayList<Object>)userData.get(EA_CONFIGURATION_MODULES);
			
			// Neither pass modifies modulesList, so the bundle pass below flattens the same raw
			// entries again.
			mModuleSettingsMap = parseModuleList(modulesList);
			
			mBundleList = getModuleBundlesFromModulesList(modulesList);
			
			// EAAppID must be JSON text for this cast; it is read after flattening, so it may sit
			// at any depth under "app".
			mAppID = (String)mApplicationSettings.get(EA_CONFIGURATION_APP_ID);
			mAppName = (String)mApplicationSettings.get(EA_CONFIGURATION_APP_NAME);
			// With the sample ID "20" the path is "apps/20/".
			mFilepath = "apps/"+mAppID+"/";
			
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public LinkedHashMap<String, Object> getApplicationSettings(){
		return mApplicationSettings;
	}
	
	/**
	 * Throws instead of returning null when the JSON constructor's parse failed; after unparceling
	 * the list always exists, though it may be empty.
	 */
	public ArrayList<Bundle> getBundleArray(){
		if(mBundleList == null)
			throw new IllegalStateException("Bundle array cannot be empty.");
		
		return mBundleList;
	}
	
	public String getFilepath(){
		return mFilepath;
	}
	
	public LinkedHashMap<String, Object> getModuleSettingsMap(){
		
		return mModuleSettingsMap;
	}
	
	public String getVirtualAppID(){
		return mAppID;
	}
	
	public String getVirtualAppName(){
		return mAppName;
	}
	
	/**
	 * Reads the flattened app map, so the key may sit in any nested object under "app"; returns
	 * null when it is absent.
	 */
	public String getGoogleAnalyticsID(){
		return (String)mApplicationSettings.get(EA_CONFIGURATION_GOOGLE_ANALYTICS);
	}
	
    /**
     * static utility to convert virtual apps color to int
     * @param input
     * @return Color value of input or black (opaque) if undefined
     */
    public static int getColorFromAppSetting(String input) {
    	int resultColor;
    	String newString = input;    	
    	// An undefined setting comes in as null.
    	if (input == null) {
    		return Color.BLACK;
    	}
    	try {
    		// Longer values move their first six characters to the end: "FF0000AA" becomes
    		// "AAFF0000", which Color.parseColor reads as alpha AA over red FF0000. Six-character
    		// values such as "00FF00" pass through unchanged as opaque colours.
    		if (input.length() > 6) {
    			newString = input.substring(6);
    			newString += input.substring(0,6);
    		} 
    		// Color.parseColor throws IllegalArgumentException on a malformed or wrongly sized
    		// value, which falls back to opaque black.
    		resultColor = Color.parseColor("#" + newString);
    	} catch (IllegalArgumentException e)  {
    		resultColor = Color.BLACK;
    	}
    	
    	return resultColor;
    }
    
    /**
     * Joins the parts with no separator: ("EASettingsModule", "50", "9999") gives
     * "EASettingsModule509999", and a null moduleID appears as "null".
     */
    public static String getModuleUniqueIdentifier(String moduleClassName, String moduleID, String moduleOrder){
    	return moduleClassName+moduleID+moduleOrder;
    }
    
    /**
     * Starts from an empty accumulator, so the result is a new map and the input map is left
     * unchanged.
     */
    private static LinkedHashMap<String, Object> flattenMap(LinkedHashMap<String, Object> map){
    	return flattenOverMap(map, new LinkedHashMap<String, Object>());
    }
    
    /*
     * Recursively iterates through a hierarchy of LinkedHashMaps and simplifies it to one
     * LinkedHashMap with all of the values inside. Maps stored under a key containing "Font"
     * are kept as they are. For example, an EAAppController.json file
     * may come in with fields like this:
     * 
     * app = { 
     *     UITextAttributeFont = {
     *        name          = "Helvetica";
     *        size          = 0.000000;
     *     };
     * }
     * 
     * They will be turned into:
     * "UITextAttributeFont" -> LinkedHashMap<String,Object>["name"] -> Helvetica
     *                                                     ["size"] -> 0.000000
     */
    private static LinkedHashMap<String, Object> flattenOverMap(LinkedHashMap<String, Object> topMap, LinkedHashMap<String, Object> bottomMap){

    	// Nested maps write into the same bottomMap, so a key repeated at different depths keeps
    	// the value visited last, in the position where it was first inserted.
    	for(Map.Entry<String, Object> entry : topMap.entrySet()){
    		Object value = entry.getValue();
    		if(value instanceof LinkedHashMap){
    			// A case-sensitive substring test, so "UITextAttributeFont" matches and "font"
    			// would not.
    			if(entry.getKey().contains("Font")){    				
    				bottomMap.put(entry.getKey(), value);
    			}else{
    				bottomMap.putAll(flattenOverMap((LinkedHashMap<String, Object>)value, bottomMap));
    			}
    		}else{
    			// Lists and other non-map values are copied as they are.
    			bottomMap.put(entry.getKey(), value);
    		}
    	}
    	return bottomMap;
    }
    
    private static LinkedHashMap<String, Object> parseApplicationSettingsMap(LinkedHashMap<String, Object> rawApplicationMap){
    	return flattenMap(rawApplicationMap);
    }
    
    /*
     * For quick reference, this is how the JSON that's returned looks like:
     * 
     * {
	 *    "app":
	 *    {
	 *       "EAAppID":"20"
	 *    }
	 *    "modules":[
	 *                 {
	 *
	 *                 }
	 *                 {
	 *
	 *                 }
	 *                 ,
	 *                 ,
	 *                 ,
	 *                 .
	 *                 .
	 *                 .
	 *              ]
     * }
     */

    
    /*
     * Arguments:
     * 
     * <tt>viewControllerIdentifier</tt>: The key of a view controller's settings in mViewControllerSettingsMap
     * <tt>moduleIdentifier</tt>        : The unique identifier for a module, a combination of moduleClassName, moduleID, and sortOrder
     * <tt>key</tt>                     : The setting you're looking for, for example: "EAModuleTextColor"
     * 
     * Searching takes place in this order:
     * 1) Is the <tt>viewControllerIdentifier</tt> argument not null?
     *    We check the mViewControllerSettingsMap
     *    Found - Return the viewcontroller setting we're looking for
     * 2) Is the <tt>moduleIdentifier</tt> argument not null?
     *    We check the mModuleSettingsMap
     *    Found - Return the module setting we're looking for
     * 3) Return the application setting we're looking for, or null
     */
	public String getModuleAppSetting(String viewControllerIdentifier, String moduleIdentifier, String key){    	
    	// A missing view-controller map or key falls through to the module level instead of
    	// returning null. Each level returns the value's toString, so numbers and booleans come
    	// back as text.
    	if(viewControllerIdentifier != null){    		
        	LinkedHashMap<String, Object> viewControllerMap = (LinkedHashMap<String, Object>)mViewControllerSettingsMap.get(viewControllerIdentifier);
        	if(viewControllerMap != null){
        		Object viewControllerSetting = viewControllerMap.get(key);
            	if(viewControllerSetting != null){
            		WeakReference<String> weak = new WeakReference<String>(viewControllerSetting.toString());
            		Log.d("EA_LOGGING", "Found ViewController Override for: setting<"+key+"> property: ["+weak.get()+"]");
            		return weak.get();
            	}
        	}
    	}
    	
    	
    	// A known module that lacks the key falls through to the app level; an unknown identifier
    	// is logged and also falls through.
    	if(moduleIdentifier != null){
    		LinkedHashMap<String, Object> moduleMap = (LinkedHashMap<String, Object>)mModuleSettingsMap.get(moduleIdentifier);
        	if(moduleMap != null){
        		Object moduleSetting = moduleMap.get(key);
            	if(moduleSetting != null){
            		WeakReference<String> weak = new WeakReference<String>(moduleSetting.toString());
            		Log.d("EA_LOGGING", "Found Module Override for: setting<"+key+"> property: ["+weak.get()+"]");
            		return weak.get();
            	}

        	}else{
        		Log.e("EA_LOGGING", "Error: Module did not exist: "+moduleIdentifier);
        	}	
    	}
    	
    	
    	/*
    	 * Fall back on the application setting
    	 */
    	Object appSetting = mApplicationSettings.get(key);
    	if(appSetting != null){
    		WeakReference<String> weak = new WeakReference<String>(appSetting.toString());
    		Log.d("EA_LOGGING", "Used app setting for: setting<"+key+"> property: ["+weak.get()+"]");
    		return weak.get();
    	}
    	
    	
    	return null;
    }
    
    /**
     * moduleIdentifier must name an entry of mModuleSettingsMap. When that module lacks the key,
     * the app settings must hold it instead. Both values are cast to the nested font maps that
     * flattening keeps whole.
     */
    public UITextFont getModuleFontSetting(String moduleIdentifier, String key){
    	
    	LinkedHashMap<String, Object> moduleMap = (LinkedHashMap<String, Object>)mModuleSettingsMap.get(moduleIdentifier);
    	Object moduleSetting = moduleMap.get(key);
    	
    	if(moduleSetting!=null){
    		// fontWithHashMap runs on a throwaway instance and returns a second, filled instance.
    		return new UITextFont().fontWithHashMap((LinkedHashMap<String, Object>) moduleSetting);
    	}else{
    		return new UITextFont().fontWithHashMap((LinkedHashMap<String, Object>)mApplicationSettings.get(key));
    	}
    }
    
    /*
     * Inner Classes
     */
    public class UITextFont{
    	private String mName;
    	private String mSize;
    	
    	public UITextFont fontWithHashMap(LinkedHashMap<String, Object> rawMap){
    		UITextFont font = new UITextFont();
    		font.mName = (String)rawMap.get(EA_CONFIGURATION_FONT_NAME);
    		// The size entry must be present. Jackson reads a JSON number such as 0.000000 as a
    		// Double, so mSize becomes "0.0".
    		font.mSize = rawMap.get(EA_CONFIGURATION_FONT_SIZE).toString();
    		
    		return font;
    	}
    	
    	public String getName(){
    		return mName;
    	}
    	
    	public String getSize(){
    		return mSize;
    	}
    }
    
    /*
     * Like flattenOverMap, but nested maps under a key containing "ViewController"
     * are flattened into mViewControllerSettingsMap instead.
     */
    private LinkedHashMap<String, Object> flattenModuleMap(LinkedHashMap<String, Object> topMap, LinkedHashMap<String, Object> bottomMap){

    	// Only this level's keys are checked for "ViewController"; a matching map nested deeper
    	// goes through flattenOverMap and merges into the module map. "Font" is tested first, so a
    	// key containing both words stays a font map.
    	for(Map.Entry<String, Object> entry : topMap.entrySet()){
    		Object value = entry.getValue();
    		if(value instanceof LinkedHashMap){
    			if(entry.getKey().contains("Font")){    				
    				bottomMap.put(entry.getKey(), value);
    			}else if(entry.getKey().contains("ViewController")){
    				// Both module passes run this line, so each rewrites these entries with the
    				// same flattened content.
    				mViewControllerSettingsMap.put(entry.getKey(), flattenMap((LinkedHashMap<String, Object>)entry.getValue()));
    			}else{
    				bottomMap.putAll(flattenOverMap((LinkedHashMap<String, Object>)value, bottomMap));
    			}
    		}else{
    			bottomMap.put(entry.getKey(), value);
    		}
    	}
    	return bottomMap;
    }
    

	private ArrayList<Bundle> getModuleBundlesFromModulesList(ArrayList<Object> modulesList){    	
		ArrayList<Bundle> array = new ArrayList<Bundle>();
		
		boolean hasSettingsModule = false;
    	
    	// Each entry must be a JSON object with EAModuleEnabled and a text EAModuleClassName,
    	// since the class name is compared with equals below.
    	for(int i=0; i<modulesList.size(); i++){
    		LinkedHashMap<String, Object> hashMap = (LinkedHashMap<String, Object>)modulesList.get(i);
    		
    		boolean enabled = Boolean.parseBoolean(hashMap.get(EA_CONFIGURATION_MODULE_ENABLED).toString());
    		String className = (String)hashMap.get(EA_CONFIGURATION_MODULE_CLASSNAME);
    		
    		
    		try{
    			if(className.equals("EAStoreHomepageModule")) {
    				hasStoreHomepage = true;
    			}
    			// Loading the fragment class decides whether the module can get a tab. A missing
    			// class jumps to the catch block, which logs a warning and skips the module
    			// whether it is enabled or not.
    			Class.forName("com.solberen.android.easyapp.modules.fragments."+className+"Fragment");
    			
    			// Set for any listed settings module whose fragment class loads, enabled or not,
    			// so a disabled one also prevents the default Settings tab below.
    			if(className.equals("EASettingsModule")){
    				hasSettingsModule = true;
    			}
    			
    			// On an emulator a specials module gets no bundle, though parseModuleList still
    			// keeps its settings map.
    			if(EAConstants.onEmulator && className.equalsIgnoreCase("EASpecialsModule")){
    				continue;
    			}
    			
    			if(enabled){    				
    				hashMap = flattenModuleMap(hashMap, new LinkedHashMap<String,Object>());
    				
    				String moduleTitle = (String)hashMap.get(EA_CONFIGURATION_MODULE_TITLE);
    				System.out.println("module title is " + moduleTitle);
    				String moduleIcon = (String)hashMap.get(EA_CONFIGURATION_MODULE_ICON);
    				// Read from the flattened map, so the order may be nested inside the entry;
    				// both 3 and "3" parse to 3.
    				int sortOrder = Integer.parseInt(hashMap.get(EA_CONFIGURATION_MODULE_ORDER).toString());
    				String moduleID = (String)hashMap.get(EA_CONFIGURATION_MODULE_ID);
    				System.out.println("module id is " + moduleID);
    				String uniqueIdentifier = getModuleUniqueIdentifier(className, moduleID, String.valueOf(sortOrder));
    				
    				if(moduleID != null && (moduleID.equals("81") || moduleID.equals("63") || moduleID.equals("87") || moduleID.equals("75") || moduleID.equals("61") || moduleID.equals("62") || moduleID.equals("80"))) {
    					// storeIndex holds the position this module's bundle takes in the bundle
    					// array, which skipped or disabled modules do not enter. The last matching
    					// module wins.
    					storeIndex = array.size();
    				}
    				
    				Bundle args = new Bundle();
    				args.putString("moduleClassName", className);
    				args.putString("moduleIdentifier", uniqueIdentifier);
    				args.putString("moduleID", moduleID);
    				args.putString("moduleTitle", moduleTitle);
    				args.putString("fragmentPath", moduleTitle);
    				args.putString("moduleIcon", moduleIcon);
    				args.putString(EA_CONFIGURATION_MODULE_ORDER, String.valueOf(sortOrder));


    				// Caching stays on unless the entry sets the key; any text other than "true",
    				// compared without case, turns it off.
    				Boolean moduleNetworkCacheEnabled = true;

    				if(hashMap.containsKey(EA_CONFIGURATION_MODULE_NETWORK_CACHE_ENABLED)){
	    				 moduleNetworkCacheEnabled = Boolean.parseBoolean(hashMap.get(EA_CONFIGURATION_MODULE_NETWORK_CACHE_ENABLED).toString());
    				}

    				args.putBoolean("moduleNetworkCacheEnabled", moduleNetworkCacheEnabled);
    				array.add(args);
    			}    			
    		} catch(ClassNotFoundException e) {
    			String fullClassName = "com.solberen.android.easyapp.modules.fragments."+className+"Fragment";
    			Log.w("EA_LOGGING", "Tried parsing "+fullClassName+". Class name does not exist. Hiding tab.");
    		}
    	}
    	
    	// The default tab gets order 9999 and identifier EASettingsModule509999, the same
    	// identifier parseModuleList gives its default settings map.
    	if(!hasSettingsModule){
    		String className = "EASettingsModule";
    		String moduleTitle = "Settings";
    		int sortOrder = 9999;
    		String moduleID = "50";
    		String uniqueIdentifier = getModuleUniqueIdentifier(className, moduleID, String.valueOf(sortOrder));

			Bundle args = new Bundle();
			args.putString("moduleClassName", className);
			args.putString("moduleIdentifier", uniqueIdentifier);
			args.putString("moduleID", moduleID);
			args.putString("moduleTitle", moduleTitle);
			args.putString("fragmentPath", moduleTitle);
			args.putString(EA_CONFIGURATION_MODULE_ORDER, String.valueOf(sortOrder));
			args.putBoolean("moduleNetworkCacheEnabled", true);
			array.add(args);    		
    	}

    	// When no enabled module carries a listed store ID, storeIndex is 0 and the shop copies
    	// the first bundle; the list must then hold at least one bundle.
    	if(hasStoreHomepage) {
    		Bundle shopBundle = new Bundle();
			// Indexes the bundle array before it is sorted, at the store module's bundle.
			shopBundle.putString("moduleClassName", array.get(storeIndex).getString("moduleClassName"));
			shopBundle.putString("moduleIdentifier", array.get(storeIndex).getString("moduleIdentifier"));
			shopBundle.putString("moduleID", array.get(storeIndex).getString("moduleID"));
			// The shop bundle gets no moduleNetworkCacheEnabled entry, so Bundle.getBoolean reads
			// that flag as false for it.
			shopBundle.putString("moduleTitle", "Shop");
			shopBundle.putString("moduleIcon", "Shop");
			shopBundle.putString("fragmentPath", array.get(storeIndex).getString("fragmentPath"));
			// The shop tab takes the store module's own sort order and goes in right after it, so
			// the stable sort keeps it next to that module.
			shopBundle.putString(EA_CONFIGURATION_MODULE_ORDER, array.get(storeIndex).getString(EA_CONFIGURATION_MODULE_ORDER));
    		array.add(storeIndex + 1, shopBundle);
    	}

    	 // Sorts the list built here in place and returns that same list.
    	 return sortModulesBySortOrder(array);
	}
    
    /**
     * Unlike the bundle pass, this pass loads no fragment class and skips no emulator module. Only
     * the enabled flag decides, and only an enabled settings module counts toward
     * hasSettingsModule.
     */
    private LinkedHashMap<String, Object> parseModuleList(ArrayList<Object> modulesList){    	
    	LinkedHashMap<String, Object> modulesMap = new LinkedHashMap<String, Object>();
    	
    	boolean hasSettingsModule = false;
    	
    	for(int i=0; i<modulesList.size(); i++){
    		LinkedHashMap<String, Object> hashMap = (LinkedHashMap<String, Object>)modulesList.get(i);
    		
    		boolean enabled = Boolean.parseBoolean(hashMap.get(EA_CONFIGURATION_MODULE_ENABLED).toString());
    		
    		String className = (String)hashMap.get(EA_CONFIGURATION_MODULE_CLASSNAME);

    		if(enabled){
    			hashMap = flattenModuleMap(hashMap, new LinkedHashMap<String, Object>());
    			int sortOrder = Integer.parseInt(hashMap.get(EA_CONFIGURATION_MODULE_ORDER).toString());
    			String moduleID = (String)hashMap.get(EA_CONFIGURATION_MODULE_ID);
    			String uniqueIdentifier = EAVirtualApp.getModuleUniqueIdentifier(className, moduleID, String.valueOf(sortOrder));
    			
    			if(className.equals("EASettingsModule")){
    				hasSettingsModule = true;
    			}
    			
    			// A later module with the same identifier replaces the earlier map.
    			modulesMap.put(uniqueIdentifier, hashMap);
    		}
    	}
    	
    	if(!hasSettingsModule){
    		LinkedHashMap<String, Object> settingsHashMap = new LinkedHashMap<String, Object>();
    		settingsHashMap.put(EA_CONFIGURATION_MODULE_ID, "50");
    		settingsHashMap.put(EA_CONFIGURATION_MODULE_TITLE, "Settings");
    		settingsHashMap.put(EA_CONFIGURATION_MODULE_CLASSNAME, "EASettingsModule");
    		settingsHashMap.put(EA_CONFIGURATION_MODULE_ORDER, "9999"); // Arbitrary value to make sure this item shows up last
    		// The default entry is marked disabled but stored anyway, so lookups for the default
    		// Settings tab still find a module map.
    		settingsHashMap.put(EA_CONFIGURATION_MODULE_ENABLED, "false");
    		
    		// Flattening this map only copies it, because none of its values is a map.
    		LinkedHashMap<String, Object> hashMap = flattenModuleMap(settingsHashMap, new LinkedHashMap<String,Object>());

    		int sortOrder = Integer.parseInt(hashMap.get(EA_CONFIGURATION_MODULE_ORDER).toString());
			String moduleID = (String)hashMap.get(EA_CONFIGURATION_MODULE_ID);
			String uniqueIdentifier = EAVirtualApp.getModuleUniqueIdentifier("EASettingsModule", moduleID, String.valueOf(sortOrder));
    		
			modulesMap.put(uniqueIdentifier, hashMap);
    	}
    	
    	return modulesMap;
	}
    
    //Take bundle array and sort by sortOrder keys so that it can be displayed appropriately
    //Where 1 would be displayed before 3.
    public static ArrayList<Bundle> sortModulesBySortOrder(ArrayList<Bundle> bundles) {
    	// Bubble sort: passes repeat until one makes no swap, and swapping only on a strictly
    	// greater order keeps equal orders in input order. Example: orders 3,1,2 become 1,3,2 and
    	// then 1,2,3 in the first pass, and a second pass without swaps ends the loop.
    	boolean swapped = true;
    	while (swapped) {
    		swapped = false;
    		for (int j = 0; j < bundles.size()-1; j++) {
    			// Every bundle needs integer text under EAModuleOrder, or parseInt throws
    			// NumberFormatException.
    			int order_j = Integer.parseInt(bundles.get(j).getString(EA_CONFIGURATION_MODULE_ORDER));
    			int order_jp1 = Integer.parseInt(bundles.get(j+1).getString(EA_CONFIGURATION_MODULE_ORDER));
    			if (order_j > order_jp1) {
    				Bundle temp = bundles.get(j);
    				bundles.set(j, bundles.get(j+1));
    				bundles.set(j+1,temp);
    				swapped = true;
    			}
    		}
    		
    	}
    	return bundles;
    }

    /*
     * Parcelable Implementation
     */
    @Override
    public int describeContents(){
    	// No file descriptors are written, so no content flags are reported.
    	return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags){
    	// Fields are written in this order, and the Parcel constructor must read them in the same
    	// order. The settings maps are not written, because the reader rebuilds them from the
    	// JSON. mBundleList must be non-null here.
    	dest.writeString(mJSON);

    	dest.writeInt(mBundleList.size());
    	for(int i=0; i<mBundleList.size(); i++){
    		dest.writeBundle(mBundleList.get(i));
    	}
    	dest.writeString(mAppID);
    	dest.writeString(mAppName);
    	dest.writeString(mFilepath);
    }
    
    /**
     * The bundle list is read back as written, not rebuilt from the JSON, so hasStoreHomepage and
     * storeIndex keep their default values.
     */
    protected EAVirtualApp(Parcel in){
    	mJSON = in.readString();
    	
    	int size = in.readInt();
    	mBundleList = new ArrayList<Bundle>();
    	for(int i=0; i<size;i++){
    		Bundle b = in.readBundle();
    		mBundleList.add(b);
    	}

    	mAppID = in.readString();
    	mAppName = in.readString();
    	mFilepath = in.readString();
    	
		ObjectMapper mapper = new ObjectMapper();
		
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> userData = mapper.readValue(mJSON, Map.class);
			
			mApplicationSettings = (LinkedHashMap<String, Object>)userData.get(EA_CONFIGURATION_APP);
			// Applies the same flattening the JSON constructor reaches through
			// parseApplicationSettingsMap.
			mApplicationSettings = flattenMap(mApplicationSettings);
			
			// Must exist before parseModuleList, which refills it through flattenModuleMap.
			mViewControllerSettingsMap = new LinkedHashMap<String,Object>();

			ArrayList<Object> modulesList = (ArrayList<Object>)userData.get(EA_CONFIGURATION_MODULES);
			mModuleSettingsMap = parseModuleList(modulesList);
			
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Android rebuilds Parcelable objects through a public static field named CREATOR; this one
     * hands each parcel to the Parcel constructor.
     */
    public static final Parcelable.Creator<EAVirtualApp> CREATOR = new Parcelable.Creator<EAVirtualApp>() {
    	@Override
    	public EAVirtualApp createFromParcel(Parcel in){
    		return new EAVirtualApp(in);
    	}
    	@Override
    	public EAVirtualApp[] newArray(int size){
    		return new EAVirtualApp[size];
    	}
    };
    
}
