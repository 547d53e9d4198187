/*
 * Runs a camera recording screen around a RecordState machine with the states STANDBY, GUARD,
 * EMERGENCY and RESTART. Lifecycle callbacks build the views and a CameraPreview. Clicks, a timer
 * and an intent extra ask for state changes. Every change goes through setState, which moves to
 * the main thread and calls applyState under stateLock, and each state there starts, stops or
 * restarts recording, which in turn uses recordLock and the recording flag. A Handler ticks once a
 * second in GUARD or EMERGENCY to show elapsed time and ask for RESTART when the segment limit
 * passes. onRecordUpdate feeds speed, odometer digits, address, a map track and a face icon into
 * the views, and activityStarted, true between onStart and onStop, gates most UI work.
 */
package com.draritia.garrinix.ui.camera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.draritia.android.app.PermissionManager;
import com.draritia.android.log.LogByCodeLab;
import com.draritia.garrinix.AppFlags;
import com.draritia.garrinix.AppInitializer;
import com.draritia.garrinix.ActionUtil;
import com.draritia.garrinix.Analytics;
import com.draritia.garrinix.AppPrefs;
import com.draritia.garrinix.AutoApplication;
import com.draritia.garrinix.BaseActivity;
import com.draritia.garrinix.CameraPreview;
import com.draritia.garrinix.DialogUtils;
import com.draritia.garrinix.GuideOverlay;
import com.draritia.garrinix.Logger;
import com.draritia.garrinix.OptionsMenuHelper;
import com.draritia.garrinix.R;
import com.draritia.garrinix.RecordState;
import com.draritia.garrinix.TintManager;
import com.draritia.garrinix.ThreadUtil;
import com.draritia.garrinix.control.MapsFragment;
import com.draritia.garrinix.control.Switcher;
import com.draritia.garrinix.provider.model.LocationModel;
import com.draritia.garrinix.provider.model.VideoModel;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The activity is its own click listener, switch listener and record-state listener, and also the
 * Runnable run by the preparing thread that onResume starts.
 */
