package com.peldeto.sa;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.peldeto.sa.position.PositionHelper;
import com.peldeto.sa.position.TripLocationInformation;
import com.peldeto.sa.protocol.ActivationRequestMessage;
import com.peldeto.sa.protocol.ErrorResult;
import com.peldeto.sa.protocol.Protocol;
import com.peldeto.sa.protocol.ProtocolActivator;
import com.peldeto.sa.protocol.ProtocolListenerInterface;
import com.peldeto.sa.protocol.TripMessage;
import com.peldeto.sa.protocol.TripProcessingResult;
import com.peldeto.sa.protocol.message.Message;
import com.peldeto.sa.service.Alert;
import com.peldeto.sa.service.MyMarqueAvailabilityCheckService;
import com.peldeto.sa.settings.ActivationPopupWindow;
import com.peldeto.sa.settings.ServiceStatusPending;
import com.peldeto.sa.startup.DashboardConnectedPopupWindow;
import com.peldeto.sa.trips.TripFlagType;
import com.peldeto.sa.trips.TripItem;
import com.peldeto.sa.trips.TripsScreen;
import com.peldeto.sa.utils.PrefUtils;
import com.peldeto.sa.utils.Utils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service which manages the connection with the HU, and which registers and
 * notifies all trips.
 * 
 * Communication messages and database management are managed in this class.
 * 
 */
public class SmartAppService extends Service implements ProtocolListenerInterface, DatabaseFeatureInterface
{
	private static final String TRIP_EXPORT_SUFFIX = ".trips";

	private static final String TRIP_EXPORT_PREFIX = "my_psa";

	public static final String ACTION_BROADCAST_NEW_TRIP = "com.peldeto.sa.NEW_TRIP_AVAILABLE";
	
	public static final String ACTION_BROADCAST_STATE_DISCONNECTED = "com.peldeto.sa.STATE_DISCONNECTED";
	
	public static final String ACTION_BROADCAST_STATE_CONNECTED = "com.peldeto.sa.STATE_CONNECTED";
	
	public static final String ACTION_BROADCAST_AUTHENTICATION_FAILURE = "com.peldeto.sa.AUTHENTICATION_FAILURE";

	public static final String ACTION_BROADCAST_NEW_TRIPS_IMPORTED = "com.peldeto.sa.NEW_TRIPS_IMPORTED";

	private static final String ACTION_BROADCAST_VEHICLE_INFORMATION = "com.peldeto.sa.UPDATE_VEHICLE_DATA";

	public static final String BROADCAST_ACTION = "com.peldeto.sa.LocationService";

	private static final int PENDING_ACTIVATION_DELAY = 5000;

	private static final int TRIP_FLAG_3_SELECTION = 3;

	private static final int TRIP_FLAG_2_SELECTION = 2;

	private static final int TRIP_FLAG_1_SELECTION = 1;

	private static final int INT_INDETERMINATED_VALUE = -1;

	private static final short SHORT_INDETERMINATED_VALUE = -1;
	
	private static final byte BYTE_INDETERMINATED_VALUE = -1;
	
	private static final int NOTIFICATION_WAITING_PERIOD = 2000;
	
	/**
	 * atomicNotification
	 */
	private Semaphore atomicNotification;

	/**
	 * Trip not notified.
	 */
	private ArrayList<TripItem> tripNotNotified;

	/**
	 * Protocol instance
	 */
	private Protocol protocolInstance;

	/**
	 * Popup for connection
	 */
	@Deprecated
	private DashboardConnectedPopupWindow popupConnection;

	/**
	 * Popup for activation/deactivation
	 */
	@Deprecated
	private ActivationPopupWindow popupActivation;

	/**
	 * popupTwoPhonesDetection
	 */
	@Deprecated
	private DashboardConnectedPopupWindow popupTwoPhonesDetection;

	/**
	 * bluetoothNotificationRequired
	 */
	private boolean bluetoothNotificationRequired;

	/**
	 * databaseManager
	 */
	private DatabaseManager dbManager;

	/**
	 * Java-Service Android interface.<br>
	 * It is the object passed from the service in onBind(). It manages the
	 * communication between the activities/dialogs and the service.
	 */
	private final IBinder binder = new LocalBinder();

	@Deprecated
	private ConnectedModeObserverInterface connectedModeSystemObserverView = null;

	/**
	 * isActivationStatusReceived
	 */
	private boolean isActivationStatusReceived = false;

