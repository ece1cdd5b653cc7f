/*
 * Shows the app settings screen from an XML resource and keeps summaries and titles in step with
 * stored values. Clicking clear-cache toggles a shared flag in ArseblogAppPreferences rather than
 * clearing anything here. The SD-card cache option is forced off when no external location exists.
 * Push notifications are changed on a separate screen, and while push is on, the update interval
 * cannot be edited. A shared-preference listener, registered only while the screen is visible,
 * refreshes the push and interval displays on change.
 */
package com.caldalia.arseblog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

public class Preferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	public static final int RESULT_FALSE = 1000;
	public static final int RESULT_TRUE = 1001;
	/**
	 * Request code for the push settings screen, checked in onActivityResult.
	 */
	protected static final int ACTIVITY_PUSH_UPDATE = 1000;

	
	private boolean pushNotAvailable = false;

	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// The clear-cache flag resets each time this screen opens, so a pending clear must be
		// chosen again.
		ArseblogAppPreferences.performClearCache = false;
		ArseblogAppPreferences.loadPreferences( this );
		addPreferencesFromResource(R.xml.preferences);
		
        Preference clearCache = findPreference("clearCache");
        // Each click flips the flag and sets a summary describing the new state.
        clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		public boolean onPreferenceClick(Preference preference) {
				if( ArseblogAppPreferences.performClearCache )
				{
					ArseblogAppPreferences.performClearCache = false;					
					preference.setSummary( "Select To Clear Cache Images" );
				}
				else
				{
					ArseblogAppPreferences.performClearCache = true;

					preference.setSummary( "Cache Images Are Going To Be Deleted On Return To Main Menu" );
				}
				return true;			
			}
		});
        // Without external storage the SD cache option is disabled. If it was on, it is switched
        // off, saved, and announced with a toast.
        if (Helper.getExtFileLocation(false) == null)
        {
        		Preference sdCard =  findPreference("cacheToSD");
        		sdCard.setEnabled( false );
        		SharedPreferences sp = sdCard.getSharedPreferences();
        		if( sp.getBoolean( sdCard.getKey(), false ))
        		{
        			SharedPreferences.Editor editor = sdCard.getEditor();
        			editor.putBoolean( sdCard.getKey(), false);
        			editor.commit();
        			
        			Toast.makeText(getBaseContext(), "Cache Location Invalid, External Cache Disabled", Toast.LENGTH_SHORT).show();
        		}
        		
        }

        Preference pushNotification =  findPreference("pushNotification");
        pushNotification.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			// Push is changed on its own screen; returning from it triggers
			// updatePushNotification.
			Intent i = new Intent( Preferences.this, ChangePushNotification.class );
			startActivityForResult( i, ACTIVITY_PUSH_UPDATE );

			return true;
		}
        });
        
        // Push is disabled below Android 2.2.
        if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO )
        {
        	pushNotification.setEnabled( false );
        	pushNotification.setSummary("not available on your device");        
        }
       
        // Initial summaries and titles; later edits are handled by onSharedPreferenceChanged.
        updatePushNotification();
        updateInterval();
	}	

	protected void onResume()
	{
		super.onResume();
		// Registered only while visible, matched by the unregister in onPause.
		getPreferenceScreen().getSharedPreferences()
			.registerOnSharedPreferenceChangeListener( this );
	}
	
	
	protected void onPause()
	{
		super.onPause();
		
		getPreferenceScreen().getSharedPreferences()
			.unregisterOnSharedPreferenceChangeListener( this );
	}	
	
	private void updateInterval()
	{
		ListPreference updateIntervalMins = (ListPreference)findPreference( "updateIntervalMins" );   
		// The value "-1" means disabled; any other value shows its entry label after "Update
		// every".
		if( updateIntervalMins.getValue().equals( "-1" )) 
		{
			updateIntervalMins.setSummary( "Disabled" );
		}
		else
		{
			updateIntervalMins.setSummary( "Update every "+updateIntervalMins.getEntry() );
		}			
	}
	
	/**
	 * Push and the interval are exclusive: while push is on, the interval is locked and the title
	 * offers to disable push.
	 */
	private void updatePushNotification()
	{
		Preference updateIntervalMins = findPreference( "updateIntervalMins" );   
		Preference pushNotification = findPreference("pushNotification");
        if (ArseblogAppPreferences.pushEnabled)
        {
        	updateIntervalMins.setEnabled( false );
        	setPushTitle( pushNotification, false );
        }
        else
        {
        		updateIntervalMins.setEnabled( true );
        		setPushTitle( pushNotification, true );
        }
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
		// Refreshes the push state whatever result the push screen returned.
		if( requestCode == ACTIVITY_PUSH_UPDATE )
		{
		    updatePushNotification();
		}
	    
	}
	
	/**
	 * enabled means the title offers to turn push on, which is the case while push is currently
	 * off.
	 */
	protected void setPushTitle( Preference preference, boolean enabled )
	{
	    if (enabled)
	    		preference.setTitle( "Enable push notifications" ); 
	    else
	    		preference.setTitle( "Disable push notifications" );    	
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Refreshes only the display that the changed key affects.
		if (key.equals(ArseblogAppPreferences.PUSH_ENABLED))
			updatePushNotification();	
		if (key.equals(ArseblogAppPreferences.UPDATE_INTERVAL_MINS))
			updateInterval();
		
	}
	
	
}
