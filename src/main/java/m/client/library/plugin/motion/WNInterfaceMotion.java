/*
 * Connects calls from a web page to a step-counting background service and to the local sample
 * database. The constructor starts MotionService through an intent built by getServiceIntent, and
 * wn2PluginMotionStop sends the matching stop intent. The three query methods first parse a JSON
 * argument that may name a callback. They then read the step count from storage or rows through
 * DatabaseManager, wrap a JSON payload into a script with MotionUtils.generateResultMessage, and
 * hand it to mStepEventListener, which loads it into the WebView on the UI thread. Their return
 * value only acknowledges the request: status PROCESSING once the script is queued, or FAIL with
 * the exception message.
 */
package m.client.library.plugin.motion;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;
import m.client.library.plugin.motion.Interface.MotionStepEventListener;
import m.client.library.plugin.motion.db.DatabaseManager;
import m.client.library.plugin.motion.db.SamplesInfo;
import m.client.library.plugin.motion.service.MotionService;
import m.client.library.plugin.motion.util.DBUtils;
import m.client.library.plugin.motion.util.MotionUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WNInterfaceMotion extends PluginInterface {

    private final String TAG = "Plugin Motion";
    
    private boolean mPauseFlag = false;
    
    /**
     * These three strings are used only to build the banner that onPluginCreate logs.
     */
    String version = "version  \t\t[ 2.0.0.0 ]";
    String date = "release_date \t[ 2015.11.26 ]";
    String name = "name\t\t\t[ Plugin Motion ]";
    
    /**
     * WebView methods must be called on the UI thread, so the script is posted through the
     * activity rather than loaded on the caller's thread; every query method delivers its real
     * result by this path, not by its return value.
     */
    private MotionStepEventListener mStepEventListener = new MotionStepEventListener() {
		@Override
		public void updateEvent(final String script) {
			callerObject.runOnUiThread(new Runnable() {
				public void run() {
					webView.loadUrl(script);
				}
			});
		}
    };
    
    /**
     * Because the service is started here, each new plugin instance sends another START_SERVICE
     * intent.
     */
    public WNInterfaceMotion(AbstractActivity activity, WebView webView) {
        super(activity, webView);
        PLog.i(TAG, "[WNInterfaceMotion]");
        wn2PluginMotionStart();
    }

    @Override
    public void onPluginCreate(Activity activity) {
        PLog.w(TAG, "==================================\n" + name + "\n" + version + "\n" + date);
    }

    @Override
    public void onPluginActivityResult(int requestCode, int resultCode,
            String intentJsonString) {
        PLog.i(TAG, "[onPluginActivityResult]");
    }

    /**
     * (1) [WN2_RPC] Start Motion Service
     */
    public void wn2PluginMotionStart() {
    	PLog.i(TAG, "[wn2PluginMotionStart]");
    	// getServiceIntent(1) targets MotionService with the action START_SERVICE.
    	callerObject.startService(getServiceIntent(1));
    }
    
    /**
     * (2) [WN2_RPC] Stop Motion Service
     */
    public void wn2PluginMotionStop() {
    	PLog.i(TAG, "[wn2PluginMotionStop]");
    	// getServiceIntent(2) names the same MotionService component, with the action
    	// STOP_SERVICE.
    	callerObject.stopService(getServiceIntent(2));
    }

    /**
     * (3) [WN2_RPC] get Current Step
     * @param jsonData {"callback":""}
     */
    public String wn2PluginMotionCurrent(String jsonData) {
    	Logger.i("wn2PluginMotionCurrent");
        JSONObject returnValue = new JSONObject();
        JSONObject callbackValue = new JSONObject();
                
        try {
        	// If the callback key is missing, the name stays empty, and the script is still built
        	// and sent with it.
        	String callback = "";
        	JSONObject value = new JSONObject(jsonData);
            if(value.has("callback")) callback = value.getString("callback");
            
            // The count is read as a string stored under STEP_NOW_STEPS and passed on unchanged;
            // it is not computed from the database.
            String step = MotionUtils.getStringFromStorage("STEP_NOW_STEPS", callerObject);
            
            System.out.println("wn2PluginMotionCurrent: " + step);
            
            callbackValue.put("status", "SUCCESS");
            callbackValue.put("step", step);
            
            // The payload has the shape {"status":"SUCCESS","step":...}, with step as the stored
            // string.
            String returnScript = MotionUtils.generateResultMessage(callback, callbackValue.toString());            
	    	mStepEventListener.updateEvent(returnScript);
	    	
	        // PROCESSING tells the caller that the answer arrives through the callback script, not
	        // in this return value.
	        returnValue.put("status", "PROCESSING");
		} catch (Exception e) {
			try {
				returnValue.put("status", "FAIL");
				returnValue.put("error", "error occurred: " + e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}        
        return returnValue.toString();
    }

    /**
     * (4) [WN2_RPC] get History Table
     * @param jsonData {"callback" : ""}
     */
    public String wn2PluginMotionHistoryTable(String jsonData) {
    	Logger.i("wn2PluginMotionHistoryTable");
        JSONObject returnValue = new JSONObject();
        JSONObject callbackValue = new JSONObject();
        
        try {
        	String callback = "";
        	JSONObject value = new JSONObject(jsonData);
            if(value.has("callback")) callback = value.getString("callback");
            
	        JSONArray returnArray = new JSONArray();
	        DatabaseManager databaseManager = DBUtils.getDbOpenHelper(callerObject);
	        // One entry per distinct created_at value stored in the table.
	        ArrayList<String> dates = databaseManager.getHistoryDates();
	        // Ascending
	        Collections.sort(dates);
	        // The sorted strings become a plain JSON array under the key list.
	        for( String date : dates){
	        	returnArray.put(date);
	        }
            callbackValue.put("status", "SUCCESS");
            callbackValue.put("list", returnArray);
            String returnScript = MotionUtils.generateResultMessage(callback, callbackValue.toString());
	    	mStepEventListener.updateEvent(returnScript);
	    	
	        returnValue.put("status", "PROCESSING");
		} catch (Exception e) {
			try {
				returnValue.put("status", "FAIL");
				returnValue.put("error", "error occurred: " + e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
        return returnValue.toString();
    }
    
    /**
     * (5) [WN2_RPC] get History
     * @param jsonData 
     * 				{"callback" : "", "date" : "2015-10-20 21:30:50"}
     * 				{"callback" : "", "date" : "TODAY"}
     * 				{"callback" : "", "date" : ["2015-10-20 21:30:50", "2015-10-20 22:30:50"]}
     * 				{"callback" : "", "date" : ["2015-10-20 21:30:50", "TODAY"]}
     */
    public String wn2PluginMotionHistory(String jsonData) {
    	Logger.i("wn2PluginMotionHistory");
        JSONObject returnValue = new JSONObject();
        JSONArray historyArray = new JSONArray();
        JSONObject callbackValue = new JSONObject();
                
        try {
        	String callback = "";
        	JSONObject value = new JSONObject(jsonData);
            if(value.has("callback")) callback = value.getString("callback");
            
            // 날짜 지정 로직
            Calendar cal = Calendar.getInstance();  
            // Today, formatted as yyyy-MM-dd, is the default when date is missing, equals TODAY,
            // or cannot be read.
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);  
            String today = sdf.format(cal.getTime());
            String date = today;
            
            System.out.println("1. (today) date: " + date);
            
            if(value.has("date")) {
            	try{
    				// For an array value, getString returns the array's JSON text, so date becomes
    				// a string starting with [ and is handled by the bracket branch below; a TODAY
    				// in the second array slot has no effect.
    				if(!value.getString("date").equals("TODAY")){
    					date = value.getString("date");
    					System.out.println("2. (json) date: " + date);
    				}
    			} catch (JSONException e) {
					e.printStackTrace();
				}
            }
            
            // Array input: take the first date (yyyy-MM-dd) from its string form
            if(date.startsWith("[")){
            	try{
                	// Index 0 is the bracket and index 1 the opening quote, so indexes 2 to 11 are
                	// the first element's first 10 characters; text shorter than 12 characters,
                	// such as [], throws and falls back to today.
                	date = date.substring(2, 12);
            	}catch(Exception e){
            		System.out.println("3. date: " + date);
            		date = today;
            	}
            }else if(date.length() > 10){
            	// A plain date with a time part keeps only its yyyy-MM-dd part.
            	date = date.substring(0, 10);
            }
            
            System.out.println("4. (request) date: " + date);
            
            // Rows are looked up by the 10-character string left after the trimming above.
            DatabaseManager databaseManager = DBUtils.getDbOpenHelper(callerObject);
            // Rows match only when created_at equals the date exactly.
            List<SamplesInfo> infos = databaseManager.getSamples(date);
            
            // Each row becomes an object with date, time, active and value; an empty result still
            // yields SUCCESS with an empty list.
            for (SamplesInfo info : infos){
            	JSONObject obj = new JSONObject();
            	obj.put("date", info.getCreatedAt());
            	// Values under 10 get a leading zero: hour 7 and time 5 give "07:05", while 14 and
            	// 30 give "14:30".
            	String hour = info.getHour() < 10 ? "0" + info.getHour() : info.getHour() + "";
            	String time = info.getTime() < 10 ? "0" + info.getTime() : info.getTime() + "";
            	obj.put("time", hour + ":" + time);
            	obj.put("active", info.getActive());
            	obj.put("value", info.getValue());
            	historyArray.put(obj);
            }
            
            
            
            callbackValue.put("status", "SUCCESS");
            callbackValue.put("list", historyArray);
            String returnScript = MotionUtils.generateResultMessage(callback, callbackValue.toString());
	    	mStepEventListener.updateEvent(returnScript);
	    	
	        returnValue.put("status", "PROCESSING");	        
		} catch (Exception e) {
			try {
				returnValue.put("status", "FAIL");
				returnValue.put("error", "error occurred: " + e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}        
        return returnValue.toString();
    }
    
    /**
     * Pattern for the default date in wn2PluginMotionHistory; its 10 characters match the length a
     * request date is cut to.
     */
    public static final String DATE_FORMAT_NOW = "yyyy-MM-dd";
    
    /**
     * Maps 1 to START_SERVICE and 2 to STOP_SERVICE; any other value returns an intent for
     * MotionService with no action set.
     */
    private Intent getServiceIntent(int what) {
    	Intent intent = new Intent(callerObject, MotionService.class);
    	switch (what) {
		case 1:
			intent.setAction("START_SERVICE");    		
			break;
		case 2:
			intent.setAction("STOP_SERVICE");
			break;
		}
    	return intent;
    }
}