	/** prefs changed listener */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
		{
			// Handle VIN change
			if ("pref_vin".equals(key)) {
				// Only a VIN change is handled. The new value is pushed to a running protocol, and
				// a removed VIN is ignored.
				Log.d("MY_PEUGEOT_LOG_TRACE", "onSharedPreferenceChanged : vin changed");
				final String localVin = sharedPreferences.getString("pref_vin", null);
				if (localVin != null && protocolInstance != null) {
					protocolInstance.setVin(localVin);
				}
			}
		}
	};

	private BroadcastReceiver locationReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ( intent.getAction().equals(BROADCAST_ACTION))
			{
				int latitude, longitude;
				
				// The coordinates are ints. A missing extra gives 0.
				latitude = intent.getIntExtra("Latitude", 0);
				longitude = intent.getIntExtra("Longitude",0);
				
				Log.v("Location BroadCast", " Modification received *****************"+" "+latitude+" *****  "+longitude);
				Log.d("Location BroadCast", "Modification received");
				
					SmartAppService.this.longitude = longitude;
					SmartAppService.this.latitude = latitude;
				
			}
		}
	};

	/**
	 * These are static, so the last position received is shared by every instance of the service
	 * and kept across its restarts within the process.
	 */
	private static int latitude;
	private static int longitude;
	
	private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
			{
				// Only the final ON and OFF states are handled. ERROR is the default when the
				// extra is missing, and it matches neither.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				final boolean isMyMarqueAvailable = Utils.isMyMarqueAvailable(context, null);
				// Don't care about state transitions, we want only final state
				if (state == BluetoothAdapter.STATE_ON)
				{
					bluetoothNotificationRequired = false;
					Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : BluetoothAdapter.STATE_ON");
					doProtocolInitialization();
				}
				else if (state == BluetoothAdapter.STATE_OFF)
				{
					Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : BluetoothAdapter.STATE_OFF");
					// Listeners are told about the disconnection before the protocol is torn down.
					broadcastConnexionState(false);
					destroyProtocol();
					// A bound client sees the toast at once. With no client, the message is
					// deferred to registerSmartAppObserver, and only when MyMarque is not
					// available.
					if (isBound)
					{
						Toast.makeText(SmartAppService.this, getString(R.string.bluetooth_status), Toast.LENGTH_LONG).show();
					}
					else if (!isMyMarqueAvailable)
					{
						bluetoothNotificationRequired = true;
					}
				}
			}
		}
	};

	// Set to true when a component is bound with the service
	private boolean isBound = false;
	
	/**
	 * This method is called although another component needs to use the service
	 * 
	 */
	public class LocalBinder extends Binder
	{
		public final SmartAppService getService()
		{
			// Return this instance of SmartAppService so clients can call public methods
			return SmartAppService.this;
		}
	}

	@Deprecated
	public final void dismissAllPopUp()
	{
		// All three popups must exist, which initializePopUp in onCreate ensures.
		if (popupConnection.isShowing()) popupConnection.dismiss();
		if (popupActivation.isShowing()) popupActivation.dismiss();
		if (popupTwoPhonesDetection.isShowing()) popupTwoPhonesDetection.dismiss();
	}

	/**
	 * onCreate
	 */
	public final void onCreate()
	{
		super.onCreate();
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Enter oncreate");
		
		// Register the local broadcast manager for the location information received
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BROADCAST_ACTION);
		localBroadcastManager.registerReceiver(locationReceiver, intentFilter);
		
		bluetoothNotificationRequired = false;
		final IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(bluetoothStateReceiver, bluetoothFilter);
		initializePopUp();
		// The semaphore, pending list and dbManager are set up before doProtocolInitialization, so
		// they exist when protocol callbacks such as processTrip arrive.
		atomicNotification = new Semaphore(1);
		tripNotNotified = new ArrayList<TripItem>();

		dbManager = DatabaseManager.getInstance(this);

		doProtocolInitialization();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// SharedPreferences holds its listeners weakly, so the listener is kept in a field for as
		// long as the service lives.
		prefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
		 PeriodicTask task = new PeriodicTask.Builder()
		    .setService(MyMarqueAvailabilityCheckService.class)
		    .setPeriod(Utils.ONE_DAY_IN_SECOND) // Every 24 hours
		    .setTag("unused")
		    .build();


		 // schedule the task
		 GcmNetworkManager.getInstance(getApplicationContext()).schedule(task);
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Finish oncreate");
	}

	/**
	 * onStartCommand
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i("MY_PEUGEOT_LOG_TRACE", "SmartAppService : onStartCommand : Received start id " + startId + ": " + intent);
		// Indicates to Android to keep the service active and until stopService() or stopSelf() is called
		return START_STICKY;
	}

	/**
	 * This method is called although another component needs to use the
	 * service, and it return the service in the form of the IBinder instance.
	 * The activity will use this object to call methods implemented in the
	 * service.<br>
	 * Even if Android OS can stop the service if really needed, an activity
	 * using this method is connected with the service so that it isn't stopped
	 * by the system if there is no need absolutely .
	 */
	public final IBinder onBind(Intent intent)
	{
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService:onBind");
		isBound = true;
		connectedModeSystemObserverView = null;
		return binder;
	}

	/**
	 * onUnbind
	 */
	public final boolean onUnbind(Intent intent)
	{
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService:onUnbind, all clients have disconnected from the service (but it should still be running)");
		isBound = false;
		connectedModeSystemObserverView = null;
		// return true if you would like to have the service's onRebind(Intent) method later called when new clients bind to it.
		return super.onUnbind(intent);
	}

	/**
	 * This method is called when the service is destroyed.
	 */
	public final void onDestroy()
	{
		super.onDestroy();
		Log.i("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Enter onDestroy");
		try
		{
			// A failed close is only logged, so the receiver is still unregistered and the
			// protocol still destroyed.
			dbManager.close();
		}
		catch (Exception e)
		{
			Log.i("MY_PEUGEOT_LOG_TRACE", "onDestroy: database close fails");
		}
		unregisterReceiver(bluetoothStateReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
		destroyProtocol();
	}

	
	/**
	 * doProtocolInitialization
	 */
	private void doProtocolInitialization()
	{
		// There are three cases. When MyMarque is not available, a missing protocol is started and
		// an existing one is reconnected. When MyMarque is available, a running protocol is
		// destroyed. When MyMarque is available and nothing runs, nothing happens.
		final boolean isMyMarqueAvailable = Utils.isMyMarqueAvailable(this, null);
		if (!isMyMarqueAvailable)
		{
			if (protocolInstance == null)
			{
				initializeProtocol();
			}
			else
			{
				Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService:reInitializeConnection");
				ProtocolActivator.reInitializeConnection();
				
			}
		}
		else if (protocolInstance == null)
		{
			Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService:doProtocolInitialization : No initialization because MyMarque available");			
		}
		else 
		{
			destroyProtocol();
		}
	}

	/**
	 * initializeProtocol
	 */
	private void initializeProtocol()
	{
		// A null instance means the protocol could not start. The Bluetooth toast is then kept for
		// the next registerSmartAppObserver call. The listener is registered before the VIN is set
		// and encryption and authentication are turned on.
		protocolInstance = ProtocolActivator.startProtocol(false);
		if (protocolInstance != null)
		{
			Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService:initializeProtocol : protocolInstance != null");
			protocolInstance.registerListener(this);
			final String localVin = PrefUtils.getVin(this);
			if (localVin != null)
			{
				protocolInstance.setVin(localVin);
			}
			protocolInstance.enableEncryption(true);
			protocolInstance.enableAuthentication(true);
		}
		else
		{
			bluetoothNotificationRequired = true;
			Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService:initializeProtocol : bluetoothNotificationRequired");
		}
	}

	/**
	 * destroyProtocol
	 */
	public synchronized void destroyProtocol()
	{
		// The listener is removed before the protocol is destroyed so no more callbacks reach this
		// service. Clearing the field makes isProtocolStarted false and lets
		// doProtocolInitialization start a new instance.
		if (protocolInstance != null)
		{
			protocolInstance.removeListener();
			ProtocolActivator.destroyProtocol();
			protocolInstance = null;
		}
	}

	/**
	 * notifyConnection
	 */
	@Override
	public final void notifyConnection(boolean bConnected)
	{
		Log.i("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Enter notifyConnection");
		// A disconnection before any activation status arrived while Bluetooth is on is reported
		// as an authentication failure. A new connection resets the flag so the check applies
		// again.
		if (!bConnected)
		{
			broadcastConnexionState(false);
			final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
			if (!isActivationStatusReceived && bluetooth != null && bluetooth.isEnabled())
			{
				// Connection lost before any activation status was received: report an authentication failure
				Log.i("MY_PEUGEOT_LOG_TRACE", "notifyConnection: VIN incorrect pop up displayed");
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_BROADCAST_AUTHENTICATION_FAILURE));
			}
		}
		else
		{
			isActivationStatusReceived = false;
			Log.i("MY_PEUGEOT_LOG_TRACE", "connected");
		}
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Finish notifyConnection");
	}

	/**
	 * validateAuthentication
	 * 
	 * @return the stored VIN, or null when a new VIN is expected
	 */
	@Override
	public final String validateAuthentication()
	{
		Log.i("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Enter validateAuthentication");
		String localVin = PrefUtils.getVin(this);
		// While a VIN entry is awaited, null is returned even if a VIN is stored.
		boolean waitingVinEntry = PrefUtils.getVinNotSet(this);
		if (waitingVinEntry)
		{
			localVin = null;
			Log.i("MY_PEUGEOT_LOG_TRACE", "SmartAppService : validateAuthentication, a new VIN is expected");
		}
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Finish validateAuthentication");
		return localVin;
	}

	/**
	 * notifyAuthenticationAckSent
	 */
	@Override
	public final void notifyAuthenticationAckSent()
	{
		Log.i("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Enter notifyAuthenticationPerformed");
		broadcastConnexionState(true);
		// The result of the authentication is unknown, but the connection is up now !
		// Check whether an activation request is pending
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// INT_INDETERMINATED_VALUE (-1) means no activation or deactivation request is pending.
		final int pendingRegistrationStatus = sharedPreferences.getInt("pref_pending_registration", INT_INDETERMINATED_VALUE);
		// If a pending activation message exists, sent activation status to HU
		if (pendingRegistrationStatus != INT_INDETERMINATED_VALUE)
		{
			Log.i("MY_PEUGEOT_LOG_TRACE", "notifyAuthenticationPerformed : pendingActivationRequest is not null");
			// The pending request is re-sent 5000 ms after the authentication ack, on the main
			// looper. The AsyncTask is therefore executed from the main thread.
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					final SendActivationPendingTask activationTask = new SendActivationPendingTask();
					activationTask.execute();
				}
			}, PENDING_ACTIVATION_DELAY);
		}
		else
		{
			Log.d("MY_PEUGEOT_LOG_TRACE", "notifyAuthenticationPerformed : pendingActivationRequest is null");
		}
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Finish notifyAuthenticationPerformed");
	}

	/**
	 * activationResponse
	 * 
	 * @param tripCount
	 * @param serviceLinkActivated
	 */
	@Override
	public final void activationResponse(final short tripCount, final boolean serviceLinkActivated)
	{
		Log.i("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Enter activationResponse = " + serviceLinkActivated);
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A response to a pending request clears the pending state. A popup is posted only when
		// the service link is activated.
		final int pendingRegistrationStatus = sharedPreferences.getInt("pref_pending_registration", INT_INDETERMINATED_VALUE);
		// If a pending activation message exists
		if (pendingRegistrationStatus != INT_INDETERMINATED_VALUE)
		{
			if (serviceLinkActivated)
			{
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						final SendPopupTask popupTask = new SendPopupTask(PopupType.CONNECTION);
						popupTask.execute();
					}
				});
				Log.i("MY_PEUGEOT_LOG_TRACE", "pop up for signaling a connection displayed after pending activation");
			}
			Log.i("MY_PEUGEOT_LOG_TRACE", "SmartAppService : activationResponse pending activation management");
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("pref_pending_registration", INT_INDETERMINATED_VALUE);
			editor.commit();
		}
		if (isFirstStartUp())
		{
			// first start up management done
			firstStartUpPerformed();
		}
		sendActivationPopupToObserver(serviceLinkActivated);
		Log.i("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Finish activationResponse");
	}

	/**
	 * acknowledgmentTimeout
	 * 
	 * @param messageSent
	 */
	@Override
	public final void acknowledgmentTimeout(final Message messageSent)
	{
		Log.i("MY_PEUGEOT_LOG_TRACE", "SmartAppService : acknowledgmentTimeout");
		// An unacknowledged activation request is stored as pending, so it is sent again after the
		// next authentication ack.
		if (messageSent instanceof ActivationRequestMessage)
		{
			final ActivationRequestMessage activationRequest = (ActivationRequestMessage) messageSent;
			final boolean serviceLinkActivated = activationRequest.getActivationStatus();
			if (!serviceLinkActivated)
			{
				PrefUtils.setPendingRegistrationState(this, ServiceStatusPending.DEACTIVATION.getServiceStatusPending());
				Log.i("MY_PEUGEOT_LOG_TRACE", "SmartAppService : acknowledgmentTimeout deactivation message in pending");
			}
			else
			{
				PrefUtils.setPendingRegistrationState(this, ServiceStatusPending.ACTIVATION.getServiceStatusPending());
				Log.i("MY_PEUGEOT_LOG_TRACE", "SmartAppService : acknowledgmentTimeout activation message in pending");
			}
		}
	}

	/**
	 * notifyActivationStatus
	 * 
	 * @param serviceLinkActivated
	 */
	@Override
	public final void notifyActivationStatus(final boolean serviceLinkActivated)
	{
		Log.i("MY_PEUGEOT_LOG_TRACE", "SmartAppService: Enter notifyActivationStatus = " + serviceLinkActivated);
		// This marks the status as received for notifyConnection. The HU status is stored only
		// when no local request is pending, so a pending request keeps precedence.
		isActivationStatusReceived = true;
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		final int pendingRegistrationStatus = sharedPreferences.getInt("pref_pending_registration", INT_INDETERMINATED_VALUE);
		// If a pending activation message doesn't exist
		if (pendingRegistrationStatus == INT_INDETERMINATED_VALUE)
		{
			if (serviceLinkActivated)
			{
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						final SendPopupTask popupTask = new SendPopupTask(PopupType.CONNECTION);
						popupTask.execute();
					}
				});
				Log.i("MY_PEUGEOT_LOG_TRACE", "pop up for signaling a connection displayed no pending activation");
			}
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("pref_registration", serviceLinkActivated);
			editor.commit();
			sendActivationPopupToObserver(serviceLinkActivated);
			Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : commit pref_registration");
		}
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Finish notifyActivationStatus");
	}

	/**
	 * sendActivation
	 * 
	 * @param requestActivationMessage
	 */
	public final boolean sendActivation(final ActivationRequestMessage requestActivationMessage)
	{
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Enter sendActivation");
		boolean sendActivationSuccess = true;
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		// With no protocol, or when the send fails, the request is stored as pending and false is
		// returned. The observer still gets the requested status.
		if (protocolInstance == null || !protocolInstance.sendActivation(requestActivationMessage))
		{
			// message could not be sent: keep it pending
			Log.i("MY_PEUGEOT_LOG_TRACE", "Activation message is pending");
			final boolean serviceLinkActivated = requestActivationMessage.getActivationStatus();

			if (!serviceLinkActivated)
			{
				editor.putInt("pref_pending_registration", ServiceStatusPending.DEACTIVATION.getServiceStatusPending());
			}
			else
			{
				editor.putInt("pref_pending_registration", ServiceStatusPending.ACTIVATION.getServiceStatusPending());
			}
			sendActivationSuccess = false;
			// notify the observer of the requested activation status
			sendActivationPopupToObserver(requestActivationMessage.getActivationStatus());
			if (isFirstStartUp())
			{
				// first start up management done
				firstStartUpPerformed();
			}
		}
		// This commits even when nothing was put.
		editor.commit();
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Finish sendActivation");
		return sendActivationSuccess;
	}

	/**
	 * sendActivationPopupToObserver
	 * 
	 * @param isActive
	 */
	private void sendActivationPopupToObserver(final boolean isActive)
	{
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Enter sendActivationPopupToObserver");
		// A deactivation also posts the activation popup through
		// notifyActivationStatusDeactivated.
		final Handler handlerNotifyActivation = new Handler(Looper.getMainLooper());
		handlerNotifyActivation.post(new Runnable()
		{
			@Override
			public void run()
			{
				// region activation status popup to display
				final NotifyActivationTask notifyActivationTask = new NotifyActivationTask(isActive);
				notifyActivationTask.execute();
				// endregion
			}
		});
		if (!isActive)
		{
			notifyActivationStatusDeactivated();
		}
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Finish sendActivationPopupToObserver");
	}

	/**
	 * broadcastConnexionState
	 * 
	 * @param isCurrentlyConnected
	 */
	public final void broadcastConnexionState(final boolean isCurrentlyConnected)
	{
		// The flag is set before the broadcast, so receivers that query isConnectedToSMEG see the
		// new state.
		isConnectedToSMEG = isCurrentlyConnected;
		final Intent broadcastIntent = new Intent();
		if (isCurrentlyConnected)
		{
			broadcastIntent.setAction(ACTION_BROADCAST_STATE_CONNECTED);
		}
		else
		{
			broadcastIntent.setAction(ACTION_BROADCAST_STATE_DISCONNECTED);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	/** isConnectedToSMEG */
	private boolean isConnectedToSMEG = false;

	/** isConnectedToSMEG */
	public boolean isConnectedToSMEG()
	{
		return isConnectedToSMEG;
	}

	/**
	 * Registers the main activity as observer.<br>
	 * Shows the bluetooth status message if it could not be shown before.
	 */
	@Deprecated
	public final void registerSmartAppObserver(final SmartAppActivity smartappActivity)
	{
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Enter registerSmartAppObserver");
		connectedModeSystemObserverView = null;
		// The flag is cleared here, so the deferred Bluetooth toast is shown once.
		if (bluetoothNotificationRequired)
		{
			bluetoothNotificationRequired = false;
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					Toast toast = Toast.makeText(SmartAppService.this, getString(R.string.bluetooth_status), Toast.LENGTH_LONG);
					toast.show();
				}
			});
		}
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Finish registerSmartAppObserver");
	}

	/**
	 * changeConnectedModeSystemObserver
	 * 
	 * @param newSystemObserverView
	 */
	@Deprecated
	public final void changeConnectedModeSystemObserver(final ConnectedModeObserverInterface newSystemObserverView)
	{
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Enter changeConnectedModeSystemObserver");
		// The previous observer is tested: the popup goes to the first one set
		if (connectedModeSystemObserverView == null)
		{
			// To be displayed when the application is opened without connection
			final Boolean serviceLinkActivated = (Boolean) (PreferenceManager
					.getDefaultSharedPreferences(this).getAll().get("pref_registration"));
			// getAll().get returns null when the key was never written. Only an explicitly stored
			// false shows the activation popup.
			if (serviceLinkActivated != null && !serviceLinkActivated)
			{
				Log.i("MY_PEUGEOT_LOG_TRACE", "pop up with activation request displayed");
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						final SendPopupTask popupTask = new SendPopupTask(PopupType.ACTIVATION);
						popupTask.execute();
					}
				});
			}
		}
		connectedModeSystemObserverView = newSystemObserverView;
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Finish changeConnectedModeSystemObserver");
	}

	/**
	 * notifyError
	 */
	@Override
	public final void notifyError(final ErrorResult errorResult)
	{
		Log.w("MY_PEUGEOT_LOG_TRACE", "SmartAppService : NotifyError, error =" + errorResult.name());
	}

	/**
	 * notifyInternalError
	 * 
	 * @param internalErrorResult
	 */
	@Override
	public final void notifyInternalError(final com.peldeto.sa.protocol.InternalError internalErrorResult)
	{
	}

	/**
	 * initializePopUp
	 */
	@Deprecated
	public void initializePopUp()
	{
		// Create the popUp For connection to the engine contact
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View contentView = inflater.inflate(R.layout.dashboard_connected_in_car_popup, null, false);
		popupConnection = new DashboardConnectedPopupWindow(contentView);

		// Create the popUp For activation of the service
		final View contentViewPopupActivation = inflater.inflate(R.layout.dashboard_smartapp_deactivated_popup, null, false);
		popupActivation = new ActivationPopupWindow(contentViewPopupActivation, this);

		final View contentViewPopupTwoPhones = inflater.inflate(R.layout.dashboard_phone_already_connected_popup, null, false);
		popupTwoPhonesDetection = new DashboardConnectedPopupWindow(contentViewPopupTwoPhones);
	}

	
	

	/**
	 * createActivationRequestMessage
	 * 
	 * @return ActivationRequestMessage
	 */
	private ActivationRequestMessage createActivationRequestMessage()
	{
		final int pendingRegistrationStatus = PreferenceManager
				.getDefaultSharedPreferences(this).getInt("pref_pending_registration", INT_INDETERMINATED_VALUE);

		final ActivationRequestMessage activationRequestMessage = new ActivationRequestMessage();

		activationRequestMessage.setKeepExistingData(false);

		activationRequestMessage.setDeactivatePositionRecording(false);

		// Only a pending DEACTIVATION asks the HU to deactivate. ACTIVATION or no pending state at
		// all sends an activation.
		if (pendingRegistrationStatus == ServiceStatusPending.DEACTIVATION.getServiceStatusPending())
		{
			// Send deactivation to the HU
			activationRequestMessage.setDeactivateServiceonHU(true);
		}
		else
		{
			// Send activation to the HU
			activationRequestMessage.setDeactivateServiceonHU(false);
		}
		return activationRequestMessage;
	}

	/**
	 * checkTwoPhonesDetection
	 */
	private void checkTwoPhonesDetection()
	{
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Enter checkTwoPhonesDetection");

		// The flag is consumed only when at least one trip is stored. Otherwise it stays for a
		// later check.
		if (dbManager.getNumTripsStored() > 0)
		{
			if (dbManager.isThereATwoPhoneDetectionPopupFlag())
			{
				dbManager.removeTwoPhoneDetectionPopupFlag();

				Log.i("MY_PEUGEOT_LOG_TRACE", "SmartAppService : two phone detection popup displayed");

				// display the popup
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						final SendPopupTask popupTask = new SendPopupTask(PopupType.TWOPHONES);
						popupTask.execute();
					}
				});
			}
		}
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Finish checkTwoPhonesDetection");
	}

	/**
	 * isFirstStartUp
	 * 
	 * @return boolean
	 */
	public final boolean isFirstStartUp()
	{
		return dbManager.isFirstStartUp();
	}

	/**
	 * firstStartUpPerformed
	 */
	public final void firstStartUpPerformed()
	{
		dbManager.firstStartUpPerformed();
	}

	/**
	 * notifyActivationStatusDeactivated
	 */
	public final void notifyActivationStatusDeactivated()
	{
		Log.i("MY_PEUGEOT_LOG_TRACE", "notifyActivationStatusDeactivated");
		
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				final SendPopupTask popupTask = new SendPopupTask(PopupType.ACTIVATION);
				popupTask.execute();
			}
		});
	}

	/**
	 * processTrip - Process the trip received from the HU
	 * On the user side, a notification tells that a new trip has been received
	 * 
	 * @param tripToInsert
	 *            : trip received from the HU
	 * @return TripProcessingResult
	 */
	@Override
	public final TripProcessingResult processTrip(final TripMessage tripToInsert)
	{
		// Turns a trip received from the HU into a TripItem and stores it. Duration is end date
		// minus start date. Distance is the mileage difference divided by 10, so 12345 - 12300 =
		// 45 gives 4.5. Fuel is divided by 1E6, so 2500000 gives 2.5. Every new trip starts as
		// TRIP_FLAG_ALL and not merged.
		TripProcessingResult processResult;
		TripItem tripItemToInsert;
		int tripNumberExpected;
		int previousTripNumber;

		Log.i("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Enter processTrip");
		// LocationService runs only while the trip is processed. Its broadcasts refresh
		// latitude/longitude, which insertTripInformation uses when the HU end position is
		// invalid. It is stopped again before returning, whatever the result.
		startService(new Intent(this, LocationService.class));
		// Just logging for debug purpose
		Utils.logTrip(tripToInsert);		
		// Create the TripItem for HMI
		tripItemToInsert = new TripItem(tripToInsert.getUnsignedTripNumberConverted(),
										tripToInsert.getStartDateTime(),
										tripToInsert.getEndDateTime() - tripToInsert.getStartDateTime(),
										((tripToInsert.getUnsignedEndMileageConverted() - tripToInsert.getUnsignedStartMileageConverted())) / Utils.CONVERSION_FACTOR_HECM_TO_KM,
										tripToInsert.getTripFuelConsumptionConverted() / Utils.VOLUME_FACTOR,
										TripFlagType.TRIP_FLAG_ALL,
										false);
		tripNumberExpected = dbManager.getTripNumberExpected();
		// Save in this variable the current latest trip received from the HU
		previousTripNumber = dbManager.getLastTripNumber();
		// A tripNumberExpected of 0 means no number is expected, and any trip number is accepted.
		// When a number is stored and differs from the received one, a repeat of the last trip is
		// refused. Any other number records a two-phone detection flag and processResult stays
		// SUCCESS, so the trip is still inserted below.
		processResult = TripProcessingResult.SUCCESS;
		// Expected value is present and received trip is different from expected value
		if (tripNumberExpected != 0 && tripNumberExpected != tripItemToInsert.getTripNumber())
		{
			// the last trip is rejected because we waited for another trip with this trip number
			if (previousTripNumber == tripItemToInsert.getTripNumber())
			{
				processResult = TripProcessingResult.DATA_VALIDATION_FAILURE;
			}
			// two simultaneous trips case to abort catch up
			else
			{
				// store the two phone detection warning popUp to display
				dbManager.addTwoPhoneDetectionPopupFlag();
				checkTwoPhonesDetection();
			}
		}
		// Save the trip/vehicle information on database only when the validation succeeded
		if (processResult == TripProcessingResult.SUCCESS)
		{

			Log.d("MY_PEUGEOT_LOG_TRACE", "thread id = " + Thread.currentThread().getId());
			processResult = insertTripInformation(previousTripNumber,
																										tripItemToInsert,
																										tripToInsert);
		}
		Log.i("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Finish processTrip with result = " + processResult);
		stopService(new Intent(this, LocationService.class));
		return processResult;
	}


	private TripProcessingResult insertTripInformation(final int previousTripNumber,
																										 final TripItem tripItemToInsert,
																										 final TripMessage tripToInsert)
	{
		// Returns the storage result of the last database step that ran. A trip with a distance of
		// exactly 0.0 is stored, but it gets no vehicle information, notification or broadcast.
		// The notification, broadcasts and old-trip suppression happen only once the vehicle
		// information is stored too.
		// Insertion effective
		TripProcessingResult storageResult = dbManager.insertTripItem(tripItemToInsert);
		// Trip not empty
		if (storageResult == TripProcessingResult.SUCCESS && tripItemToInsert.getDistance() != 0.0)
		{
			// The last location received from LocationService replaces an invalid HU end position.
			// If no location broadcast has arrived since the class was loaded, both values are
			// still 0.
			if (PositionHelper.isInvalidPosition(tripToInsert.getEndPositionLatitude(), tripToInsert.getEndPositionLongitude()))
			{
				tripToInsert.setEndPositionLongitude(longitude);
				tripToInsert.setEndPositionLatitude(latitude);
			}
			storageResult = dbManager.insertVehicleInformation(tripToInsert);
			if (storageResult == TripProcessingResult.SUCCESS)
			{
				// add to the trips waiting for the notification
				tripNotNotified.add(tripItemToInsert);
				// only one notification task runs at a time
				if (atomicNotification.tryAcquire())
				{
					// The trip was already added to tripNotNotified. Only the caller that gets the
					// single permit starts a task. Later trips join the list and are picked up by
					// the running task, which releases the permit when it finishes.
					final NotificationTask notificationTask = new NotificationTask();
					notificationTask.execute();
				}
				// This is the raw HU mileage. broadcastVehicleInformation divides it by 10 itself.
				broadcastVehicleInformation(tripToInsert.getUnsignedEndMileageConverted());
				// Send broadcast message
				final Intent intent = new Intent(ACTION_BROADCAST_NEW_TRIP);
				intent.putExtra("trip", tripItemToInsert);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			    // Suppress older trips if necessary
			    dbManager.suppressOldTrips();
			}
		}
		return storageResult;
	}

	/**
	 * Broadcast vehicle information
	 * @param mileage
	 */
	public void broadcastVehicleInformation(double mileage)
	{
		final Intent broadcastIntent = new Intent(ACTION_BROADCAST_VEHICLE_INFORMATION);

		broadcastIntent.putExtra("vin", PrefUtils.getVin(this));
		String unit = "KM";
		// The unit label is KM unless the stored distance unit is the English one.
		if (PrefUtils.getDistanceUnit(this).equals(getResources().getString(R.string.unit_english)))
		{
			unit = "MI";
		}
		broadcastIntent.putExtra("systemunit", unit);
		// Mileage is divided by 10, converted to the user's distance unit and truncated to int, so
		// 123456 gives 12345.6 km, sent as 12345. This is a global broadcast, delivered only to
		// receivers holding the READ_DATA permission.
		broadcastIntent.putExtra("mileage", (int) Utils.getValueForCurrentDistanceUnit(mileage / Utils.CONVERSION_FACTOR_HECM_TO_KM, this));
		sendBroadcast(broadcastIntent, "com.peldeto.sa.permission.READ_DATA");
	}

	/**
	 * createNotification
	 * 
	 * @param tripFiltered
	 *            : trips to be notified
	 */
	private void createNotification(final ArrayList<TripItem> tripFiltered)
	{
		String timeString;
		double sumVolume = 0;
		double sumDistance = 0;
		double tripsDuration = 0;

		for (TripItem item : tripFiltered)
		{
			sumVolume += item.getVolume();
			sumDistance += item.getDistance();
			tripsDuration += item.getTime();
		}
		// get a reference to the system-level notification service
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// region Get trips detail for notification + tripsDuration
		Intent notificationIntent = new Intent(SmartAppService.this, TripsScreen.class);
		PendingIntent tripDetailScreenIntent = PendingIntent.getActivity(SmartAppService.this, 0, notificationIntent, 0);
		double currentConsumption = Utils.getValueForCurrentConsumptionUnit(sumVolume, sumDistance, this);
		double distanceConverted = Utils.getValueForCurrentDistanceUnit(sumDistance, this);
		// A negative sum is shown as "..." instead of a time.
		if (tripsDuration < 0)
		{
			timeString = "...";
		}
		else
		{
			// Splits the summed duration into whole hours and minutes and drops the seconds. 5430
			// gives 1 h and 30 mn. Minutes below 10 get a leading zero, so 3660 shows 01 minutes.
			final long hour = (long) tripsDuration / Utils.ONE_HOUR_IN_SECOND;
			final long min = (long) ((tripsDuration - hour * Utils.ONE_HOUR_IN_SECOND) / Utils.ONE_MINUTE_IN_SECOND);
			timeString = hour + " " + getString(R.string.h) + " ";
			if (min < 10)
			{
				timeString += "0" + min + getString(R.string.mn);
			}
			else
			{
				timeString += min + getString(R.string.mn);
			}
		}
		// endregion
		// Notification
		int numberOfTrips = tripFiltered.size();

		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(1);
		DecimalFormat dfPrice = new DecimalFormat();
		dfPrice.setMaximumFractionDigits(2);

		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : createNotification, numberOfTrips=" + numberOfTrips);
		String formattedString;
		// Several trips use the plural string with the count. A single trip uses the singular
		// string, which takes no count argument.
		if (numberOfTrips > 1)
		{
			formattedString = getResources().getString(R.string.trips_received, numberOfTrips,
					df.format(currentConsumption), PrefUtils.getConsumptionUnitAsLabel(this),
					df.format(distanceConverted), PrefUtils.getDistanceUnitAsLabelShort(this),
					timeString);
		}
		else
		{
			formattedString = getResources().getString(R.string.trip_received,
					df.format(currentConsumption), PrefUtils.getConsumptionUnitAsLabel(this),
					df.format(distanceConverted), PrefUtils.getDistanceUnitAsLabelShort(this),
					timeString);
		}

		// Every summary is posted with id 0, so a new one replaces the one still shown.
		Notification notification;
		// BigTextStyle exists only from API 16. Older devices get the compat builder with a single
		// line of text.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
		{
			notification = createNotificationInstanceApi16(formattedString, tripDetailScreenIntent);
		}
		else
		{
			notification = createNotificationInstance(formattedString, tripDetailScreenIntent);
		}
		// unique id of this notification
		int notificationID = 0;
		// Issues the notification
		notificationManager.notify(notificationID, notification);
	}

	/**
	 * Create a notification instance for API level < 16
	 * 
	 * @param formattedString
	 * @param tripDetailPI
	 * @return notification in the dashboard panel.
	 */
	private Notification createNotificationInstance(String formattedString, PendingIntent tripDetailPI)
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext()).setContentTitle(getResources().getString(R.string.app_name_link))
				.setContentText(formattedString).setSmallIcon(R.drawable.ic_launcher).setContentIntent(tripDetailPI).setAutoCancel(true);
		return builder.build();
	}

	/**
	 * Create a notification instance for API level >= 16
	 * 
	 * @param formattedString
	 * @param tripDetailPI
	 * @return notification in the dashboard panel.
	 */
	@TargetApi(16)
	private Notification createNotificationInstanceApi16(String formattedString, PendingIntent tripDetailPI)
	{
		Notification.Builder builder = new Notification.Builder(getApplicationContext());
		builder.setContentTitle(getResources().getString(R.string.app_name_link)).setContentText(formattedString).setSmallIcon(R.drawable.ic_launcher).setContentIntent(tripDetailPI).setAutoCancel(true);
		return new Notification.BigTextStyle(builder).bigText(formattedString).build();
	}

	/**
	 * getTrips
	 * 
	 * @param tripFlag
	 * @param startDate
	 * @param endDate
	 * @return tripList
	 */
	public final ArrayList<TripItem> getTrips(final TripFlagType tripFlag, final long startDate, final long endDate)
	{
		return dbManager.getTrips(tripFlag, startDate, endDate);
	}

	public final ArrayList<TripItem> getTrips(final TripFlagType tripFlag, final long startDate)
	{
		return dbManager.getTrips(tripFlag, startDate);
	}

	/**
	 * getActiveAlerts
	 * 
	 * @return alertList
	 */
	public final ArrayList<Alert> getActiveAlerts()
	{
		return dbManager.getActiveAlerts();
	}

	/**
	 * getSolvedAlerts
	 * 
	 * @return alertList
	 */
	public final ArrayList<Alert> getSolvedAlerts()
	{
		return dbManager.getSolvedAlerts();
	}

	/**
	 * getVehicleMaintenanceInformation
	 * 
	 * @return maintenance information
	 */
	public final int[] getVehicleMaintenanceInformation()
	{
		return dbManager.getVehicleMaintenanceInformation();
	}

	/**
	 * getLastestTripPosition
	 * 
	 * @return TripLocationInformation
	 */
	public final TripLocationInformation getLastestTripPosition()
	{
		return dbManager.getLastestTripPosition();
	}

	/**
	 * @return all vehicle information available
	 */
	public final ArrayList<ArrayList<Object>> getLastVehicleInformation()
	{
		return dbManager.getLastVehicleInformation();
	}

	/**
	 * @return latestUpdate
	 */
	public final long getLastUpdate()
	{
		return dbManager.getLastUpdate();
	}

	/**
	 * getLastTripDate
	 * 
	 * @return long
	 */
	public final long getLastTripDate()
	{
		return dbManager.getLastTripDate();
	}

	/**
	 * @param onlyVisible
	 * @return the list of trips in the memory
	 */
	public final ArrayList<TripItem> getAllTripItems(final boolean onlyVisible)
	{
		return dbManager.getAllTripItems(onlyVisible);
	}

	/**
	 * updateTripItem
	 * 
	 * @param tripItem
	 */
	public final void updateTripItem(final TripItem tripItem)
	{
		dbManager.updateTripItem(tripItem);
	}
	
	/**
	 * resetApp
	 */
	public final void resetApp()
	{
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Enter resetApp");
		// The database is reset first. The protocol is then started or reconnected according to
		// the MyMarque rule in doProtocolInitialization.
		dbManager.resetApp(dbManager.getWritableDatabase());
		this.doProtocolInitialization();
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Finish resetApp");
	}

	/**
	 * deleteTrip
	 * 
	 * @param tripReference
	 */
	public final void deleteTrip(final TripItem tripReference)
	{
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Enter deleteTrip");
		// Trips are deleted by trip number only.
		dbManager.deleteTrip(tripReference.getTripNumber());
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Finish deleteTrip");
	}

	/**
	 * Extracts data from an input Stream
	 * @param inputStream
	 * @return The extracted data, null if it fail.
	 */
	public final String extractDataFromFile(InputStream inputStream)
	{
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Enter extractDataFromFile");


		int size;
		try
		{
			// The stream is read to its end: available() may give 0 or only a part of it.
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			while ((size = inputStream.read(buffer)) != -1)
			{
				content.write(buffer, 0, size);
			}
			inputStream.close();
			String fileContent = content.toString("UTF-8");
			// When there is no '{', indexOf gives -1 and substring throws
			// StringIndexOutOfBoundsException. That is caught below, and the method returns null.
			final String finalString = fileContent.substring(fileContent.indexOf("{"), fileContent.lastIndexOf("}") +1);
			Log.d("MY_PEUGEOT_LOG_TRACE", "extractDataFromFile - final string" + finalString);
			// The whole decoded content is returned. The brace-trimmed string only serves the check
			// above and the log.
			return fileContent;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (StringIndexOutOfBoundsException e)
		{
			Log.w("MY_PEUGEOT_LOG_TRACE", "extractDataFromFile : The trip file contains some data not compatible with JSON format");
		}
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Finish extractDataFromFile");
		return null;
	}

	/**
	 * Imports trips from an external JSON file.<br>
	 * Updates both the trips and the vehicle information.<br>
	 * All trips are imported and old trips are suppressed when they are too much.<br>
	 * When trips are imported, ACTION_BROADCAST_NEW_TRIPS_IMPORTED is broadcasted.<br>
	 * 
	 * @param dataExtracted to put into the database, parsed and properly formatted.
	 */
	public final void parseExternalFile(final String dataExtracted)
	{
		// The file must hold a "vin" string and a "trips" array. Each trip needs id, dte, tme
		// (minutes), dst (meters), vol, typ and mgd.
		int tripImported = 0;
		int tripAlreadyPresent = 0;
		JSONObject jRawObject;

		try
		{
			jRawObject = new JSONObject(dataExtracted);
			final String vin = jRawObject.getString("vin");
			final String storedVin = PrefUtils.getVin(this);

			// The import runs when no VIN is stored yet or when the file's VIN matches the stored
			// one. Otherwise nothing is written and a toast is shown.
			if (storedVin == null || vin.equals(storedVin))
			{
				final JSONArray tripsData = jRawObject.getJSONArray("trips");
				int i = 0;
				// Holds the last trip accepted, in file order. It stays null when none is
				// accepted, and extractVehicleInformationFromFile then leaves the end date unset.
				TripItem lastTripItem = null;
				while (i < tripsData.length())
				{
					
					final JSONObject tripItem = tripsData.getJSONObject(i);
					TripFlagType currentTripFlagType = defineTripFlagType(tripItem.getInt("typ"));
					// tme is converted from minutes to seconds and dst from meters to km. For
					// example, tme 45 gives 2700 and dst 12500 gives 12.5.
					TripItem tripItemToInsert = new TripItem(	tripItem.getLong("id"),
																	tripItem.getLong("dte"),
																	tripItem.getLong("tme") * Utils.ONE_MINUTE_IN_SECOND,
																	tripItem.getLong("dst") / 1000.0,
																	tripItem.getDouble("vol"),
																	currentTripFlagType,
																	tripItem.getBoolean("mgd"));
					// A trip the database does not accept, for example one already present, is
					// only counted for the result toast. Old trips are suppressed after each
					// accepted insert.
					if (dbManager.insertTripItem(tripItemToInsert) == TripProcessingResult.SUCCESS)
					{
						tripImported ++;
						lastTripItem = tripItemToInsert;						
						// Suppress older trips if necessary
					    dbManager.suppressOldTrips();						
					}
					else
					{
						tripAlreadyPresent ++;
					}
					i++;
				}
				
				
				// The broadcast goes out only when at least one trip was added. Vehicle
				// information is still extracted when none were.
				if (tripImported > 0)
				{
					// All trips are imported
					final Intent intent = new Intent(ACTION_BROADCAST_NEW_TRIPS_IMPORTED);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				}

				// Extract vehicle information from external JSON if it is effectively more recent than the latest update saved
				extractVehicleInformationFromFile(jRawObject, lastTripItem);
				// popup result
				final int tripImportedFinal = tripImported ;
				final int tripAlreadyPresentFinal = tripAlreadyPresent;
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable()
				{
					public void run()
					{
						Toast tripImportedInfo = Toast.makeText(SmartAppService.this, getString(R.string.import_trips_result, tripImportedFinal, tripAlreadyPresentFinal), Toast.LENGTH_LONG);
						tripImportedInfo.show();
					}
				});

				
			}
			else
			{
				// no import is done if the file's vin doesn't match with the car's vin
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable()
				{
					public void run()
					{
						Toast vinIncorrect = Toast.makeText(SmartAppService.this, getString(R.string.import_vin_ko), Toast.LENGTH_LONG);
						vinIncorrect.show();
					}
				});
			}

		}
		catch (JSONException e)
		{
			// A missing key or a wrong type in any trip stops the loop. Trips inserted before it
			// stay in the database, but there is no import broadcast and no vehicle information
			// update.
			e.printStackTrace();
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable()
			{
				public void run()
				{
					Toast corruptedData = Toast.makeText(SmartAppService.this, getString(R.string.corrupted_data_text), Toast.LENGTH_LONG);
					corruptedData.show();
				}
			});
		}
	}


	/**
	 * Extract vehicle information from the external JSON file.
	 * @param jRawObject
	 * @param lastInsertedTrip : the last trip inserted from import file.
	 * NULL accepted (if no trips are inserted for example).
	 */
	private void extractVehicleInformationFromFile(final JSONObject jRawObject, final TripItem lastInsertedTrip)
	{
		JSONObject vehicleInformationData;
		// Vehicle information is replaced only when the file's "updatedon" is later than the
		// stored last update. A missing "updatedon" or "vehicleinformation" throws here, and
		// nothing is stored.
		final long lastUpdate = dbManager.getLastUpdate();
		try
		{
			vehicleInformationData = jRawObject.getJSONObject("vehicleinformation");
			// stores vehicle information only if imported data is more recent than the current data
			if (lastUpdate < vehicleInformationData.getLong("updatedon"))
			{
				TripMessage tripToInsert = new TripMessage();
				// INT
				if (vehicleInformationData.has("mileage"))
				{
					// Each missing field is stored as the matching -1 INDETERMINATED value instead
					// of being left unset.
					tripToInsert.setUnsignedEndMileage(vehicleInformationData.getInt("mileage"));
				}
				else
				{
					tripToInsert.setUnsignedEndMileage(INT_INDETERMINATED_VALUE);
				}
				if (vehicleInformationData.has("endlatitude"))
				{
					tripToInsert.setEndPositionLatitude(vehicleInformationData.getInt("endlatitude"));
				}
				else
				{
					tripToInsert.setEndPositionLatitude(INT_INDETERMINATED_VALUE);
				}
				if (vehicleInformationData.has("endlongitude"))
				{
					tripToInsert.setEndPositionLongitude(vehicleInformationData.getInt("endlongitude"));
				}
				else
				{
					tripToInsert.setEndPositionLongitude(INT_INDETERMINATED_VALUE);
				}
				if (vehicleInformationData.has("destlatitude"))
				{
					tripToInsert.setDestinationPositionLatitude(vehicleInformationData.getInt("destlatitude"));
				}
				else
				{
					tripToInsert.setDestinationPositionLatitude(INT_INDETERMINATED_VALUE);
				}
				if (vehicleInformationData.has("destlongitude"))
				{
					tripToInsert.setDestinationPositionLongitude(vehicleInformationData.getInt("destlongitude"));
				}
				else
				{
					tripToInsert.setDestinationPositionLongitude(INT_INDETERMINATED_VALUE);
				}
				if (vehicleInformationData.has("distancetonextmaintenance"))
				{
					tripToInsert.setUnsignedDistanceToNextMaintenance(vehicleInformationData.getInt("distancetonextmaintenance"));
				}
				else
				{
					tripToInsert.setUnsignedDistanceToNextMaintenance(INT_INDETERMINATED_VALUE);
				}

				// SHORT
				if (vehicleInformationData.has("daysuntilnextmaintenance"))
				{
					// The (short) cast keeps the low 16 bits, so values above 32767 wrap to
					// negative numbers.
					tripToInsert.setUnsignedDaysUntilNextMaintenance((short) vehicleInformationData.getInt("daysuntilnextmaintenance"));
				}
				else
				{
					tripToInsert.setUnsignedDaysUntilNextMaintenance(SHORT_INDETERMINATED_VALUE);
				}
				// BYTE SIGNED
				if (vehicleInformationData.has("maintenancepassed"))
				{
					// The (byte) cast keeps the low 8 bits, so 200 becomes -56. The unsigned
					// setters receive that bit pattern.
					tripToInsert.setMaintenancePassed((byte) vehicleInformationData.getInt("maintenancepassed"));
				}
				else
				{
					tripToInsert.setMaintenancePassed(BYTE_INDETERMINATED_VALUE);
				}
				// BYTE UNSIGNED
				if (vehicleInformationData.has("fuellevel"))
				{
					tripToInsert.setUnsignedFuelLevel((byte) vehicleInformationData.getInt("fuellevel"));
				}
				else
				{
					tripToInsert.setUnsignedFuelLevel(BYTE_INDETERMINATED_VALUE);
				}
				if (vehicleInformationData.has("fuelautonomy"))
				{
					tripToInsert.setUnsignedFuelAutonomy((short) vehicleInformationData.getInt("fuelautonomy"));
				}
				else
				{
					tripToInsert.setUnsignedFuelAutonomy(SHORT_INDETERMINATED_VALUE);
				}
				// Address
				if (vehicleInformationData.has("endpositionaddrtext"))
				{
					tripToInsert.setEndPositionAddrTextLength((short) vehicleInformationData.getString("endpositionaddrtext").length());
					tripToInsert.setEndPositionAddrText((vehicleInformationData.getString("endpositionaddrtext").getBytes()));
				}
				else
				{
					// Without an address, only the length is set to 0. The text itself is never
					// set.
					tripToInsert.setEndPositionAddrTextLength((short) 0);
				}
				if (vehicleInformationData.has("destinationpositionaddrtext"))
				{
					tripToInsert.setDestinationAddrTextLength((short) vehicleInformationData.getString("destinationpositionaddrtext").length());
					tripToInsert.setDestinationAddrText((vehicleInformationData.getString("destinationpositionaddrtext").getBytes()));
				}
				else
				{
					tripToInsert.setDestinationAddrTextLength((short) 0);
				}
				if (lastInsertedTrip != null)
				{
					tripToInsert.setEndDateTime(lastInsertedTrip.getDate());
				}

				// Alerts
				JSONArray alertsData;
				if (vehicleInformationData.has("alerts"))
				{
					alertsData = vehicleInformationData.getJSONArray("alerts");
				}
				else
				{
					// no alerts without exception
					alertsData = new JSONArray();
				}

				ArrayList<Alert> resolvedAlerts = new ArrayList<>();
				ArrayList<Alert> activeAlerts = new ArrayList<>();
				// Alerts are split by "issolved". A missing "alerts" array gives two empty lists,
				// and each listed alert needs id, date and issolved.
				for (int i = 0; i < alertsData.length(); i++)
				{
					final JSONObject alertsItem = alertsData.getJSONObject(i);
					if (!alertsItem.getBoolean("issolved"))
					{
						activeAlerts.add(new Alert(tripToInsert.getUnsignedTripNumberConverted(), alertsItem.getInt("id"), alertsItem.getLong("date")));
					}
					else
					{
						resolvedAlerts.add(new Alert(tripToInsert.getUnsignedTripNumberConverted(), alertsItem.getInt("id"), alertsItem.getLong("date")));
					}
				}
				dbManager.insertVehicleInformationImported(tripToInsert, activeAlerts, resolvedAlerts, vehicleInformationData.getLong("updatedon"));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Export database in cache
	 * @return The name of the exported file and null if it fails.
	 */
	public final String exportDatabaseInCache()
	{
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Enter exportDatabaseInCache");

		try
		{
			// createTempFile gives a fresh name starting with my_psa and ending with .trips in the
			// cache dir. Only the bare name is returned, so callers resolve it against
			// getCacheDir().
			File outputDir = getCacheDir();
			File outputFile = File.createTempFile(TRIP_EXPORT_PREFIX, TRIP_EXPORT_SUFFIX, outputDir);
			BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile));
			JSONObject jRawObject = new JSONObject();

			try
			{
				// Vin
				jRawObject.put("vin", PreferenceManager.getDefaultSharedPreferences(this).getAll().get("pref_vin"));
				final ArrayList<TripItem> trips = dbManager.getAllTripItems(false);
				JSONArray tripsArray = new JSONArray();
				for (final TripItem item : trips)
				{
					JSONObject tripToAdd = new JSONObject();
					// Written with the inverse conversions of parseExternalFile, so a time of 2700
					// gives tme 45 and a distance of 12.5 gives dst 12500.0.
					tripToAdd.put("id", item.getTripNumber());
					tripToAdd.put("dte", item.getDate());
					// in minutes in files
					tripToAdd.put("tme", item.getTime() / Utils.ONE_MINUTE_IN_SECOND);
					// in meters in files
					tripToAdd.put("dst", item.getDistance() * Utils.CONVERSION_FACTOR_METERS_TO_KM);
					tripToAdd.put("vol", item.getVolume()); 
					// Flags 1 to 3 are written as their number and TRIP_FLAG_ALL as 0. That
					// round-trips through defineTripFlagType.
					tripToAdd.put("typ", defineTripFlagNumber(item.getTripFlagType()));
					tripToAdd.put("mgd", item.isMerged());
					tripsArray.put(tripToAdd);
				}

				jRawObject.put("trips", tripsArray);

				JSONObject vehicleInformation = fillVehicleInformationWithDatabaseContent();
				jRawObject.put("vehicleinformation", vehicleInformation);
				writer.write(jRawObject.toString());
				writer.close();
				return outputFile.getName();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Finish exportDatabaseInCache");
		return null;
	}

	/**
	 * Fill vehicle information with the content of database.
	 * @return vehicle information in JSON format
	 */
	private JSONObject fillVehicleInformationWithDatabaseContent()
	{
		JSONObject vehicleInformation = new JSONObject();

		try
		{
			// updatedon is always written, so an import can compare it even when no vehicle row
			// exists.
			vehicleInformation.put("updatedon", dbManager.getLastUpdate());
			ArrayList<Object> lastTripData = dbManager.findLastVehicleInformation();

			if (lastTripData != null && !lastTripData.isEmpty())
			{
				// The indices are column positions in the row returned by
				// findLastVehicleInformation. Changing that row layout changes what each key
				// receives. The mileage cast requires a Long at index 7.
				vehicleInformation.put("mileage", ((Long)lastTripData.get(7)).longValue() * Utils.CONVERSION_FACTOR_HECM_TO_KM);
				vehicleInformation.put("endlatitude", lastTripData.get(9));
				vehicleInformation.put("endlongitude", lastTripData.get(10));
				vehicleInformation.put("destlatitude", lastTripData.get(12));
				vehicleInformation.put("destlongitude", lastTripData.get(13));
				vehicleInformation.put("distancetonextmaintenance", lastTripData.get(14));
				vehicleInformation.put("daysuntilnextmaintenance", lastTripData.get(15));
				vehicleInformation.put("maintenancepassed", lastTripData.get(16));
				vehicleInformation.put("fuellevel", lastTripData.get(17));
				vehicleInformation.put("fuelautonomy", lastTripData.get(18));
				vehicleInformation.put("endpositionaddrtext", lastTripData.get(23));
				vehicleInformation.put("destinationpositionaddrtext", lastTripData.get(25));
			}

			JSONArray alertsArray = fillAlertsWithDatabaseContent();
			vehicleInformation.put("alerts", alertsArray);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return vehicleInformation;
	}

	/**
	 * Fill all alerts in JSON format
	 * @return alerts in JSON format
	 */
	private JSONArray fillAlertsWithDatabaseContent()
	{
		JSONArray alertsArray = new JSONArray();

		try
		{

			// Active alerts are written first with issolved false, then resolved ones with
			// issolved true. Entries that are not Alert objects are skipped.
			ArrayList<Object> activeAlertsData = dbManager.findActiveAlerts();
			if (activeAlertsData != null && !activeAlertsData.isEmpty())
			{
				Iterator<Object> iterator = activeAlertsData.iterator();


				Object currentRawAlert;
	
				while (iterator.hasNext())
				{
					currentRawAlert = iterator.next();
					if (currentRawAlert instanceof Alert)
					{
						final Alert currentAlert = (Alert) currentRawAlert;
						JSONObject alertInformation = new JSONObject();

						alertInformation.put("id", currentAlert.getAlertId());
						alertInformation.put("date", currentAlert.getAlertDate());
						alertInformation.put("issolved", false);
						alertsArray.put(alertInformation);
					}
				}
			}
			
			ArrayList<Object> resolvedAlertsData = dbManager.findResolvedAlerts();
			Iterator<Object> iterator = resolvedAlertsData.iterator();
			Object currentRawAlert;

			while (iterator.hasNext())
			{
				currentRawAlert = iterator.next();
				if (currentRawAlert instanceof Alert)
				{
					final Alert currentAlert = (Alert) currentRawAlert;
					JSONObject alertInformation = new JSONObject();

					alertInformation.put("id", currentAlert.getAlertId());
					alertInformation.put("date", currentAlert.getAlertDate());
					alertInformation.put("issolved", true);
					alertsArray.put(alertInformation);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return alertsArray;
	}


	/**
	 * Trip flag type matching the number used in import files.
	 * @param tripFlagNumber
	 * @return {@link TripFlagType}
	 */
	private TripFlagType defineTripFlagType(final int tripFlagNumber)
	{
		TripFlagType currentTripFlagType;
		// The import mapping: 1, 2 and 3 select a single flag. Any other number, including 0,
		// gives TRIP_FLAG_ALL.
		switch (tripFlagNumber)
		{
			case TRIP_FLAG_1_SELECTION:

				currentTripFlagType = TripFlagType.TRIP_FLAG_1;
				break;
			case TRIP_FLAG_2_SELECTION:
				currentTripFlagType = TripFlagType.TRIP_FLAG_2;
				break;
			case TRIP_FLAG_3_SELECTION:
				currentTripFlagType = TripFlagType.TRIP_FLAG_3;
				break;

			default:
				currentTripFlagType = TripFlagType.TRIP_FLAG_ALL;
				break;
		}
		return currentTripFlagType;
	}

	/**
	 * Number to attribute to trip flags in export.
	 * 
	 * @param tripFlagNumber
	 * @return trip flag number
	 */
	private int defineTripFlagNumber(final TripFlagType tripFlagType)
	{
		int currentTripFlagNumber;
		// The export mapping, the inverse of defineTripFlagType. Any flag other than the three
		// singles is written as 0.
		switch (tripFlagType)
		{
			case TRIP_FLAG_1:
				currentTripFlagNumber = TRIP_FLAG_1_SELECTION;
				break;

			case TRIP_FLAG_2:
				currentTripFlagNumber = TRIP_FLAG_2_SELECTION;
				break;

			case TRIP_FLAG_3:
				currentTripFlagNumber = TRIP_FLAG_3_SELECTION;
				break;

			default:
				currentTripFlagNumber = 0;
				break;
		}
		return currentTripFlagNumber;
	}

	/**
	 * @return true if the protocol is started
	 */
	public boolean isProtocolStarted()
	{
		return protocolInstance != null;
	}


	/**
	 * NotificationTask
	 */
	private class NotificationTask extends AsyncTask<Void, Void, Void>
	{
		private int currentNumOfTripNotNotified;

		/**
		 * NotificationTask
		 */
		public NotificationTask()
		{
			currentNumOfTripNotNotified = 1;
		}

		/**
		 * doInBackground
		 * 
		 * @param notUsed
		 * @return Void
		 */
		@Override
		protected Void doInBackground(final Void... notUsed)
		{
			try
			{
				// Waits until no new trip has arrived during a whole NOTIFICATION_WAITING_PERIOD.
				// Trips arriving at 0 s, 1 s and 2.5 s are collected as follows. At 2 s the size
				// is 2 > 1, so the task waits again. At 4 s the size is 3 > 2, so it waits again.
				// At 6 s the size is still 3, so all three get one notification.
				Thread.sleep(NOTIFICATION_WAITING_PERIOD);
				while (tripNotNotified.size() > currentNumOfTripNotNotified)
				{
					currentNumOfTripNotNotified = tripNotNotified.size();
					Thread.sleep(NOTIFICATION_WAITING_PERIOD);
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * onPostExecute
		 * 
		 * @param notUsed
		 */
		protected void onPostExecute(final Void notUsed)
		{
			// Releasing the permit first lets the next inserted trip start a new task. The
			// collected trips are then summed into one notification and the list is emptied.
			Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Enter onPostExecute NotificationTask");
			// no more a running notification
			atomicNotification.release();
			// display the notification
			createNotification(tripNotNotified);
			tripNotNotified.clear();
			Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Finish onPostExecute NotificationTask");
		}
	}

	/**
	 * NotifyActivationTask
	 */
	@Deprecated
	private class NotifyActivationTask extends AsyncTask<Void, Void, Void>
	{
		private Boolean connectionIsActive;

		/**
		 * NotifyActivationTask
		 * 
		 * @param isActive
		 */
		public NotifyActivationTask(final Boolean isActive)
		{
			connectionIsActive = isActive;
		}

		/**
		 * doInBackground
		 * 
		 * @param notUsed
		 * @return Void
		 */
		protected Void doInBackground(final Void... notUsed)
		{
			// This method is mandatory because we create a thread
			return null;
		}

		/**
		 * onPostExecute
		 * 
		 * @param notUsed
		 */
		protected void onPostExecute(final Void notUsed)
		{
			Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Enter onPostExecute NotifyActivationTask");
			if (connectedModeSystemObserverView != null)
			{
				connectedModeSystemObserverView.notifyActivationStatus(connectionIsActive);
			}
			super.onPostExecute(notUsed);
			Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Finish onPostExecute NotifyActivationTask");
		}
	}

	/**
	 * SendActivationPendingTask
	 */
	@Deprecated
	private class SendActivationPendingTask extends AsyncTask<Void, Void, Void>
	{
		protected Void doInBackground(final Void... notUsed)
		{
			// This method is mandatory because we create a thread
			return null;
		}

		/**
		 * onPostExecute
		 * 
		 * @param notUsed
		 */
		protected void onPostExecute(final Void notUsed)
		{
			// Builds the request from the pending state stored in preferences at the time this
			// runs.
			sendActivation(createActivationRequestMessage());
			super.onPostExecute(notUsed);
		}
	}

	/**
	 * SendPopupTask
	 */
	@Deprecated
	private class SendPopupTask extends AsyncTask<Void, Void, Void>
	{
		private PopupType currentPopupType;

		/**
		 * SendPopupTask
		 * 
		 * @param popupType
		 */
		public SendPopupTask(final PopupType popupType)
		{
			super();
			currentPopupType = popupType;
		}

		/**
		 * doInBackground
		 * 
		 * @param notUsed
		 * @return Void
		 */
		protected Void doInBackground(final Void... notUsed)
		{
			// This method is mandatory because we create a thread
			return null;
		}

		/**
		 * onPostExecute
		 * 
		 * @param notUsed
		 */
		protected void onPostExecute(final Void notUsed)
		{
			Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Enter onPostExecute SendPopupTask");
			if (connectedModeSystemObserverView != null)
			{
				// The popup is shown only while an observer is set. CONNECTION and
				// DISMISS_CONNECTION do nothing here.
				switch (currentPopupType)
				{
					case ACTIVATION:
						connectedModeSystemObserverView.showPopup(popupActivation);
						break;
					case TWOPHONES:
						connectedModeSystemObserverView.showPopup(popupTwoPhonesDetection);
						break;
					case CONNECTION:
					case DISMISS_CONNECTION:
						break;
					default:
						// Any other PopupType requires the observer to be a DashboardActivity, or
						// the cast throws ClassCastException.
						final DashboardActivity dashboardActivity = (DashboardActivity) connectedModeSystemObserverView;
						dashboardActivity.showPopupAuthFailureFirstUse();
						break;
				}
			}
			super.onPostExecute(notUsed);
			Log.d("MY_PEUGEOT_LOG_TRACE", "SmartAppService : Finish onPostExecute SendPopupTask");
		}
	}
}
