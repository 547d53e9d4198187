/*
 * Runs license verification on a background worker. onHandleIntent looks for a service handling
 * the license action and, for non-PRO users with a network, binds to it only if its package is one
 * of two listed names and carries a signature matching this app's. Once connected, the remote
 * service receives a callback whose onLicenseResult feeds handleLicenseResult, which updates the
 * verified flag, shows a toast, broadcasts the result and unregisters the callback. remoteService
 * is the shared state: it is set on connect and cleared on disconnect, and while it is non-null
 * new requests are skipped. When no handler exists, non-TRIAL users are marked unverified.
 */
package com.draritia.garrinix.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;

import com.draritia.android.log.LogByCodeLab;
import com.draritia.garrinix.IRemoteService;
import com.draritia.garrinix.IRemoteServiceCallback;
import com.draritia.garrinix.R;
import com.draritia.garrinix.AppHolder;
import com.draritia.garrinix.Preferences;
import com.draritia.garrinix.LicenseManager;
import com.draritia.garrinix.Analytics;
import com.draritia.garrinix.AppLogger;
import com.draritia.garrinix.model.UserType;
import com.draritia.garrinix.widget.RecordWidgetService;

import java.util.Calendar;
import java.util.List;

/**
 * This service provides license verification result.
 */
public class CertService extends IntentService
		implements ServiceConnection {
	/** cached logging tag for this service. */
	static final String logTag = CertService.class.getSimpleName();
	/**
	 * Non-null only while connected; onHandleIntent returns without doing any work while it is
	 * set.
	 */
	protected IRemoteService remoteService = null;
	/**
	 * Called by the remote side with a result code; handleLicenseResult gives meaning to 0, 2 and
	 * every other value.
	 */
	IRemoteServiceCallback remoteCallback = new IRemoteServiceCallback.Stub() {
		@Override
		public void onLicenseResult(int value) {
			AppLogger.logInfo("doWork: " + value);
			handleLicenseResult(value);
		}
	};

	public CertService() {
		super(logTag);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (this.remoteService == null) {
			AppLogger.logInfo(CertService.class.getSimpleName() + ".onHandleIntent()");
			PackageManager pm = this.getPackageManager();
			Intent licenseIntent = createLicenseIntent();
			// An empty list means no installed service resolves the license action.
			List<ResolveInfo> serviceList = pm.queryIntentServices(licenseIntent, 0);
			if (!serviceList.isEmpty()) {
				if (Preferences.userState.getType(this) != UserType.PRO) {
					if (isNetworkAvailable()) {
						// Only the first resolved service is considered, even when several match.
						ServiceInfo serviceInfo = serviceList.get(0).serviceInfo;
						// Both an accepted package name and a matching signature are required, so
						// another app declaring the same action is not bound.
						if (("com.draritia.garrinix.key".equals(serviceInfo.packageName)
								|| "com.draritia.garrinix.key.skt".equals(serviceInfo.packageName))
								&& pm.checkSignatures(getPackageName(),
										serviceInfo.packageName) == PackageManager.SIGNATURE_MATCH) {
							AppLogger.logInfo(CertService.class.getSimpleName() + ".bindService()");
							licenseIntent.setClassName(serviceInfo.packageName, serviceInfo.name);
							// Binds through the application context because the IntentService
							// stops itself once onHandleIntent returns.
							this.getApplicationContext().bindService(licenseIntent, this, BIND_AUTO_CREATE);
						}
					} else
						AppHolder.get().showToast(R.string.toast_network_fail);
				}
			} else {
				// Without a handler, a user who is set up and whose state needs initialising gets
				// a postponed (-1) result; every non-TRIAL user then has verification cleared.
				if (Preferences.userState.getType(this) != UserType.TRIAL) {
					if (Preferences.userState.isSetup(this) && Preferences.userState.needsInit()) {
						AppHolder.get().showToast(R.string.toast_settings_initializing);
						handleLicenseResult(-1);
					}
					Preferences.userState.setVerified(false);
				}
			}
		}
	}

	public static Intent createLicenseIntent() {
		Intent service = new Intent("com.draritia.garrinix.action.LICENSE_VERIFICATION");
		return service;
	}

	@Override
	public void onDestroy() {
		// Passing a null name works because onServiceDisconnected ignores it; the call unregisters
		// the callback if a connection is still held.
		if (this.remoteService != null)
			this.onServiceDisconnected(null);
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// asInterface returns a proxy when the binder lives in another process.
		this.remoteService = IRemoteService.Stub.asInterface(service);
		try {
			// If registration fails, the error is logged and remoteService stays set.
			remoteService.register(remoteCallback);
		} catch (Exception e) {
			AppLogger.logError(e);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The null guard makes a second call, such as onDestroy after handleLicenseResult, do
		// nothing.
		if (this.remoteService != null) {
			try {
				this.remoteService.unregister(remoteCallback);
			} catch (Exception e) {
				AppLogger.logError(e);
			}
			this.remoteService = null;
		}
	}

	/**
	 * Maps the result code: 0 verifies the license, refreshes licensing, logs purchase analytics
	 * and starts the widget service; 2 clears verification; -1 and any other value only show a
	 * postponed toast. Every path then broadcasts the code as "Result" and drops the remote
	 * connection.
	 */
	void handleLicenseResult(int value) {
		switch (value) {
		case 0: // Succeeded
			Preferences.userState.setVerified(true);
			AppHolder.get()
					.showToast(getString(R.string.license_result) + "\n" + getString(R.string.result_succeeded));
			LicenseManager.refresh();

			// Log purchase details with analytics
			long initialInstall = Preferences.getLong("vjtmxmalffltm", System.currentTimeMillis());
			Calendar installCal = Calendar.getInstance();
			installCal.setTimeInMillis(initialInstall);
			Calendar valueCal = Calendar.getInstance();
			valueCal.setTimeInMillis(System.currentTimeMillis());
			Bundle bundle = new Bundle();
			// Counts whole days since install, truncated: for example, 36 hours is 129,600,000 ms,
			// and dividing by 86,400,000 gives 1. The divisor fits in an int.
			bundle.putInt("days", (int) ((System.currentTimeMillis() - initialInstall) / (24 * 60 * 60 * 1000)));
			Analytics.logEvent("ecommerce_purchase", bundle);

			startService(new Intent(getApplicationContext(), RecordWidgetService.class));
			break;

		case 2: // Denied
			Preferences.userState.setVerified(false);
			AppHolder.get().showToast(getString(R.string.license_result) + "\n" + getString(R.string.result_denied));
			break;

		case -1:
		default:
			AppHolder.get()
					.showToast(getString(R.string.license_result) + "\n" + getString(R.string.result_postponed));
			break;

		}

		// Sent for every code, including the denied and postponed ones.
		Intent intent = new Intent("com.draritia.garrinix.action.LICENSE");
		intent.putExtra("Result", value);
		sendBroadcast(intent);
		this.onServiceDisconnected(null);
	}

	/**
	 * Checks network status.
	 *
	 * @return availability
	 */
	boolean isNetworkAvailable() {
		ConnectivityManager conMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A null active network short-circuits to false before the later calls run.
		return conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isAvailable()
				&& conMgr.getActiveNetworkInfo().isConnected();
	}


	/**
	 * Static entry point that uses the app-wide context held by AppHolder.
	 */
	public static void startCertService() {
		Context context = AppHolder.get().getContext();
		// In debug mode, verify only while no user type is stored
		if (!LogByCodeLab.d() || Preferences.getString("USER_TYPE", "").equals(""))
			context.startService(new Intent(context, CertService.class));
	}
}
