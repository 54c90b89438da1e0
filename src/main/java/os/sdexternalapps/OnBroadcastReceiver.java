/*
 * Handles three system broadcasts and uses a boolean in default shared preferences, set on boot,
 * as the state shared between them. When apps on external storage become available, it
 * rebroadcasts one of two custom actions: the boot variant if the flag is set, clearing the flag
 * at that point. When a package is removed, it asks the package manager for receivers of both
 * custom actions. If none are found, it opens DialogActivity.
 */
package os.sdexternalapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class OnBroadcastReceiver extends BroadcastReceiver {  
	
	private static final String LOG_TAG = OnBroadcastReceiver.class.getName();
	private static String ACTION_SMBOOT = "sdexternalapps.EXTERNAL_APPLICATIONS_AVAILABLE_AFTER_BOOT";
	private static String ACTION_SMEXTERNALAVAILABLE = "sdexternalapps.EXTERNAL_APPLICATIONS_AVAILABLE";
	private static String ACTION_ACTIVATE = "sdexternalapps.ACTIVATE_APP"; 
	/**
	 * Preference key for the flag that is set on boot and cleared on the next availability
	 * broadcast.
	 */
	private static String PREFERENCE = "wasboot";
	  
    @Override  
    public void onReceive(Context context, Intent intent) {          
        String action = intent.getAction();
        if(Intent.ACTION_PACKAGE_REMOVED.equals(action)){
        	checkUsing(context);
        }else if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
        	SharedPreferences customSharedPreference = 
        			PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editPrefs = customSharedPreference.edit();
			// commit writes synchronously, so the flag is stored before the availability broadcast
			// reads it.
			editPrefs.putBoolean(PREFERENCE, true);
			editPrefs.commit();
        }else if(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)){
        	SharedPreferences customSharedPreference = 
        			PreferenceManager.getDefaultSharedPreferences(context);
        	Intent broadcastIntent = new Intent();
        	// An example of the sequence: boot sets the flag to true, the first availability sends
        	// ACTION_SMBOOT and resets the flag to false, and a later availability sends
        	// ACTION_SMEXTERNALAVAILABLE. A missing flag defaults to false and so gives the plain
        	// action.
        	if(customSharedPreference.getBoolean(PREFERENCE, false)){
        		SharedPreferences.Editor editPrefs = customSharedPreference.edit();
    			editPrefs.putBoolean(PREFERENCE, false);
    			editPrefs.commit();
    			broadcastIntent.setAction(ACTION_SMBOOT);
        	}else{
	        	broadcastIntent.setAction(ACTION_SMEXTERNALAVAILABLE);
        	}
        	context.sendBroadcast(broadcastIntent);
        }  
    }

	private void checkUsing(Context context) {		
		PackageManager pm = context.getPackageManager();
		// When external storage is not mounted, the check is skipped entirely and no dialog is
		// shown.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			List<String> app_names = new ArrayList<String>();
			
			Intent intent = new Intent(ACTION_SMBOOT);
			List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
			for(ResolveInfo resolveInfo : receivers){						
				ActivityInfo activityInfo = resolveInfo.activityInfo;
				// Entries without an ActivityInfo are not counted as listeners.
				if(activityInfo != null){
					app_names.add(activityInfo.name);
				}
			}
			
			intent = new Intent(ACTION_SMEXTERNALAVAILABLE);
			receivers = pm.queryBroadcastReceivers(intent, 0);
			for(ResolveInfo resolveInfo : receivers){						
				ActivityInfo activityInfo = resolveInfo.activityInfo;
				if(activityInfo != null){
					app_names.add(activityInfo.name);
				}
			}
			
			// The list is empty only when neither query returned a receiver with an ActivityInfo.
			if(app_names.size()<=0){
				// No app listens for our broadcasts: offer to uninstall this one
				Intent dialogIntent = new Intent(context, DialogActivity.class);
				// NEW_TASK is needed because the activity is started from a receiver's Context
				// rather than from an Activity.
				dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | 
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(dialogIntent);
			}
		}		
	}
}