public class CamcorderActivity extends BaseActivity implements Button.OnClickListener, Switcher.SwitchListener,
		RecordState.StateListener, Runnable {

	/**
	 * onActivityResult matches this request code, and a result of RESULT_FIRST_USER or higher from
	 * it finishes the screen.
	 */
	static final int REQUEST_VIDEO = 48;

	/**
	 * The message code that tickHandler sends to itself for its one-second timer loop.
	 */
	static final int TICK_WHAT = 2;
    protected ImageView buttonRecord;
    protected ImageView buttonCollision;
    protected ImageView imageSpeedBar;
    protected ImageView imageOrientation;
    protected ImageView imageEcoDrive;
    protected TextView textSpeed;
    protected TextView textDistance;
    protected TextView textAddress;
    protected ProgressBar barSensor;
    ViewGroup vGroupEmergency;
    ViewGroup vGroupMain;
    ViewGroup vGroupInfo;
	Button buttonCancel;
	Button buttonCall;
	Button buttonMessage;
	public MapsFragment mapFragment;
	protected ViewGroup cameraSwitchSet;
	CameraPreview cameraPreview;
	Switcher cameraSwitch;
	AutoApplication app;
	OptionsMenuHelper optionsMenu;
    public AlertDialog alertDialog;
	Bitmap compassBitmap;
	Bitmap speedBarBitmap;
	PermissionManager.WakeLockWrapper wakeLock;
	ProgressDialog waitDialog;
	/**
	 * A reference to this instance, passed as the Context from anonymous Runnables such as the
	 * wait dialog and CameraPreview construction.
	 */
	CamcorderActivity activity;
	Marker carMarker;
	GoogleMap googleMap;

	/**
	 * The current state of the machine; it is assigned only inside applyState while stateLock is
	 * held.
	 */
	RecordState state = RecordState.STANDBY;
	/**
	 * Holds rotated compass bitmaps keyed by 5-degree bucket; weak references let the collector
	 * reclaim them, and showOrientation then rebuilds the entry.
	 */
	Map<Integer, WeakReference<Bitmap>> orientationCache;
    /**
     * Pixel factors per unit of speed, read from dimens in initViews and scaled by the clamped
     * speed in showSpeed.
     */
    float speedPaddingRight = 0;
    float speedPaddingBottom = 0;
    /**
     * True between startRecordingInternal and stopRecordingInternal; both write it while holding
     * recordLock.
     */
    boolean recording;
    /**
     * These locks are static, so all instances of this activity share them; stateLock serialises
     * applyState and recordLock serialises recorder start and stop.
     */
    static ReentrantLock stateLock = new ReentrantLock();
    static ReentrantLock recordLock = new ReentrantLock();
    boolean activityStarted = false;
    /**
     * When true, stopRecording opens a fresh preview without recording after it stops, so the
     * camera stays live in standby.
     */
    boolean pendingRestart = false;
    /**
     * The maximum length of one segment in milliseconds, paired with startTime, the
     * elapsedRealtime when the segment began; start, restart and emergency reset both.
     */
    long limitMillis;
    long startTime;
    SharedPreferences prefs = AppPrefs.getPreferences();
    /**
     * The recent map positions drawn as the track line; updateLocation keeps at most 51 of them.
     */
    LinkedList<LatLng> trackPoints = new LinkedList<>();

    /**
     * Shows only minutes and seconds, so the default limit of 1,200,000 ms displays as 20:00.
     */
    static final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());

    /**
     * The tick passes in the current elapsedRealtime. Once the elapsed time exceeds limitMillis,
     * it asks for RESTART, but only while recording and started; for example, with a 1,200,000 ms
     * limit and 1,200,500 ms elapsed, RESTART resets startTime. Because this runs on the main
     * thread, setState applies the change before the subtitle line runs, and that line rewrites
     * the subtitle on every call.
     */
    synchronized void updateTimer(long base) {
        long time = base - startTime;
        if (time > limitMillis) {
            Logger.i("onChronometerTick() isRecording: " + recording + ", isActivityStarted: " + activityStarted);
            if (recording && activityStarted) {
                setState(RecordState.RESTART);
            }
        }
        getSupportActionBar().setSubtitle(timeFormat.format(time) + " / " + timeFormat.format(limitMillis));
    }

    /**
     * Before the layout is inflated, two boolean preferences set window behaviour. One adds the
     * fullscreen flag. The other either keeps the screen on through a window flag or, when false,
     * creates a dim wake lock that startRecording acquires and stopRecording and onStop release.
     * Views and the camera are prepared later, in onResume.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (Logger.isDebug())
            Logger.d(CamcorderActivity.class.getSimpleName() + ".onCreate()");

        this.activity = this;

        if (prefs.getBoolean("vnftmzmfls", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

        if (prefs.getBoolean("vnfvmfkdlxm", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			wakeLock = PermissionManager.getWakeLockInstance(getApplicationContext(), PowerManager.SCREEN_DIM_WAKE_LOCK);
		}

		setContentView(R.layout.activity_camcorder);

        // Makes the status bar translucent and tints it with the same translucent colour as the
        // action bar, so both bars over the preview match.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            AppInitializer.setTranslucentStatus(this, true);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_background_translucent)));
		TintManager tintManager = new TintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintColor(getResources().getColor(R.color.actionbar_background_translucent));

        // onResume checks the application's camera field to decide whether it must reset state and
        // find the views.
        app = (AutoApplication) this.getApplication();
	}
	
	/**
	 * The new intent replaces the old one, so later getIntent calls read its extras. destroyViews
	 * then releases the preview and returns to STANDBY, and the next onResume prepares the screen
	 * again.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        setIntent(intent);
        Logger.d("onNewIntent()");

		destroyViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The helper is created once; applyCameraParameters keeps retrying until it exists.
        if (optionsMenu == null) {
            optionsMenu = new OptionsMenuHelper(this);
		}
        optionsMenu.createMenu(menu);
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The menu helper gets the first chance to handle the item, and only unhandled items go to
        // the base class.
        return optionsMenu.onItemSelected(menuItem) || super.onOptionsItemSelected(menuItem);
	}

    /**
     * Builds guide hints for six on-screen controls. applyCameraParameters calls it with false,
     * which passes the key string to GuideOverlay, while true passes null instead.
     */
    public void showGuide(boolean forceShow) {
        ArrayList<GuideOverlay.GuideItem> items = new ArrayList<>();
        items.add(new GuideOverlay.GuideItem(R.id.buttonRecord, getString(R.string.guide_stop)));
        items.add(new GuideOverlay.GuideItem(R.id.buttonCollision, getString(R.string.guide_state)));
        items.add(new GuideOverlay.GuideItem(R.id.imageEcoDrive, getString(R.string.guide_ecodrive)));
        items.add(new GuideOverlay.GuideItem(R.id.textSpeed, getString(R.string.guide_speed)));
        items.add(new GuideOverlay.GuideItem(R.id.cameraSwitchSet, getString(R.string.guide_switch)));
        items.add(new GuideOverlay.GuideItem(R.id.barSensor, getString(R.string.guide_sensor)));
        GuideOverlay.getInstance().show(this, items, forceShow ? null : "vjtmxmqleldh");
    }

	/**
	 * Marks the screen as started; initViews, recording and most callbacks check this flag before
	 * touching views.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        if (Logger.isDebug())
            Logger.d(CamcorderActivity.class.getSimpleName() + ".onStart() Current State: " + state);

        this.activityStarted = true;
	}

	/**
	 * Works only while the screen is on. If the application holds no camera, it forces STANDBY,
	 * looks up the views and starts the preparing thread. If a camera already exists, the thread
	 * starts again only from STANDBY, so an active GUARD or EMERGENCY session is not restarted.
	 */
	@Override
    protected void onResume() {
        super.onResume();

        if (Logger.isDebug())
            Logger.d(CamcorderActivity.class.getSimpleName() + ".onResume() Current State: " + state);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean screenOn = powerManager.isScreenOn();
        if (screenOn) {
            if (app.camera == null) {
                setState(RecordState.STANDBY);

                initViews();
                new Thread(this, "CamcorderActivity Preparing Thread").start();
            } else {
                if (state == RecordState.STANDBY) {
                    new Thread(this, "CamcorderActivity Preparing Thread").start();
                }
            }
        }
    }

    /**
     * Runs on the background thread started by onResume. It polls every 100 ms until the record
     * service flag clears, then posts to the UI thread to set pendingRestart and call
     * stopRecording, whose pendingRestart branch opens a new preview. activityStarted is checked
     * again inside the posted Runnable because the screen may stop before it runs.
     */
    @Override
    public void run() {
        LogByCodeLab.v("CamcorderActivity Preparing Thread - Start(), isActivityStarted: " + activityStarted);
        int loopCount = 0;
        // Wait for the record service to stop before preparing the camera
        while (AppFlags.serviceRunning) {
            if (Logger.isDebug()) Logger.d("RecordService is Running.....State: " + state);
            ThreadUtil.sleep(100);
            // More than 200 polls is about 20 seconds, after which a non-debug build kills its own
            // process instead of waiting longer.
            if (++loopCount > 200 && !Logger.isDebug()) {
                Process.killProcess(Process.myPid());
            }
        }
        if (activityStarted) {
            AutoApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activityStarted) {
                        pendingRestart = true;
                        stopRecording();
                    }
                }
            });
        }
        LogByCodeLab.v("CamcorderActivity Preparing Thread - End()");
    }

    /**
     * Dismisses the guide overlay and the wait dialog before the base call, while activityStarted
     * is still true, because dismissWaitDialog does nothing once that flag is cleared.
     */
    @Override
    protected void onPause() {
        GuideOverlay.getInstance().dismiss();
        dismissWaitDialog();
        super.onPause();
    }

	/**
	 * Back presses are ignored unless the activity is started.
	 */
	@Override
	public void onBackPressed() {
        if (activityStarted) {
            super.onBackPressed();
		}
	}

    /**
     * Clears activityStarted first, so ticks, callbacks and view updates stop. If it was in GUARD
     * or EMERGENCY and is not already finishing, finishAndStartService may pass recording to a
     * service. It then forces STANDBY, which releases the recorder, and frees the wake lock and
     * dialogs.
     */
    @Override
    protected void onStop() {
        if (Logger.isDebug())
            Logger.d(CamcorderActivity.class.getSimpleName() + ".onStop() Current State: " + state);

        activityStarted = false;

        // The state is read before setState(STANDBY), because on the main thread that call changes
        // it at once.
        RecordState backupState = this.state;
        if ((RecordState.GUARD.equals(backupState) || RecordState.EMERGENCY.equals(backupState)) && !isFinishing()) {
            finishAndStartService();
		}
        setState(RecordState.STANDBY);

		if (wakeLock != null) {
			wakeLock.release();
		}

        dismissWaitDialog();

        DialogUtils.dismiss(alertDialog);

		super.onStop();
	}

    /**
     * Acts only when a boolean preference is set. It puts a "finish" extra on the current intent,
     * returns it as RESULT_OK, finishes, and 2000 ms later starts the record service through its
     * action intent on the UI thread.
     */
    public void finishAndStartService() {
        if (prefs.getBoolean("qorrmfkdnsem", false)) {
            Intent currentIntent = getIntent();
            currentIntent.putExtra("finish", true);
            setResult(RESULT_OK, currentIntent);
            finish();
            AutoApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startService(new Intent("com.draritia.garrinix.action.START_RECORD"));
                }
            }, 2000);
        }
    }

    @Override
	public void finish() {
        if (Logger.isDebug())
            Logger.d(CamcorderActivity.class.getSimpleName() + ".finish State: " + state);

        super.finish();
	}

	/**
	 * Releases the preview and returns to STANDBY through destroyViews. If the system is
	 * destroying the activity without a finish call, it calls finish so the result path still
	 * runs.
	 */
	@Override
	protected void onDestroy() {
        if (Logger.isDebug())
            Logger.d(CamcorderActivity.class.getSimpleName() + ".onDestroy() Current State: " + state);

		destroyViews();

        if (!this.isFinishing()) {
            finish();
		}

		super.onDestroy();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_VIDEO:
                // A result of RESULT_FIRST_USER or higher from the video request ends this screen
                // as well.
                if (resultCode >= RESULT_FIRST_USER) {
                    finish();
                }
                break;
        }
    }

    /**
     * Does nothing unless started. Views are looked up only while the main or info group is still
     * null, and later calls reuse them. It then resets the emergency panel, camera switch, sensor
     * bar, call and message buttons and map, and decodes the bitmaps used by showSpeed and
     * showOrientation.
     */
    @SuppressLint("WrongViewCast")
    protected synchronized void initViews() {
        if (activityStarted) {
			// activity_camcorder.xml -> Main Layout 초기화
            if (vGroupMain == null || vGroupInfo == null) {
				vGroupMain = (ViewGroup)findViewById(R.id.vGroupMain);
				vGroupInfo = (ViewGroup)findViewById(R.id.vGroupInfo);
				vGroupEmergency = (ViewGroup)findViewById(R.id.vGroupEmergency);
				buttonCancel = (Button)vGroupEmergency.findViewById(R.id.buttonCancel);
				buttonCall = (Button)vGroupEmergency.findViewById(R.id.buttonCall);
				buttonMessage = (Button)vGroupEmergency.findViewById(R.id.buttonMessage);
				cameraSwitchSet = (LinearLayout)findViewById(R.id.cameraSwitchSet);
				cameraSwitch = (Switcher)cameraSwitchSet.findViewById(R.id.cameraSwitch);
				barSensor = (ProgressBar)vGroupMain.findViewById(R.id.barSensor);
				buttonRecord = (ImageView)vGroupInfo.findViewById(R.id.buttonRecord);
				buttonCollision = (ImageView)vGroupInfo.findViewById(R.id.buttonCollision);
				imageSpeedBar = (ImageView)vGroupInfo.findViewById(R.id.imageSpeedBar);
				textSpeed = (TextView)vGroupInfo.findViewById(R.id.textSpeed);
				textDistance = (TextView)vGroupInfo.findViewById(R.id.textDistance);
				imageOrientation = (ImageView)vGroupInfo.findViewById(R.id.imageOrientation);
                imageEcoDrive = (ImageView) vGroupInfo.findViewById(R.id.imageEcoDrive);

				textAddress = (TextView) findViewById(R.id.textAddress);
			}
			// Emergency Layout 초기화
            if (vGroupEmergency != null) {
				vGroupEmergency.setVisibility(View.GONE);
			}

			// Checks whether any activity can handle an SMS send intent and hides the message
			// button if none can.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:911"));
			PackageManager packageManager = getPackageManager();
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
			if (list.isEmpty()) {
				buttonMessage.setVisibility(View.GONE);
			}
            if (cameraSwitch != null) {
				cameraSwitch.setSwitch(false);
				cameraSwitch.setOnSwitchListener(this);
			}
			// Sensor Layout 초기화
            if (barSensor != null) {
				barSensor.setOnClickListener(this);
                // The secondary progress comes from a string preference with default "1000"; a
                // non-numeric stored value makes Integer.parseInt throw NumberFormatException.
                barSensor.setSecondaryProgress(Integer.parseInt(AppPrefs.getString("tpstjtmfptlghfem", "1000")));
			}
			// Emergency Button 초기화
			if (buttonCancel != null) {
				buttonCancel.setOnClickListener(this);
			}
			// Both emergency buttons show the stored number, which defaults to "911"; onClick
			// later reads the number back from the button text.
			final String primaryNumber = AppPrefs.getString("zhfsjaqj", "911");
            if (buttonCall != null) {
				buttonCall.setOnClickListener(this);
                buttonCall.setText(primaryNumber);
            }
			buttonMessage.setOnClickListener(this);
            buttonMessage.setText(primaryNumber);
            // Button Record 초기화
            buttonRecord.setOnClickListener(this);

            // The map layout is inflated only when maps are available and no map fragment is
            // present yet, so repeated initViews calls do not add a second map.
            if (MapsFragment.isAvailable() && getSupportFragmentManager().findFragmentById(R.id.map) == null) {
                getLayoutInflater().inflate(R.layout.camera_map_item, vGroupMain);

                mapFragment = (MapsFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                googleMap = mapFragment.getMap();
                if (googleMap != null) {
					googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
						@Override
						public void onMapClick(LatLng latLng) {
							// Tapping the map opens the options menu.
							optionsMenu.show();
                    }
                });
				}
            }

            speedBarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speed_bar);
            compassBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass);
            // Each initViews pass creates a new cache and drops every rotated bitmap built before.
            orientationCache = new Hashtable<Integer, WeakReference<Bitmap>>();
			speedPaddingRight = getResources().getDimension(R.dimen.speed_padding_right);
			speedPaddingBottom = getResources().getDimension(R.dimen.speed_padding_bottom);
		}
	}

    /**
     * Replaces any existing preview: the old one is released and removed, and the new one is
     * inserted at index 0 of vGroupMain so the overlays stay on top. It is tagged with the
     * cameraPreview id that onClick switches on. Camera parameters are applied for a plain
     * preview, or for a recording start while cameraRetryCount is still -1.
     */
    public synchronized void startPreview(boolean startRecording) {
        if (Logger.isDebug()) Logger.d(CamcorderActivity.class.getSimpleName() + ".tryToStartPreview(), instant recording: " + startRecording);

        if (cameraPreview != null) {
			cameraPreview.release();
			// 남아있는 CameraPreview를 해제한다.
			vGroupMain.removeView(cameraPreview);
        }

        cameraPreview = new CameraPreview(activity, app);
        if (vGroupMain == null) {
            vGroupMain = (ViewGroup)findViewById(R.id.vGroupMain);
        }

        vGroupMain.addView(cameraPreview, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cameraPreview.setId(R.id.cameraPreview);
        cameraPreview.setOnClickListener(this);


        // cameraRetryCount starts at -1 and becomes 0 once parameters are applied, so later
        // recording starts skip applying them again.
        if (!startRecording || cameraRetryCount == -1) {
            applyCameraParameters();
		}

		cameraPreview.start(startRecording);
	}

    int cameraRetryCount = -1;

    /**
     * Returns at once unless started with a preview. While the camera or the menu helper is
     * missing, it shows the wait dialog and schedules itself again after 100 ms. Once both exist,
     * it resets the counter and, on the UI thread, gives the camera parameters to the menu and
     * dismisses the dialog. It then either enters GUARD, when the intent carries a boolean extra,
     * or shows the guide.
     */
    void applyCameraParameters() {
        if (!activityStarted || cameraPreview == null) {
            return;
        }

        // Camera or menu not ready yet: retry shortly
        if (cameraPreview.getCamera() == null || optionsMenu == null) {
            showWaitDialog();
            Logger.v(CamcorderActivity.class.getSimpleName() + ".updateCameraParametersPreference(), delay...");
            // Counting from -1, the value reaches 201 on the 202nd delayed attempt, about 20
            // seconds, which triggers the kill in non-debug builds.
            cameraRetryCount++;
            final int delayMillis = 100;
            if (cameraRetryCount > 200 && !Logger.isDebug()) {
				Process.killProcess(Process.myPid());
            }
            AutoApplication.runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    applyCameraParameters();
                }
            }, delayMillis);
            return;
        }
        cameraRetryCount = 0;

        AutoApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (cameraPreview != null && cameraPreview.getCamera() != null) {
                        Camera.Parameters parameters = cameraPreview.getCamera().getParameters();
                        optionsMenu.setCameraParameters(parameters);
                        dismissWaitDialog();
                        Intent intent = getIntent();
                        if (intent.getBooleanExtra("ekdlfprxmtmxkxm", false)) {
                            // The extra is cleared so that only the first successful pass enters
                            // GUARD and later passes show the guide.
                            intent.putExtra("ekdlfprxmtmxkxm", false);
                            setState(RecordState.GUARD);
                        } else {
                            showGuide(false);
                        }
                    }
                } catch (Exception e) {
                    // Failures while reading or applying parameters are reported and not thrown,
                    // so the posted Runnable cannot crash the UI thread.
                    ActionUtil.reportError(e, "CamcorderActivity - updateCameraParametersPreference() failed");
                }
            }
        });
    }

    /**
     * Does nothing unless started. It reads the segment limit from a string preference, 1,200,000
     * ms (20 minutes) by default, records the start time, shows the stop icon, enables the
     * collision button, shows the address, disables the options menu, acquires the wake lock and
     * then starts the recorder.
     */
    protected synchronized void startRecording() {
        if (activityStarted) {
            limitMillis = Integer.parseInt(AppPrefs.getString("fpzhemdlsxjqjf", "1200000"));
            startTime = SystemClock.elapsedRealtime();

            vGroupEmergency.setVisibility(View.GONE);
            buttonRecord.setImageResource(R.drawable.btn_stop);
            buttonCollision.setOnClickListener(this);
            textAddress.setVisibility(View.VISIBLE);
            // dispatchMessage runs the tick right away on this thread. applyState has already set
            // GUARD, so the handler updates the subtitle and schedules the next tick, which starts
            // the loop.
            tickHandler.dispatchMessage(Message.obtain(tickHandler, TICK_WHAT));

            updateTitle();
            // Options Menu 값 설정
            if (optionsMenu != null) {                optionsMenu.setEnabled(false);
            }
			// WakeLock 설정
			if (wakeLock != null) {
                wakeLock.acquire();
			}

            startRecordingInternal();
		}
	}

    /**
     * Sets the recording icon, and a boolean preference picks between the recording title and the
     * guard title.
     */
    protected synchronized void updateTitle() {
        getSupportActionBar().setIcon(R.drawable.ic_flat_record);
        boolean audioOn = AppPrefs.getBoolean("zhstmxksxmfpzhem", false);
        if (audioOn) {
			this.setTitle(R.string.state_recording);
		} else {
			this.setTitle(R.string.state_guard);
		}
	}

    /**
     * Always releases the wake lock, but changes the UI and recorder only once the views exist. It
     * restores the record icon, detaches the collision click, hides the address, shows the stopped
     * title and pause icon, clears the subtitle and re-enables the menu. The tick loop ends by
     * itself because handleMessage reschedules only in GUARD or EMERGENCY.
     */
    protected synchronized void stopRecording() {
        if (wakeLock != null) {
			wakeLock.release();
		}
		if (buttonRecord != null) {
			vGroupEmergency.setVisibility(View.GONE);
			buttonRecord.setImageResource(R.drawable.btn_record);
			buttonRecord.setVisibility(View.VISIBLE);
			buttonCollision.setOnClickListener(null);
			textAddress.setVisibility(View.GONE);
            setTitle(R.string.stopped);
            getSupportActionBar().setIcon(R.drawable.ic_flat_pause);
            getSupportActionBar().setSubtitle(null);
			// Options Menu 값 설정
            if (optionsMenu != null) {                optionsMenu.setEnabled(true);
            }

            stopRecordingInternal();

            // Reopens a preview without recording, which in turn reapplies camera parameters and
            // may show the guide.
            if (pendingRestart && activityStarted) {
                startPreview(false);
            }
        }
    }

    /**
     * Re-reads the limit, resets startTime, stops the current segment only while recording, then
     * starts a new one; applyState then sets the state back to GUARD.
     */
    protected synchronized void restartRecording() {
        if (activityStarted) {
            limitMillis = Integer.parseInt(AppPrefs.getString("fpzhemdlsxjqjf", "1200000"));

            vGroupEmergency.setVisibility(View.GONE);
            updateTitle();
            startTime = SystemClock.elapsedRealtime();

            if (recording) {
                stopRecordingInternal();
            }
            if (activityStarted) {
                startRecordingInternal();
            }
        }
    }

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the activity and handleMessage runs there. The loop reschedules itself every 1000 ms
     * only in GUARD or EMERGENCY, and any other state ends it.
     */
    Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			switch (state) {
				case GUARD:
				case EMERGENCY:
					updateTimer(SystemClock.elapsedRealtime());
					sendMessageDelayed(Message.obtain(this, TICK_WHAT), 1000);
					break;
            }
        }
    };

    /**
     * Switches to the emergency limit, 60,000 ms by default, and resets startTime so the subtitle
     * counts a fresh segment. When a boolean preference is set, it places the call at once through
     * onClick; otherwise it shows the emergency panel. If the recorder has a video, the limit is
     * re-read for types other than 'C' and the recording is marked as an emergency.
     */
    protected synchronized void startEmergency() {
        limitMillis = Integer.parseInt(AppPrefs.getString("dlajfwjstldlsxjqjf", "60000"));
        startTime = SystemClock.elapsedRealtime();
		setTitle(R.string.state_emergency);
		getSupportActionBar().setIcon(R.drawable.ic_flat_alert);

        if (prefs.getBoolean("ekdlfprxm", false)) {
			onClick(buttonCall);
        } else {
			vGroupEmergency.setVisibility(View.VISIBLE);
		}

        AppFlags recorder = cameraPreview.getRecorder();
        if (recorder != null && recorder.video != null) {
			if (recorder.video.Type != 'C') {
                limitMillis = Integer.parseInt(prefs.getString("dlajfwjstldlsxjqjf", "60000"));
			}
			recorder.markEmergency();
		}
	}

    /**
     * Ignored while the activity is stopped, so a late sensor update cannot touch views after
     * onStop.
     */
    public synchronized void setSensorProgress(int value) {
        if (activityStarted) {
			barSensor.setProgress(value);
		}
	}

    /**
     * Holds recordLock while it opens a preview that records at once and then sets the flag. If
     * startPreview throws, the exception is logged and recording keeps its previous value.
     */
    public void startRecordingInternal() {
		recordLock.lock();
		try {
            startPreview(true);
            recording = true;
            // No event tracker is set, so none is told of the change.
        } catch (Exception e) {
            Logger.e(e);
        } finally {
            recordLock.unlock();
        }
    }

    /**
     * Holds recordLock while it clears the flag and releases the preview; the preview object is
     * kept, and the next startPreview removes it from the layout.
     */
    public void stopRecordingInternal() {
        recordLock.lock();
        try {
            if (recording) {
                recording = false;
                // No event tracker is set, so none is told of the change.
            }

            if (cameraPreview != null) {
				cameraPreview.release();
			}

        } catch (Exception e) {
            Logger.e(e);
        } finally {
            recordLock.unlock();
        }
    }

	Polyline mTrackLine;
    /**
     * Runs only when maps are usable, the map view exists and its width is not exactly 1. It
     * appends the fix to trackPoints, redraws the track, creates or moves the car marker and
     * animates the map camera to the fix.
     */
    public void updateLocation(LocationModel model) {
		if (MapsFragment.isAvailable() && mapFragment != null && googleMap != null &&
				mapFragment.getView() != null && mapFragment.getView().getLayoutParams() != null &&
				mapFragment.getView().getLayoutParams().width != 1) {

			Drawable drawableForServiceIcon = getResources().getDrawable(R.drawable.marker);
            if (drawableForServiceIcon != null) {
				drawableForServiceIcon.setBounds(0, 0, drawableForServiceIcon.getIntrinsicWidth(), drawableForServiceIcon.getIntrinsicHeight());
                // The oldest point is removed only when the list already holds more than 50, so it
                // grows to 51 and then stays at 51.
                if (trackPoints.size() > 50) {
                    trackPoints.remove(0);
                }

                trackPoints.add(new LatLng(model.Latitude, model.Longitude));

                // The first fix moves the map there; later fixes remove the previous polyline
                // before drawTrack draws a new one.
                if (mTrackLine == null) {
                    mapFragment.moveTo(model);
                } else {
					mTrackLine.remove();
				}

                mTrackLine = mapFragment.drawTrack(trackPoints);

                LatLng latLng = new LatLng(model.Latitude, model.Longitude);
                if (carMarker == null) {
					carMarker = googleMap.addMarker(new MarkerOptions()
							.position(latLng)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_car)));
                } else {
					carMarker.setPosition(latLng);
				}
				googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));

            }

        }
    }

    /**
     * Shows the raw speed as text but clamps the bar to 200. For example, at a speed of 50, the
     * right padding is speedPaddingRight × 150 and the bottom padding is speedPaddingBottom × 50,
     * each truncated to an int.
     */
    public void showSpeed(int speed) {
        if (activityStarted) {
            textSpeed.setText(String.valueOf(speed));
            int velocity = speed;
            if (velocity >= 200) {
				velocity = 200;
            }
            imageSpeedBar.setPadding(0, 0, (int) (this.speedPaddingRight * (200 - velocity)), (int) (this.speedPaddingBottom * velocity));
        }
    }

    /**
     * Shows five digits of the distance modulo 10000: thousands, hundreds, tens, units and tenths.
     * For example, 12345.67 becomes 2345.67, which gives the digits 2, 3, 4, 5 and 6, so the text
     * reads "23456".
     */
    public void showDistance(float distance) {
        float remainder = distance % 10000;
        int thousandMile = (int)(remainder / 1000);
        float remainder2 = remainder - (thousandMile * 1000);
        int hundredMile = (int)(remainder2 / 100);
        float remainder3 = remainder2 - (hundredMile * 100);
        int tenMile = (int)(remainder3 / 10);
        float remainder4 = remainder3 - (tenMile * 10);
        int unitMile = (int)(remainder4 / 1);
        float remainder5 = remainder4 - unitMile;
        int tenthMile = (int)(remainder5 / 0.1);
        textDistance.setText(String.valueOf(thousandMile) + String.valueOf(hundredMile) +  String.valueOf(tenMile) +
                String.valueOf(unitMile) + String.valueOf(tenthMile));
	}

    /**
     * Rounds the heading down to a 5-degree bucket; for example, 47 gives key 9 and a 45-degree
     * rotation. A missing or reclaimed bucket is rebuilt by rotating the compass around its centre
     * and shown at once. The cached bitmap is then set again only if it is still reachable.
     */
    public synchronized void showOrientation(int degree) {
        if (!activityStarted) return;

        final int degreeTick = 5;
        int key = degree / degreeTick;

        if (!orientationCache.containsKey(key) || orientationCache.get(key).get() == null) {

            int width = compassBitmap.getWidth();
            int height = compassBitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postRotate(key * degreeTick, width / 2, height / 2);
            Bitmap bitmap = Bitmap.createBitmap(compassBitmap, 0, 0, width, height, matrix, true);
            imageOrientation.setImageBitmap(bitmap);
            orientationCache.put(key, new WeakReference<Bitmap>(bitmap));
		}
		Bitmap cached = orientationCache.get(key).get();
		if (cached != null) {
            imageOrientation.setImageBitmap(cached);
		}
	}

    /**
     * The preview, record and collision views are disabled for 200 ms through ViewReenabler to
     * absorb double taps. A tap on the preview toggles the info panel, and the emergency buttons
     * hide the panel before they call or send an SMS.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
			case R.id.cameraPreview:
                view.postDelayed(new ViewReenabler(view), 200);
				if (vGroupInfo != null) {
					if (vGroupInfo.getVisibility() == View.VISIBLE) {
                        DialogUtils.hideView(vGroupInfo, false);
                    } else {
                        DialogUtils.showView(vGroupInfo, true);
                    }
                }
				break;
			case R.id.buttonCancel:
				vGroupEmergency.setVisibility(View.GONE);
				break;
			case R.id.buttonCall:
				vGroupEmergency.setVisibility(View.GONE);
				ActionUtil.call(this, buttonCall.getText().toString());
				break;
			case R.id.buttonMessage:
				vGroupEmergency.setVisibility(View.GONE);
				// The SMS body is the emergency title, followed by the last address and, when
				// latitude is non-zero, the coordinates in parentheses.
				String message = getString(R.string.state_emergency);
                AppFlags mediaRecorder = cameraPreview.getRecorder();
                if (mediaRecorder != null && mediaRecorder.lastLocation != null) {
                    LocationModel lastLocation = mediaRecorder.lastLocation;
					if (lastLocation.Address != null) {
                        message += ": " + lastLocation.Address;
                    }
                    if (lastLocation.Latitude != 0) {
                        message += "(" + lastLocation.Latitude + "," + lastLocation.Longitude + ")";
                    }
                }
                ActionUtil.sendSms(this, buttonMessage.getText().toString(), message);
                break;
			case R.id.buttonRecord: {
                view.postDelayed(new ViewReenabler(view), 200);
                // From STANDBY the record button starts guarding without a follow-up preview. From
                // any other state it returns to STANDBY with pendingRestart set, so stopRecording
                // reopens a live preview.
                if (state == RecordState.STANDBY) {
                    pendingRestart = false;
                    setState(RecordState.GUARD);
                } else {
                    pendingRestart = true;
                    setState(RecordState.STANDBY);
                }
				break;
            }
			case R.id.buttonCollision:
                view.postDelayed(new ViewReenabler(view), 200);
                // Only reachable while recording, because startRecording attaches this listener
                // and stopRecording removes it.
                setState(RecordState.EMERGENCY);
				break;
		}
	}

	/**
	 * Disables the view as soon as it is constructed and enables it again when its run method is
	 * called.
	 */
	class ViewReenabler implements Runnable {
		View mView;
		ViewReenabler(View view) {
			mView = view;
			mView.setEnabled(false);
		}
		@Override
		public void run() {
			mView.setEnabled(true);
		}
	}

	/**
	 * Synchronized on the activity. Off the main thread, the change is posted and applied later,
	 * so callers must not assume the state has changed when this returns.
	 */
	@Override
    public synchronized void setState(final RecordState recordState) {
        // Thread id 1 is the main thread
        if (Thread.currentThread().getId() == 1) {
            applyState(recordState);
        } else {
            AutoApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyState(recordState);
                }
            });
        }
    }

    /**
     * Does nothing when the requested state equals the current one. The new state is assigned
     * before its action runs, so that action and the tick handler already see it.
     */
    void applyState(final RecordState recordState) {
        Logger.v("CamcorderActivity - try to set State: " + recordState + ", Current State: " + state);
        final RecordState oldState = state;
        stateLock.lock();
		try {
            if (state != recordState) {
                state = recordState;
				switch (state) {
					case STANDBY:
                        stopRecording();
                        break;
					case GUARD:
						if (buttonRecord != null) {
                            startRecording();
                        } else {
                            // GUARD cannot start before initViews has found the views, so the
                            // state falls back to its previous value.
                            state = oldState;
                        }
                        break;
					case EMERGENCY:
                        startEmergency();
                        break;
                    case RESTART:
                        restartRecording();
                        // After restarting, the state settles on GUARD and is never left at
                        // RESTART, which keeps the tick loop running.
                        state = RecordState.GUARD;
                        break;
                }
            }
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Releases the preview and forces STANDBY; both onNewIntent and onDestroy use it.
     */
    protected synchronized void destroyViews() {
        Logger.i("destroyViews()");

        if (cameraPreview != null) {
			cameraPreview.release();
		}
        setState(RecordState.STANDBY);
    }

    //CameraView onSwitchChanged
    @Override
    public boolean onSwitchChanged(Switcher source, boolean position) {
		// Acts only when the switch turns on. On API 14 and higher with an active recorder, it
		// forwards the request, turns the switch back off and returns. Otherwise it takes the
		// current video id, stops, finishes and opens that video or the video list without a
		// transition animation. It returns false in every case.
		Logger.v("CameraView: onSwitchChanged, value is " + position);
        if (position) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (cameraPreview != null && cameraPreview.getRecorder() != null) {
                    cameraPreview.getRecorder().onSwitchRequested();
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cameraSwitch.setSwitch(false);
                        }
                    });
                    return false;
                }
            }
            // -1 means no current video, which sends the user to the video list.
            long videoId = -1;
            if (cameraPreview != null) {
                AppFlags mediaRecorder = cameraPreview.getRecorder();
                if (mediaRecorder != null && mediaRecorder.video != null) {
                    videoId = mediaRecorder.video.Id;
				}
			}
            setState(RecordState.STANDBY);
            pendingRestart = true;
            destroyViews();
            finish();
            if (videoId != -1) {
                DialogUtils.openVideo(this, videoId);
            } else {
                DialogUtils.openVideoList(this);
            }
			overridePendingTransition(0, 0);
        }
        return false;
    }

    /**
     * Posts to the UI thread and shows at most one cancelable dialog at a time; if showing it
     * throws, the field stays null so a later call can try again.
     */
    protected void showWaitDialog() {
        if (activityStarted) {
            AutoApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activityStarted && waitDialog == null) {
                        try {
                            waitDialog = ProgressDialog.show(activity, null, getString(R.string.wait), true, true);
                        } catch (Throwable e) {
                            Logger.e(e);
                            waitDialog = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Dismisses only while the activity is started and the dialog is showing; errors are logged,
     * and the field is cleared after any dismiss attempt.
     */
    protected void dismissWaitDialog() {
        if (activityStarted && waitDialog != null && waitDialog.isShowing()) {
            try {
                waitDialog.dismiss();
            } catch (Throwable e) {
                Logger.e(e);
            }
            waitDialog = null;
        }
    }


    /**
     * Ignored while stopped. A negative speed shows "--" and skips the map, speed and distance
     * updates. A timeDifference of 2 or more shows the angry face, while a value such as 1.5 ends
     * on the smiling face.
     */
    @Override
    public void onRecordUpdate(VideoModel video, LocationModel location) {
        if (!activityStarted) {
            return;
        }

        if (location.Address != null) {
            textAddress.setText(location.Address);
        }
        if (location.Speed >= 0) {
            updateLocation(location);

            showSpeed((int)Math.round(location.Speed));
            showDistance(video.Distance);
        }else {
            textSpeed.setText("--");
        }

        if (location.timeDifference >= 2f) {
            imageEcoDrive.setImageResource(R.drawable.face_angry);
        } else if (4f <= location.timeDifference && location.timeDifference < 2f ) {
            imageEcoDrive.setImageResource(R.drawable.face_worried);
        } else {
            imageEcoDrive.setImageResource(R.drawable.face_smile);
        }

    }
}
