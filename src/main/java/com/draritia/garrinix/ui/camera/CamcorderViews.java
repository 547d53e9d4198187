/*
 * Drives the screen of a dashboard camcorder: buttons, a small map, a speed bar, a distance
 * counter and a rotating compass, switched between standby, guard recording and emergency layouts.
 * Every state change enters through setState, which moves to the UI thread and calls applyState,
 * and applyState picks the matching show method under a lock shared by all instances. A
 * Chronometer measures each recording segment against a limit read from preferences; when the
 * limit passes, a RESTART resets the timer and returns to GUARD. Location updates post their
 * drawing to the UI thread, and most view work is skipped while viewsActive is false.
 */
package com.draritia.garrinix.ui.camera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.draritia.garrinix.R;
import com.draritia.garrinix.control.MapsFragment;
import com.draritia.garrinix.control.Switcher;
import com.draritia.garrinix.provider.model.LocationModel;
import com.draritia.garrinix.provider.model.VideoModel;
import com.draritia.garrinix.ui.AutoFragmentActivity;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.ActivityNavigator;
import unnamed.AppPrefs;
import unnamed.CallMessenger;
import unnamed.CameraControl;
import unnamed.CamcorderState;
import unnamed.FlashHelper;
import unnamed.Logger;
import unnamed.MediaRecorderWrapper;
import unnamed.RecorderManager;
import unnamed.SensorHelper;
import unnamed.ViewInjector;

/**
 * Implements the click, chronometer tick, switch and state listener interfaces itself, so
 * initViews registers this activity on each control.
 */
