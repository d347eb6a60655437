/*
 * Hosts the settings preference screen and ties it to SmartAppService: binding in onStart and
 * unbinding in onStop fills the shared smartAppService field, and any sign that the service is
 * connected (on binding, by local broadcast or on resume) opens ConnectedActivity. Between
 * onResume and onPause it listens to the default shared preferences so list rows show their chosen
 * entry as summary. It also offers entry points to restore default units, return to VIN entry,
 * export the trip database by mail and import a picked trip file through extraction, a
 * confirmation dialog and a background parse.
 */
package com.peldeto.sa.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.Toast;

import com.peldeto.sa.ConnectedActivity;
import com.peldeto.sa.ConnectedModeObserverInterface;
import com.peldeto.sa.IncorrectVinException;
import com.peldeto.sa.PreferenceBaseActivity;
import com.peldeto.sa.R;
import com.peldeto.sa.SmartAppPopupInterface;
import com.peldeto.sa.SmartAppService;
import com.peldeto.sa.gtm.GTMService;
import com.peldeto.sa.startup.VinScreen;
import com.peldeto.sa.utils.PrefUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class Settings extends PreferenceBaseActivity
                      implements SharedPreferences.OnSharedPreferenceChangeListener, ConnectedModeObserverInterface {
	
	/**
	 * Page path sent with the open-screen analytics event.
	 */
	public static final String GTM_PAGE_PATH = "/parameter";
	
	/**
	 * Guards onStop: unbindService is only called when the bind request was accepted.
	 */
	private boolean isBound = false;
	/**
	 * Null until the first onServiceConnected; the code here checks it for null before use, but
	 * getSmartAppService can hand out null.
	 */
	private SmartAppService smartAppService;

	@Override
	@SuppressWarnings("deprecation")
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_settings);
		
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);
		
		// Only a fresh create sends the event, so recreating the activity from saved state does
		// not count a second visit.
		if (savedInstanceState == null) {
			// push open screen event
			GTMService.getInstance(getApplicationContext()).pushOpenScreenEvent(GTM_PAGE_PATH);
		}
		
		// Both lookups fetch the same system category; after these removals, findPreference
		// returns null for the export-trace and registration keys, which notifyActivationStatus
		// allows for.
		PreferenceCategory category2 = (PreferenceCategory)findPreference("pref_category_system");
		 category2.removePreference(findPreference("pref_export_trace"));
		
		PreferenceCategory category = (PreferenceCategory)findPreference("pref_category_system");
		category.removePreference(findPreference("pref_registration"));
		
		initHeaderForSettings();
		
		Button backButton = (Button) findViewById(R.id.button_preferences_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

        ViewConfiguration config;

        try {
            config = ViewConfiguration.get(this);
            // Sets the private sHasPermanentMenuKey flag to false so the platform behaves as if
            // the device had no hardware menu key; if the field is missing or inaccessible, the
            // exception is caught and only logged.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
        	Log.v("MY_PEUGEOT_LOG_TRACE","Settings : onCreate");
        }

        // Transparent cache color hint for the list
        getListView().setCacheColorHint(0);
	}

	public static void changePreferenceValueLanguage(Context currentContext) {}
	
	/**
	 * We don't need menu
	 */
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

    @Override
    protected final void onStart() {
    	Log.i("MY_PEUGEOT_LOG_TRACE","Settings : Enter onStart");

    	super.onStart();
    	
    	Intent serviceIntent = new Intent(this, SmartAppService.class);
        // Flag 0 omits BIND_AUTO_CREATE, so this bind does not start the service;
        // onServiceConnected only arrives while the service is running by other means.
        isBound = bindService(serviceIntent, smartAppServiceConnection, 0);
        
        Log.d("MY_PEUGEOT_LOG_TRACE","Settings : Finish onStart");
    }
    
	/**
	 * Binding for the service "SmartAppService"
	 */
    private ServiceConnection smartAppServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// This is called when the connection with the service has been established, getService returns
        	// the SmartAppService object that is needed to call functions in the service.
            smartAppService = ((SmartAppService.LocalBinder)service).getService();
            
            isBound = true;
            
            // Once non-null, the service gets this activity as its connected-mode observer, which
            // is what reaches dismissPopup, showPopup and the notify methods below.
            if (smartAppService != null) {
        		
            	// Covers a connection made before this activity was listening for the connected
            	// broadcast.
            	if (smartAppService.isConnectedToSMEG()) {
        			showConnectedScreen();
        		}
				// establish link to obtain smartAppService info
        		smartAppService.changeConnectedModeSystemObserver(Settings.this);
			}
        }

        public void onServiceDisconnected(ComponentName className) {
			// The binding stays registered until onStop unbinds it; smartAppService keeps its last
			// value.
        }
    };
    
    /**
     * Only registered between onResume and onPause, so a connected broadcast sent while paused is
     * missed; onResume checks the service directly for that case.
     */
    protected BroadcastReceiver serviceConnexionStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.peldeto.sa.STATE_CONNECTED".equals(action)) {
				showConnectedScreen();
			}
		}
	};
	
    @Override
    protected final void onResume() {
        super.onResume();
        
        IntentFilter filterConnected = new IntentFilter("com.peldeto.sa.STATE_CONNECTED");
        
		LocalBroadcastManager.getInstance(this).registerReceiver(serviceConnexionStateReceiver, filterConnected);
		
		// In case it happens that the service has already been marked as connected, but the observers has not
		// been informed at that time
        if(smartAppService != null && smartAppService.isConnectedToSMEG()){
        	showConnectedScreen();
        }
        
        // Keys stored without a row on this screen give null from findPreference, which
        // updatePrefSummary ignores because instanceof is false for null.
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
 
        // Update the summary of every stored preference
        Map<String, ?> keys = prefs.getAll();
        
        for(Map.Entry<String, ?> entry : keys.entrySet()){
            Preference pref = findPreference(entry.getKey());
            updatePrefSummary(pref);
        }
        
        // Registered after the summary refresh and removed in onPause, so changes only reach the
        // activity while it is in the foreground.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this); 
    }
 
    @Override
    protected final void onPause() { 
        // Unregister the listener whenever a key changes
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this); 

        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceConnexionStateReceiver);
        
        super.onPause();
    }
    
    @Override
     protected final void onStop() {
        // Unbind from the service
        if (isBound) {
            // Unbinds the binding that onStart registered.
            unbindService(smartAppServiceConnection);
            // Reset so that a later onStop without a new bind does not unbind twice.
            isBound = false;
        }
        
        super.onStop();
    }
 
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key may have no row here, giving null, which is ignored.
        Preference pref = findPreference(key);
        updatePrefSummary(pref);
    }
 
    /**
     * Only list rows get a summary: it becomes the label of the current value (for example, the
     * entry whose value matches the stored string); getEntry gives null when no entry value
     * matches. The custom km row is also told to redraw itself.
     */
    private void updatePrefSummary(Preference pref) {
        if (pref instanceof ListPreference) {
            ListPreference lp = (ListPreference) pref;
            pref.setSummary(lp.getEntry());
            if (pref instanceof PeugeotCustomKmPreference) {
                PeugeotCustomKmPreference kmPreference = (PeugeotCustomKmPreference) pref;
                kmPreference.notifyChanged();
            }
        }
    }

	@Override
	public final void dismissPopup(final SmartAppPopupInterface popup) {
		// Posted to the UI thread so dismissing works whichever thread the caller is on.
		runOnUiThread(new Runnable(){
			public void run() {
				popup.dismiss();
			}
		});

	}

	@Override
	public final void showPopup(SmartAppPopupInterface popupInterface) {
		// Runs on the calling thread, anchored to the list view.
		popupInterface.show(getListView());		
	}
	
	public final void resetVIN() {
		Intent intent = new Intent(this, VinScreen.class);
		// NEW_TASK with CLEAR_TASK empties the current task so VinScreen becomes its only
		// activity; finish ends this one as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
	
	@SuppressLint("DefaultLocale")
	public final void sendEmail() {
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("application/x-trips");
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.export_email_subject));
		i.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.export_email_body));
		
		// Without a bound service, or when the export returns null, nothing is sent and no message
		// is shown.
		if (smartAppService != null) {
			// filename export
			String filename = smartAppService.exportDatabaseInCache();
			
			if (filename != null) {
				// attach export file with a provider
				i.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("content://" + getString(R.string.authority_export_file_provider) + "/" + filename));

				// get the mail applications
				PackageManager pm = getPackageManager();
				// Lists activities that accept this exact intent, type included.
				List<ResolveInfo> matches = pm.queryIntentActivities(i, 0);

				ResolveInfo best = null;
				// The last match wins: for matches [other, gmail A, gmail B], gmail B is chosen;
				// with no match, the intent stays implicit and the system picks the handler.
				for (final ResolveInfo info : matches) {
			        if ((info.activityInfo.packageName.endsWith(".gm")) || (info.activityInfo.name.toLowerCase().contains("gmail"))) {
			        	best = info;
			        }
				}
				
				// Gmail prioritary over other application
				if (best != null) {
					i.setClassName(best.activityInfo.packageName, best.activityInfo.name);
				}
				
				// ActivityNotFoundException means no app can handle the send, shown as the
				// missing-mail toast.
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
				    Toast.makeText(this, getString(R.string.missing_mail), Toast.LENGTH_SHORT).show();
				}
			} 
		}
	}

	/**
	 * Authentication events need no reaction on this screen.
	 */
	@Override
	public void notifyAuthenticationPerformed() {}
	
	@Override
	public final void notifyActivationStatus(boolean isActiveStatus) {
		// notifyChanged touches the row's view, so it runs on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ActivationPreference activationPreference = (ActivationPreference) findPreference("pref_registration");
				// onCreate takes pref_registration off the screen: there is then no row to refresh
				if (activationPreference != null) {
					activationPreference.notifyChanged();
				}
			}

		});
	}

	/**
	 * Resets the stored units, then sets the three unit rows to the default strings so the visible
	 * rows match; ListPreference.setValue also persists each value.
	 */
	public final void changeToDefaultPreference() {
		// Reset the units
		PrefUtils.resetUnitsPreferences(this);
		
		// force the new value to the new current elements
		PeugeotCustomKmPreference kmPreference = (PeugeotCustomKmPreference) findPreference("pref_km");
		PeugeotCustomFuelPreference fuelPreference = (PeugeotCustomFuelPreference) findPreference("pref_fuel");
		PeugeotCustomConsoPreference consoPreference = (PeugeotCustomConsoPreference) findPreference("pref_conso");
		
		// Assumes the pref_km, pref_fuel and pref_conso rows are on this screen with these exact
		// types.
		kmPreference.setValue(getString(R.string.default_unit_distance));
		fuelPreference.setValue(getString(R.string.default_unit_volume));
		consoPreference.setValue(getString(R.string.default_unit_consumption));
	}
	
	private void showConnectedScreen() {
		Intent intent = new Intent(this, ConnectedActivity.class);
		// Several paths can call this in a row; SINGLE_TOP reuses ConnectedActivity when it is
		// already on top instead of stacking a copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only request code 1 is handled; any other result is ignored.
		switch(requestCode) {
		// import trip file request
		case 1:
			// A cancelled pick returns a code other than RESULT_OK and imports nothing.
			if (resultCode == RESULT_OK) {
				Uri selectedFile = data.getData(); //The uri with the location of the file
				extractDataFromLocalIntent(selectedFile);
			} 
			break;
		}
	}

	private void extractDataFromLocalIntent(Uri fileURI) {
		try {
			// Without a URI or a bound service, the import is skipped with no message.
			if (fileURI != null && smartAppService != null) {
				fillDatabaseWithExternalUri(fileURI);
			}
		} catch (IncorrectVinException e) {
			e.printStackTrace();
			Toast toast = Toast.makeText(this, getString(R.string.import_vin_ko), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void fillDatabaseWithExternalUri(Uri fileURI) throws IncorrectVinException {
		try {
			// An unopenable URI ends in the corrupted-data toast; an IOException from closing the
			// stream is only printed.
			InputStream inputStream = this.getContentResolver().openInputStream(fileURI);
			try (inputStream) {
				// Handed on whole: a provider's stream may report no bytes available before it is
				// read.
				fillDatabaseWithExternalData(inputStream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.corrupted_data_text), Toast.LENGTH_LONG).show();
		}
	}

	private void fillDatabaseWithExternalData(InputStream inputStream) throws IncorrectVinException {
		
		Log.d("MY_PEUGEOT_LOG_TRACE","DashboardActivity : Enter fillDatabaseWithExternalData");
		
		// Extraction runs on the calling thread; only the parse after confirmation moves to the
		// background task.
		String dataExtracted = smartAppService.extractDataFromFile(inputStream);
		
		// A null extraction result (the file could not be read) shows the corrupted-data toast.
		if (dataExtracted != null) {
			AlertDialog.Builder importDialog = new AlertDialog.Builder(this);
			importDialog.setMessage(getString(R.string.confirm_import_trips));
			importDialog.setPositiveButton(R.string.import_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// A new task is built on each confirmation because an AsyncTask instance can
					// only execute once.
					LoadTripsFileTask loadTripsFileTask = new LoadTripsFileTask(dataExtracted);
					loadTripsFileTask.execute();
				}
			});
			importDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				// Cancel only closes the dialog; nothing is imported.
				public void onClick(DialogInterface dialog, int id) {}
			});

			AlertDialog dialog = importDialog.create();
			dialog.show();
		} else {
			Toast.makeText(this, getString(R.string.corrupted_data_text), Toast.LENGTH_LONG).show();
		}
		
		Log.d("MY_PEUGEOT_LOG_TRACE","Settings : Finish fillDatabaseWithExternalData");
	}

	/**
	 * Asynchronous loading of a file
	 */
	private class LoadTripsFileTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread, so it
		 * covers the whole background parse.
		 */
		private ProgressDialog progDialog;
		private String jSonDataExtracted;
		
		public LoadTripsFileTask(String dataExtracted) {
			this.jSonDataExtracted = dataExtracted;
		}

		@Override
		protected void onPreExecute() {
			// start a loading progress dialog
			progDialog = ProgressDialog.show(Settings.this, null, getString(R.string.file_loading), true);
		}

		/**
		 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
		 */
		@Override
		protected Void doInBackground(Void... params) {

			// Call the import trip method. this will try to parse 
			// the loaded data and fill the database if possible.
			if(smartAppService != null){
				// The parse runs off the UI thread and its outcome is not passed back; the task
				// only closes the progress dialog when done.
				smartAppService.parseExternalFile(jSonDataExtracted);
			}

			return null;
		}

		/**
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void result) {

			Log.d("MY_PEUGEOT_LOG_TRACE","Settings : Enter onPostExecute LoadTripsFileTask");

			// dismiss loading progress dialog
			progDialog.dismiss();

			Log.d("MY_PEUGEOT_LOG_TRACE","Settings : Finish onPostExecute LoadTripsFileTask");
		}

	}
	
	/**
	 * Returns null until the service has connected.
	 */
	public final SmartAppService getSmartAppService() {
		return smartAppService;
	}
}