abstract public class CamcorderViews extends AutoFragmentActivity
		implements View.OnClickListener, 
		Chronometer.OnChronometerTickListener,
		Switcher.OnSwitchListener,
		CamcorderState.StateListener
{
	/**
	 * Item ids for the options menu built in onCreateOptionsMenu and handled in
	 * onOptionsItemSelected.
	 */
	static final int OPTION_VIDEO = 1;
	static final int OPTION_GALLERY = 2;
	static final int OPTION_GUIDE = 3;
	static final int OPTION_SETTINGS = 4;
	static final int REQUEST_VIDEO = 48;
	protected static final int PROGRESS_WAIT = 32;

	/**
	 * Read in onCreate and used to save the chosen map size.
	 */
	SharedPreferences prefs;

	// UI objects
	protected ImageView imageOrientation;
	protected ImageView imageEcoDrive;
	protected ImageView imageSpeedBar;
	protected ProgressBar barSensor;
	ImageView imageState;
	protected ImageView buttonRecord;
	protected ImageView buttonCollision;
	protected Button buttonFlash;
	protected Button buttonFocus;
	protected Button buttonExposure;
	protected TextView textSpeed;
	protected TextView textDistance;
	protected TextView textAddress;
	TextView textMap;
	TextView textTimer;
	TextView textState;
	Button buttonMessage;
	Button buttonCall;
	Button buttonCancel;
	ProgressDialog waitDialog;
	Chronometer chronometer;
	Switcher cameraSwitch;
	protected ViewGroup cameraSwitchSet;

	// Drawing, gps related objects
	SensorHelper.SensorHandle sensorHandle;
	RecorderManager recorderManager;
	MapsFragment mapsFragment = null;
	Marker locationMarker;
	LinkedList<LatLng> routePoints = new LinkedList<LatLng>();
	Polyline routePolyline;
	GoogleMap googleMap;
	protected CameraControl focusControl;
	protected CameraControl exposureControl;
	Bitmap speedBarBitmap;
	Bitmap compassBitmap;
	/**
	 * Rotated compass images keyed by heading in 5-degree steps; weak references let the garbage
	 * collector reclaim them, after which updateOrientation builds the entry again.
	 */
	Map<Integer, WeakReference<Bitmap>> rotatedCompassCache;
	/**
	 * Pixel values from dimension resources; updateSpeed multiplies them by the speed to size the
	 * bar.
	 */
	float speedPaddingRight = 0;
	float speedPaddingBottom = 0;
	/**
	 * -1 means no map size has been chosen in this activity yet; 0, 1 and 2 select hidden, small
	 * and large in updateMapSize.
	 */
	int mapType = -1;

	// state variables
	CamcorderState state = CamcorderState.STANDBY;
	boolean isRecording;
	/**
	 * Milliseconds a segment may run before onChronometerTick requests RESTART; zero until a show
	 * method loads it from preferences.
	 */
	long timerLimit = 0;
	/**
	 * Starts false; while it is false, initViews and most update methods do nothing.
	 */
	boolean viewsActive = false;
	boolean standbyRequested = false;
	/**
	 * Created during construction, so it posts to the looper of the thread that builds the
	 * activity.
	 */
	final android.os.Handler uiHandler = new Handler();
	/**
	 * Static, so applyState calls are serialized across every instance of this class, not just
	 * one.
	 */
	static ReentrantLock stateLock = new ReentrantLock();

	protected CamcorderViews activityRef;
	/**
	 * Formats a millisecond count as minutes and seconds, for example 1200000 as 20:00; static, so
	 * all instances share it. It counts in UTC, so the device's time zone offset is not added.
	 */
	static final SimpleDateFormat timerFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
	static
	{
		timerFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	// layout groups 
	ViewGroup vGroupMain;
	ViewGroup vGroupInfo;
	ViewGroup vGroupInfoTop;
	ViewGroup vGroupEmergency;
	ViewGroup vGroupSettings;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Kept so the anonymous Runnables, the wait dialog and the flash helpers can reach this
		// activity.
		activityRef = this;

		prefs = AppPrefs.get();

		if (prefs.getBoolean("vnftmzmfls", false))
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// When the screen is not held on, a sensor handle is taken instead, so only one of the two
		// is ever set up.
		if (prefs.getBoolean("vnfvmfkdlxm", false))
		{
			// keep the screen on
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			// get a sensor handle
			sensorHandle = SensorHelper.getSensorHandle(getApplicationContext(), 6);
		}

		// Only a CamcorderActivity sets camera_layout here; other subclasses get no content view
		// from this method.
		if (this instanceof CamcorderActivity) setContentView(R.layout.camera_layout);
	}


	/**
	 * Binds listeners and loads the bitmaps and sizes for the camera screen, calling
	 * ViewInjector.inject first when the main or top info group is still null. Synchronized with
	 * the other view methods, and it can run again safely because the map is only added once.
	 */
	protected synchronized void initViews()
	{
		if (viewsActive)
		{
			// layout groups 
			if ((vGroupMain == null) || (vGroupInfoTop == null)) ViewInjector.inject(this, CamcorderViews.class);

			// 초기화 : 닫기
			if (vGroupInfoTop != null) vGroupInfoTop.setVisibility(View.GONE);
			if (buttonFocus != null) buttonFocus.setOnClickListener(this);
			if (buttonExposure != null) buttonExposure.setOnClickListener(this);
			if (vGroupEmergency != null) vGroupEmergency.setVisibility(View.GONE);

			// If no installed app can handle an sms: intent, the message button is hidden, since
			// sending would have nowhere to go.
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:911"));
			List<ResolveInfo> intentList = getPackageManager().queryIntentActivities(smsIntent, 0);
			if (intentList.isEmpty()) buttonMessage.setVisibility(View.GONE);

			if (cameraSwitch != null)
			{
				cameraSwitch.setSwitch(false);
				cameraSwitch.setOnSwitchListener(this);
			}

			if (barSensor != null)
			{
				barSensor.setOnClickListener(this);
				// The stored threshold (default 1000) is a string parsed here; a non-numeric value
				// throws NumberFormatException.
				barSensor.setSecondaryProgress(Integer.parseInt(AppPrefs.get().getString("tpstjtmfptlghfem", "1000")));
			}
			if (textMap != null) textMap.setOnClickListener(this);

			// The map is inflated only when the map library is available and no fragment with the
			// map id exists, so a repeated initViews adds no second map.
			if(MapsFragment.isAvailable() && getSupportFragmentManager().findFragmentById(R.id.map) == null)
			{
				getLayoutInflater().inflate(R.layout.camera_map_item, vGroupMain);
				mapsFragment = (MapsFragment) getSupportFragmentManager().findFragmentById(R.id.map);
				googleMap = mapsFragment.getMap();
				if(googleMap != null)
				{
					googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
					{
						@Override
						public void onMapClick(LatLng point)
						{
							// Each tap steps 0, 1, 2 and back to 0, and from -1 the first tap
							// gives 0; the choice is saved so showRecordingViews can restore it
							// later.
							mapType = (mapType + 1) % 3;
							CamcorderViews.this.prefs.edit().putInt("aoqxkdlq", mapType).commit();
							updateMapSize(mapType);
						}
					});
					// The map starts hidden until a size is restored or chosen.
					updateMapSize(0);
				}
			}
			if (vGroupInfoTop != null) vGroupInfoTop.setOnClickListener(this);
			if (buttonCancel != null) buttonCancel.setOnClickListener(this);

			// 긴급상황 버튼들
			String primaryNumber = AppPrefs.get().getString("zhfsjaqj", "911");
			if (buttonCall != null)
			{
				buttonCall.setOnClickListener(this);
				buttonCall.setText(primaryNumber);
			}
			buttonMessage.setOnClickListener(this);
			buttonMessage.setText(primaryNumber);
			buttonRecord.setOnClickListener(this);

			speedBarBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.speed_bar);
			compassBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.compass);
			// A fresh cache on each call, so rotations made from an earlier compass bitmap are
			// dropped.
			rotatedCompassCache = new Hashtable<Integer, WeakReference<Bitmap>>();

			speedPaddingRight = getResources().getDimension(R.dimen.speed_padding_right);
			speedPaddingBottom = getResources().getDimension(R.dimen.speed_padding_bottom);
		}
	}

	/**
	 * Size 0 shrinks the map view to 1 by 1 pixel, which drawLocation treats as hidden; 1 and 2
	 * use the small and large dimensions, and textMap shows X, S or L. Any other value keeps the
	 * current size but still reapplies it.
	 */
	private void updateMapSize(int mapType)
	{
		if (MapsFragment.isAvailable() && (mapsFragment != null) && (mapsFragment.getView() != null))
		{
			ViewGroup.LayoutParams param = this.mapsFragment.getView().getLayoutParams();
			switch (mapType)
			{
			case 0:
				param.width = 1;
				param.height = 1;
				textMap.setText("X");
				break;
			case 1:
				param.width = (int) getResources().getDimension(R.dimen.map_small_width);
				param.height = (int) getResources().getDimension(R.dimen.map_small_height);
				textMap.setText("S");
				break;
			case 2:
				param.width = (int) getResources().getDimension(R.dimen.map_large_width);
				param.height = (int) getResources().getDimension(R.dimen.map_large_height);
				textMap.setText("L");
				break;
			}
			mapsFragment.getView().setLayoutParams(param);
		}
	}


	/**
	 * Loads the segment limit (default 1200000 ms), shows the stop button, enables the collision
	 * button and starts timing a new segment.
	 */
	protected synchronized void showRecordingViews()
	{
		if (viewsActive)
		{
			// timer setting
			timerLimit = Integer.parseInt(AppPrefs.get().getString("fpzhemdlsxjqjf", "1200000"));
			ActivityNavigator.animateGroup(vGroupSettings, true);
			ActivityNavigator.fadeGroup(vGroupInfoTop, false);
			vGroupEmergency.setVisibility(View.GONE);

			// 녹화버튼  - 정지 버튼 보여주기
			buttonRecord.setImageResource(R.drawable.btn_stop);

			// 충격감지 설정
			buttonCollision.setOnClickListener(this);

			// 충격감지와 관련된 정보 View 보여주기
			textAddress.setVisibility(View.VISIBLE);
			textTimer.setText(" / " + timerFormat.format(timerLimit));
			chronometer.start();
			// The base is set after start, so elapsed time counts from this moment for
			// onChronometerTick.
			chronometer.setBase(SystemClock.elapsedRealtime());
			updateStateIndicator();

			// The saved size (default 0, hidden) is restored only once, the first time the map
			// size is still unset here.
			if (this.mapType == -1)
			{
				this.mapType = prefs.getInt("aoqxkdlq", 0);
				updateMapSize(this.mapType);
			}
		}
	}


	/**
	 * Blue with the recording text when the stored flag is true, green with the guard text
	 * otherwise.
	 */
	protected synchronized void updateStateIndicator()
	{
		if (AppPrefs.get().getBoolean("zhstmxksxmfpzhem", false))
		{
			imageState.setImageResource(R.drawable.record_blue);
			textState.setText(getString(R.string.state_recording));
		}
		else
		{
			imageState.setImageResource(R.drawable.record_green);
			textState.setText(getString(R.string.state_guard));
		}
	}


	/**
	 * Gated on buttonRecord rather than viewsActive: the group animations need viewsActive, but
	 * the button, address and chronometer reset run whenever the views exist. Removing the
	 * collision listener means a tap in standby cannot raise an emergency.
	 */
	protected synchronized void showStandbyViews()
	{
		if ((buttonRecord != null))
		{
			if (viewsActive)
			{
				ActivityNavigator.fadeGroup(vGroupSettings, false);
				ActivityNavigator.animateGroup(vGroupInfoTop, true);
			}
			vGroupEmergency.setVisibility(View.GONE);

			// 녹화버튼  - 녹화 버튼 보여주기
			buttonRecord.setImageResource(R.drawable.btn_record);
			buttonRecord.setVisibility(View.VISIBLE);

			// 충격감지와 관련된 정보 View 숨기기
			buttonCollision.setOnClickListener(null);
			textAddress.setVisibility(View.GONE);
			chronometer.stop();
		}
	}


	/**
	 * Starts a new segment without changing the layout: reloads the limit, resets the chronometer
	 * base and puts the indicator back to its normal colour, after which applyState stores GUARD.
	 */
	protected synchronized void showRestartViews()
	{
		if (viewsActive)
		{
			timerLimit = Integer.parseInt(AppPrefs.get().getString("fpzhemdlsxjqjf", "1200000"));
			textTimer.setText(" / " + timerFormat.format(timerLimit));
			vGroupEmergency.setVisibility(View.GONE);
			updateStateIndicator();
			chronometer.setBase(SystemClock.elapsedRealtime());
		}
	}


	/**
	 * Runs even while viewsActive is false. The emergency limit (default 60000 ms, shown as /
	 * 01:00) replaces the normal one, so the next RESTART from onChronometerTick comes sooner and
	 * brings the normal limit back.
	 */
	protected synchronized void showEmergencyViews()
	{
		this.timerLimit = Integer.parseInt(AppPrefs.get().getString("dlajfwjstldlsxjqjf", "60000"));
		textTimer.setText(" / " + timerFormat.format(timerLimit));
		chronometer.setBase(SystemClock.elapsedRealtime());

		textState.setText(getString(R.string.state_emergency));
		imageState.setImageResource(R.drawable.record_red);
		vGroupEmergency.setVisibility(View.VISIBLE);
	}


	public synchronized void updateSensorBar(int value)
	{
		if (viewsActive) barSensor.setProgress(value);
	}


	/**
	 * Does nothing while the map is hidden at 1 pixel wide. Keeps a rolling route: with more than
	 * 50 points the oldest is dropped before the new one is added, so the list holds at most 51.
	 * The first fix moves the map to it; later fixes remove the old polyline before redrawing. The
	 * car marker is created once and then moved.
	 */
	public void drawLocation(LocationModel loc)
	{
		if (MapsFragment.isAvailable() && (mapsFragment != null) && (googleMap != null) && (mapsFragment.getView() != null))
		{
			if (mapsFragment.getView().getLayoutParams().width != 1)
			{
				Drawable marker = getResources().getDrawable(R.drawable.marker);
				if (marker != null)
				{
					marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());

					if (routePoints.size() > 50) routePoints.remove(0);
					LatLng routePoint = new LatLng(loc.getLatitude(), loc.getLongitude());
					routePoints.add(routePoint);

					if (routePolyline == null) mapsFragment.moveTo(loc);
					else routePolyline.remove();

					routePolyline = mapsFragment.drawRoute(routePoints);

					LatLng currentLocation = new LatLng(loc.getLatitude(), loc.getLongitude());
					if (locationMarker == null)
					{
						locationMarker = googleMap.addMarker(new MarkerOptions().position(
								currentLocation).icon(
								BitmapDescriptorFactory.fromResource(R.drawable.marker_car)));
					}
					else
					{
						locationMarker.setPosition(currentLocation);
					}

					googleMap.animateCamera(CameraUpdateFactory.newLatLng(currentLocation));
				}
			}
		}
	}


	/**
	 * The text shows the raw speed, but the bar uses speed capped at 200: for 50 the right padding
	 * is 150 times speedPaddingRight and the bottom padding 50 times speedPaddingBottom, so
	 * padding shifts from right to bottom as speed rises.
	 */
	public void updateSpeed(int speed)
	{
		if (viewsActive)
		{
			textSpeed.setText(String.valueOf(speed));
			if (speed >= 200) speed = 200;

			imageSpeedBar.setPadding(0, 0, (int) (speedPaddingRight * (200 - speed)),
					(int) (speedPaddingBottom * speed));
		}
	}


	/**
	 * Shows the distance modulo 10000 as a five-character string with no decimal point and leading
	 * zeros: 12.3 gives digits 0, 0, 1, 2, then 0.3 / 0.1 gives 3, so the text is 00123. Values of
	 * 10000 or more wrap around.
	 */
	public void updateDistance(float distance)
	{
		// split the distance into five digits, the last one being tenths
		float rest = distance % 10000;
		int thousands = (int) (rest / 1000);
		rest = rest - thousands * 1000;
		int hundreds = (int) (rest / 100);
		rest = rest - hundreds * 100;
		int tens = (int) (rest / 10);
		rest = rest - tens * 10;
		int ones = (int) (rest / 1);
		rest = rest - ones;
		int tenths = (int) (rest / 0.1);

		String distanceText = String.valueOf(thousands) + String.valueOf(hundreds)
				+ String.valueOf(tens) + String.valueOf(ones) + String.valueOf(tenths);

		textDistance.setText(distanceText);
	}


	/**
	 * Reduces the heading to 5-degree steps by integer division: 93 gives index 18 and a 90-degree
	 * turn about the bitmap centre. A rotated bitmap is built only when the index is missing or
	 * its weak reference was cleared; the cached one is then shown if it is still alive.
	 */
	public synchronized void updateOrientation(int value)
	{
		if (viewsActive)
		{
			int index = value / 5;
			if (!rotatedCompassCache.containsKey(index) || (rotatedCompassCache.get(index).get() == null))
			{
				int srcWidth = this.compassBitmap.getWidth();
				int srcHeight = this.compassBitmap.getHeight();

				// createa Matrix object with rotation value
				Matrix matrix = new Matrix();
				float angle = index * 5;
				matrix.postRotate(angle, srcWidth / 2, srcHeight / 2);

				// create a new rotated object
				Bitmap rotatedBitmap = Bitmap.createBitmap(this.compassBitmap, 0, 0, srcWidth,
						srcHeight, matrix, true);

				// set the new direction
				imageOrientation.setImageBitmap(rotatedBitmap);

				rotatedCompassCache.put(index, new WeakReference<Bitmap>(rotatedBitmap));
			}

			Bitmap cached = rotatedCompassCache.get(index).get();
			if (cached != null)
			{
				imageOrientation.setImageBitmap(cached);
			}
		}
	}

	/**
	 * Dispatches by view id. Preview, record and collision taps disable the view for 200 ms
	 * through ViewReenabler, so a double tap cannot act twice.
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.cameraPreview:
		{
			view.postDelayed(new ViewReenabler(view), 200);

			if (vGroupInfo != null)
			{
				if (vGroupInfo.getVisibility() == View.VISIBLE) ActivityNavigator.animateGroup(vGroupInfo, false);
				else ActivityNavigator.fadeGroup(vGroupInfo, true);
			}
			break;
		}

		case R.id.buttonRecord:
		{
			view.postDelayed(new ViewReenabler(view), 200);
			// Any state other than STANDBY counts as recording, so the tap stops it;
			// standbyRequested is set before setState so it already holds when the state is
			// applied.
			if (state == CamcorderState.STANDBY)
			{
				// start recording
				standbyRequested = false;
				setState(CamcorderState.GUARD);
			}
			else
			{
				// stop recording
				standbyRequested = true;
				setState(CamcorderState.STANDBY);
			}
			break;
		}
		case R.id.buttonCollision:
		{
			view.postDelayed(new ViewReenabler(view), 200);
			setState(CamcorderState.EMERGENCY);
			break;
		}
		//Emergency View
		case R.id.buttonCancel:
		{ //사고 발생시 취소버튼
			vGroupEmergency.setVisibility(View.GONE);
			break;
		}
		case R.id.buttonCall:
		{
			vGroupEmergency.setVisibility(View.GONE);
			CallMessenger.call(this, buttonCall.getText().toString());
			break;
		}
		case R.id.buttonMessage:
		{
			vGroupEmergency.setVisibility(View.GONE);

			String message = getString(R.string.state_emergency);
			MediaRecorderWrapper mediaRecorder = this.recorderManager.getRecorder();
			if (mediaRecorder != null)
			{
				// Builds, for example, the emergency text followed by ": address(lat,lng)"; a
				// latitude of exactly 0 is treated as no fix and adds no coordinates.
				LocationModel loc = mediaRecorder.lastLocation;
				if (loc != null)
				{
					if (loc.Address != null) message += ": " + loc.Address;
					if (loc.Latitude != 0D) message += "(" + loc.Latitude + "," + loc.Longitude + ")";
				}
			}
			CallMessenger.sendMessage(this, buttonMessage.getText().toString(), message);
			break;
		}
		case R.id.barSensor:
		case R.id.textMap:
			// The sensor bar and the map label cycle the map size the same way a tap on the map
			// does.
			mapType = (mapType + 1) % 3;
			this.prefs.edit().putInt("aoqxkdlq", mapType).commit();
			updateMapSize(mapType);
			break;

		case R.id.buttonFlash:
			// With flash support the stored flash preference is flipped and setRecording(false) is
			// called; otherwise FlashHelper toggles the flash directly.
			if (AppPrefs.hasFlash(this.activityRef))
			{
				boolean flashEnabled = !AppPrefs.get().getBoolean("vmffotl", false);
				AppPrefs.get().edit().putBoolean("vmffotl", flashEnabled).commit();
				setRecording(false);
			}
			else
			{
				FlashHelper.toggleFlash(this.activityRef);
			}
			break;
		case R.id.buttonFocus:
			if (this.focusControl != null) this.focusControl.handleClick(view);
			break;
		case R.id.buttonExposure:
			if (this.exposureControl != null) this.exposureControl.handleClick(view);
			break;
		}
	}

	void setRecording(boolean isRecording)
	{
	}


	/**
	 * Applies the state at once on the thread with id 1, which is taken as the main thread; from
	 * any other thread the change is posted to uiHandler, so it may take effect after this method
	 * returns.
	 */
	@Override
	public synchronized void setState(final CamcorderState state)
	{
		if (Thread.currentThread().getId() == 1)
		{
			applyState(state);
		}
		else
		{
			uiHandler.post(new Runnable()
			{
				public void run()
				{
					applyState(state);
				}
			});
		}
	}


	/**
	 * Nothing happens when the requested state equals the current one. GUARD is kept only if
	 * buttonRecord exists, otherwise the previous state returns. RESTART is never stored: it
	 * refreshes the segment and leaves GUARD, so a later RESTART still differs from the current
	 * state and takes effect.
	 */
	void applyState(final CamcorderState state)
	{
		Logger.info("CamcorderActivity - try to set State: " + state + ", Current State: " + this.state);
		CamcorderState previousState = this.state;
		CamcorderViews.stateLock.lock();
		try
		{

			if (this.state != state)
			{
				this.state = state;
				switch (this.state)
				{
				case GUARD:
					if (buttonRecord != null) showRecordingViews();
					else this.state = previousState;
					break;
				case STANDBY:
					showStandbyViews();
					break;
				case EMERGENCY:
					showEmergencyViews();
					break;
				case RESTART:
					showRestartViews();
					this.state = CamcorderState.GUARD;
					break;
				}
			}
		}
		finally
		{
			CamcorderViews.stateLock.unlock();
		}
	}


	/**
	 * Releases the recorder before asking for STANDBY, then detaches the tick listener so no
	 * further RESTART can be raised from ticks.
	 */
	protected synchronized void destroyViews()
	{
		Logger.debug("destroyViews()");

		if (recorderManager != null) recorderManager.release();

		setState(CamcorderState.STANDBY);
		if (chronometer != null) chronometer.setOnChronometerTickListener(null);
	}


	/**
	 * Acts only on the on position. On API 14 or later with a live recorder it stops recording and
	 * flips the switch back, staying on this screen; otherwise it stops, releases, finishes and
	 * opens the current video if it has an id, or home, with no transition animation. Always
	 * returns false.
	 */
	@Override
	public boolean onSwitchChanged(Switcher obj, boolean onOff)
	{
		Logger.info("CameraView: onSwitchChanged, value is " + onOff);
		if (onOff)
		{
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (recorderManager != null) && recorderManager.getRecorder() != null)
			{
				recorderManager.getRecorder().stopRecording();
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						cameraSwitch.setSwitch(false);
					}
				});
			}
			else
			{
				long newVideoId = -1;
				if (recorderManager != null)
				{
					MediaRecorderWrapper recorder = recorderManager.getRecorder();
					if ((recorder != null) && (recorder.currentVideo != null))
					{
						newVideoId = recorder.currentVideo.Id;
					}
				}

				// stop current recording
				setState(CamcorderState.STANDBY);
				standbyRequested = true;
				destroyViews();

				// close current activity
				finish();
				if (newVideoId != -1) ActivityNavigator.openVideo(this, newVideoId);
				else ActivityNavigator.openHome(this);

				// animation
				overridePendingTransition(0, 0);
			}
		}
		return false;
	}


	// menu related methods
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem item;

		item = menu.add(0, OPTION_VIDEO, 0, getString(R.string.video));
		item.setIcon(R.drawable.ic_video);

		item = menu.add(0, OPTION_GALLERY, 0, getString(R.string.gallery));
		item.setIcon(R.drawable.ic_gallery);

		item = menu.add(0, OPTION_GUIDE, 0, getString(R.string.help));
		item.setIcon(R.drawable.ic_help);

		item = menu.add(0, OPTION_SETTINGS, 0, getString(R.string.settings));
		item.setIcon(R.drawable.ic_settings);

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every menu selection drops to STANDBY first, even for ids not handled below.
		setState(CamcorderState.STANDBY);

		switch (item.getItemId())
		{
		case OPTION_VIDEO:
			ActivityNavigator.openCamera(this);
			break;
		case OPTION_GALLERY:
			ActivityNavigator.openGallery(this);
			break;
		case OPTION_GUIDE:
			ActivityNavigator.openGuide(this);
			break;
		case OPTION_SETTINGS:
			ActivityNavigator.openSettings(this);
			break;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Elapsed time counts from the base set by the show methods; past timerLimit a RESTART is
	 * requested only while isRecording and viewsActive are both true, so the check repeats on
	 * every tick until then.
	 */
	@Override
	public void onChronometerTick(Chronometer chronometer)
	{
		long elapsed = SystemClock.elapsedRealtime() - chronometer.getBase();
		if (elapsed > timerLimit)
		{
			Logger.debug("onChronometerTick() isRecording: " + isRecording
					+ ", isActivityStarted: " + this.viewsActive);
			if (isRecording && this.viewsActive)
			{
				setState(CamcorderState.RESTART);
			}
		}
	}


	/**
	 * viewsActive is checked again inside the Runnable because it may change before the Runnable
	 * runs; a null waitDialog means only one dialog is shown, and a failed show leaves it null so
	 * a later call can try again.
	 */
	protected void showWaitDialog()
	{
		if (viewsActive)
		{
			uiHandler.post(new Runnable()
			{
				public void run()
				{
					if (viewsActive && (waitDialog == null))
					{
						try
						{
							waitDialog = ProgressDialog.show(activityRef, null, getString(R.string.wait), true, true);
						}
						catch (Throwable t)
						{
							Logger.info(t);
							waitDialog = null;
						}
					}
				}
			});
		}
	}


	/**
	 * Dismisses only a dialog that is showing, and clears the field so showWaitDialog can create a
	 * new one.
	 */
	protected void hideWaitDialog()
	{
		if (viewsActive)
		{
			uiHandler.post(new Runnable()
			{
				public void run()
				{
					if (viewsActive && (waitDialog != null) && waitDialog.isShowing())
					{
						waitDialog.dismiss();
						waitDialog = null;
					}
				}
			});
		}
	}


	/**
	 * All view work is posted to the UI thread. A negative speed means no speed reading: the text
	 * shows -- and the map, speed bar and distance stay as they were. A timeDifference of 2 or
	 * more shows the angry face.
	 */
	@Override
	public void onLocationUpdated(final VideoModel video, final LocationModel loc)
	{
		if (viewsActive)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (loc.Address != null) textAddress.setText(loc.Address);
					if (loc.Speed >= 0)
					{
						drawLocation(loc);
						updateSpeed((int) Math.round(loc.Speed));
						updateDistance(video.Distance);
					}
					else
					{
						textSpeed.setText("--");
					}

					if (loc.timeDifference >= 2)
					{
						imageEcoDrive.setImageResource(R.drawable.face_angry);
					}
					else if (4 <= loc.timeDifference && loc.timeDifference < 2)
					{
						imageEcoDrive.setImageResource(R.drawable.face_worried);
					}
					else
					{
						imageEcoDrive.setImageResource(R.drawable.face_smile);
					}
				}
			});
		}
	}

	/** Disables a view and enables it again when run. */
	class ViewReenabler implements Runnable
	{
		View mView;


		/**
		 * The view is disabled at construction, so creating one for postDelayed disables it at
		 * once, and run re-enables it after the delay.
		 */
		ViewReenabler(View view)
		{
			mView = view;
			mView.setEnabled(false);
		}


		@Override
		public void run()
		{
			mView.setEnabled(true);
		}
	}
}
