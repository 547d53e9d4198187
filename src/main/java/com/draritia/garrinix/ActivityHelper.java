/*
 * Static helpers that start the app's screens, other apps and dialogs from an Activity or Context.
 * Most open methods build an Intent, start it, then call overridePendingTransition, which Android
 * applies only when it comes right after startActivity or finish. Dialog helpers either return an
 * unshown Builder for the caller to finish, or a dialog already shown through showDialog, which
 * logs failures instead of throwing. The browser check is computed once and cached in a static
 * field that openUri relies on. The named click handlers at the end run the same steps as the
 * dialog lambdas above.
 */
package com.draritia.garrinix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.model.LatLng;
import com.draritia.garrinix.model.UserType;
import com.draritia.garrinix.model.Video;
import com.draritia.garrinix.model.VideoGroup;
import com.draritia.garrinix.model.VideoManager;
import com.draritia.garrinix.recorder.RecordService;
import com.draritia.garrinix.ui.SplashActivity;
import com.draritia.garrinix.ui.camera.CamcorderActivity_;
import com.draritia.garrinix.ui.home.HomeActivity;
import com.draritia.garrinix.ui.player.MapsActivity;
import com.draritia.garrinix.ui.vom.VideoOnMapActivity;

import java.util.List;

public class ActivityHelper {

	/**
	 * Null until isBrowserAvailable first runs, then holds its answer for the rest of the process,
	 * shared by every caller.
	 */
	public static Boolean browserAvailable;

	public static class TintedDrawables {
		/**
		 * Uses button_on_white, the same color the delete dialogs pass to getTinted explicitly.
		 */
		public static Drawable getDefaultTinted(int drawable) {
			return getTinted(drawable, R.color.button_on_white);
		}

		/**
		 * Both arguments are resource ids, resolved through the application context so no Activity
		 * is needed; the loaded drawable is wrapped by DrawableCompat before the resolved color is
		 * applied to it.
		 */
		public static Drawable getTinted(int drawableRes, int color) {
			Context context = App.getInstance().getContext();
			Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes));
			DrawableCompat.setTint(drawable, ContextCompat.getColor(context, color));
			return drawable;
		}
	}

	@TargetApi(17)
	public static boolean isActivityFinished(Context context) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			return activity.isDestroyed() || activity.isFinishing();
		}
		return false;
	}

	/**
	 * The account activity is started on every call; with force set, a non-cancelable dialog is
	 * shown as well, whose OK button starts the account activity again and whose Cancel only
	 * dismisses it.
	 */
	public static void showGoogleAccountDialog(Activity activity, boolean force, AccountCallback callback) {
		if (force) {
			AlertDialog googleAccountDialog = new AlertDialog.Builder(activity).setTitle(R.string.select_google_account)
					.setMessage(R.string.garrinix_needs_google_account).setCancelable(false)
					.setPositiveButton(android.R.string.ok, (dialog, i) -> {
						AccountHelper.INSTANCE.startAccountActivity(activity, callback);
					}).setNegativeButton(android.R.string.cancel, (dialog, i) -> {
						dialog.cancel();
					}).create();
			googleAccountDialog.show();
		}
		AccountHelper.INSTANCE.startAccountActivity(activity, callback);
	}

	/**
	 * True for every UserType other than PRO.
	 */
	public static boolean isNotPro() {
		return PrefKeys.PermissionChecker.getUserType(App.getInstance().getContext()) != UserType.PRO;
	}

	public static void openHome(Activity activity) {
		Intent intent = new Intent(activity, HomeActivity.class);
		intent.setPackage(activity.getPackageName());
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.fade_fast_in, R.anim.fade_fast_out);
	}

	public static void openUrl(Activity activity, String url) {
		activity.startActivity(AutoIntent.getProIntent(url));
	}

	/**
	 * MapsActivity gets the video's start time under the "id" extra, the same value openVideoById
	 * uses to pick a video.
	 */
	public static void openMapPlayer(Activity activity, Video video) {
		Intent intent = new Intent(activity, MapsActivity.class);
		intent.putExtra("id", video.getStartAt());
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_from_bottom, 0);
	}

	/**
	 * When no activity can handle the external intent, its data Uri goes to openUri, which starts
	 * a browser only if one exists; an exception from that fallback is logged, not rethrown.
	 */
	public static void openIntentOrBrowser(Activity activity) {
		Intent intent = AutoIntent.createExternalIntent();
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			try {
				openUri(activity, intent.getData());
			} catch (Exception fallbackError) {
				Logger2.error(fallbackError);
			}
		}
	}

	public static void openVideoById(Activity activity, long startAt) {
		activity.startActivity(AutoIntent.createVideoIntent(activity, startAt));
		activity.overridePendingTransition(R.anim.slide_from_bottom, 0);
	}

	/**
	 * A YouTube-only video with no recorded locations opens its YouTube URL directly; every other
	 * video, including a YouTube one that has locations, opens in the app's player by start time.
	 */
	public static void openVideo(Activity activity, Video video) {
		if (video.isYoutubeOnlyType() && video.getLocationCount() == 0) {
			activity.startActivity(AutoIntent.createViewIntent(video.getYoutubeUrl()));
		} else {
			openVideoById(activity, video.getStartAt());
		}
	}

	/**
	 * The multitasking preference picks the path: unset or without a colon, the camcorder screen
	 * opens, starting at once if directStartPref is on; otherwise RecordService gets the
	 * START_RECORD action from the application context and no screen opens.
	 */
	public static void startRecording(Activity activity) {
		String appPref = PrefReader.getString(PrefKeys.multitaskingAppPref, null);
		if (appPref == null || !appPref.contains(":")) {
			openCamcorder(activity, PrefReader.getBoolean(PrefKeys.directStartPref, false));
		} else {
			App.getInstance().getContext().startService(new Intent("com.draritia.garrinix.action.START_RECORD", null, activity, RecordService.class));
		}
	}

	/**
	 * CLEAR_TOP and CLEAR_TASK drop the activities above so the app comes back from the splash
	 * screen; this activity is finished before the splash intent is started.
	 */
	public static void restartApp(Activity activity) {
		Intent intent = createSplashIntent(activity);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.finish();
		activity.startActivity(intent);
	}

	public static void openVideoGroupOnMap(Activity activity, VideoGroup videoGroup) {
		Intent intent = new Intent(activity, VideoOnMapActivity.class);
		intent.setPackage(activity.getPackageName());
		// With no group, the map opens with no data Uri.
		if (videoGroup != null) {
			final List<Video> items = videoGroup.getItems();
			// The loop walks only the second half of the items and overwrites the data for each
			// video whose start location has a nonzero latitude, so the last such video wins: with
			// five items it checks indexes 2, 3 and 4, and if 3 and 4 both qualify, index 4's
			// coordinates go out with the group id. If none qualify, no data is set.
			for (int i = items.size() / 2; i < items.size(); i++) {
				final Video video = items.get(i);
				final LatLng latLngStart = video.getLatLngStart();
				if (latLngStart != null && latLngStart.latitude != 0) {
					intent.setData(new Uri.Builder()
							.appendQueryParameter("latitude", String.valueOf(latLngStart.latitude))
							.appendQueryParameter("longitude", String.valueOf(latLngStart.longitude))
							.appendQueryParameter("videoGroupId", String.valueOf(videoGroup.getId())).build());
				}
			}
		}
		activity.startActivity(intent);
	}

	/**
	 * The number is trimmed, so it must not be null; NEW_TASK lets a non-Activity context start
	 * the dialer, which only fills in the number and does not place the call.
	 */
	public static void dialPhone(Context context, String phone) {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + phone.trim()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Opens the SMS app with the number and the sms_body text filled in; unlike dialPhone no
	 * NEW_TASK flag is set.
	 */
	public static void sendSms(Context context, String phone, String message) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + phone));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("sms_body", message);
		context.startActivity(intent);
	}

	public static boolean isBrowserAvailable() {
		// The first call asks the PackageManager whether any activity resolves a VIEW intent for a
		// web address and caches the result; later calls return the cached value, so a browser
		// installed afterwards isn't seen until the process restarts.
		if (browserAvailable == null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example"));
			browserAvailable = !App.getInstance().getContext().getPackageManager()
					.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER).isEmpty();
		}
		return browserAvailable;
	}

	public static void dismissDialog(Dialog dialog) {
		// Null and already-hidden dialogs are skipped; an exception from dismiss is logged rather
		// than thrown.
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception exception) {
				Logger2.error(exception);
			}
		}
	}

	/**
	 * Returns an unshown builder with only a cancel button, so the caller adds the confirming
	 * positive button and then shows it, for example through showDialog.
	 */
	public static AlertDialog.Builder createDeleteDialog(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.dialog_caution_title).setIcon(TintedDrawables.getTinted(R.drawable.ic_info_24, R.color.button_on_white))
				.setMessage(R.string.dialog_delete_message).setNegativeButton(android.R.string.no, (dialog, i) -> {
					dialog.cancel();
				});
		return builder;
	}

	/**
	 * Like createDeleteDialog but with no message; the caller supplies the positive action.
	 */
	public static AlertDialog.Builder createReallyDeleteDialog(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.sync_really_delete).setIcon(TintedDrawables.getTinted(R.drawable.ic_delete_24, R.color.button_on_white))
				.setNegativeButton(android.R.string.no, (dialog, i) -> {
					dialog.cancel();
				});
		return builder;
	}

	/**
	 * Returns null, after logging, when create or show throws.
	 */
	public static AlertDialog showDialog(AlertDialog.Builder builder) {
		AlertDialog alertDialog = null;
		try {
			alertDialog = builder.create();
			alertDialog.show();
		} catch (Exception exception) {
			Logger2.error(exception);
		}
		return alertDialog;
	}

	/**
	 * Non-cancelable, so the user must pick a button; both end in the permission request, the
	 * negative one after first opening the permission docs page.
	 */
	public static AlertDialog createPermissionDialog(Activity activity, String[] permissions, int permissionCode) {
		return new AlertDialog.Builder(activity).setMessage(R.string.request_permissions)
				.setNegativeButton(R.string.video_privacy_dialog_title, (dialog, i) -> {
					activity.startActivity(AutoIntent.createViewIntent("https://app.example/docs/permission"));
					ActivityCompat.requestPermissions(activity, permissions, permissionCode);
				}).setPositiveButton(android.R.string.ok, (dialog, which) -> ActivityCompat.requestPermissions(activity, permissions, permissionCode)).setCancelable(false).create();
	}

	/**
	 * The dialog is shown before returning because getButton only yields buttons once the dialog
	 * is shown; the neutral event button is then colored red. The Get Pro and event buttons each
	 * log a view_item event naming the button before opening their page.
	 */
	public static AlertDialog createProDialog(Activity activity, String link) {
		ProDialogView view = new ProDialogView(activity, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.dialog_pro_title).setIcon(ActivityHelper.TintedDrawables.getDefaultTinted(R.drawable.ic_vpn_key_24)).setView(view)
				.setPositiveButton(activity.getString(R.string.get_pro), (dialog, which) -> {
					Analytics.logEvent("view_item",
							new EventParamsBuilder()
									.put("item_category", "Dialog")
									.put("item_name", "Buy Pro")
									.build()
					);
					openUrl(activity, link);
				}).setNeutralButton(activity.getString(R.string.event), (dialog, which) -> {
					Analytics.logEvent("view_item", new EventParamsBuilder().put("item_category", "Dialog").put("item_name", "Promotion").build());
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/docs/invite-friends")));
				}).setNegativeButton(activity.getString(android.R.string.no), (dialog, which) -> {
					dialog.cancel();
				});
		final AlertDialog dialog = ActivityHelper.showDialog(builder);
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(activity, R.color.red_500));
		return dialog;
	}

	/**
	 * Shown at once: OK opens the given link, Cancel dismisses, and the result is null if showing
	 * failed.
	 */
	public static AlertDialog createProMessageDialog(Activity activity, String link) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.dialog_pro_title)).setIcon(ActivityHelper.TintedDrawables.getDefaultTinted(R.drawable.ic_vpn_key_24)).setMessage(activity
				.getString(R.string.dialog_pro_message)).setPositiveButton(activity.getString(android.R.string.ok), (dialog, which) ->
					openUrl(activity, link)
		).setNegativeButton(activity.getString(android.R.string.cancel), (dialog, which) ->
				dialog.cancel()
		);
		return ActivityHelper.showDialog(builder);
	}

	public static AlertDialog.Builder createShareDialog(Activity activity, Video video) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		CharSequence[] items = {activity.getString(R.string.show_videos_only),
				activity.getString(R.string.video) + " & " + activity.getString(R.string.location_information)};
		// The tapped index picks the action and must match the order of items: 0, the video-only
		// entry, shares the video; 1, the video-and-location entry, calls backupHistory; any other
		// index does nothing.
		builder.setTitle(R.string.share).setItems(items, (dialog, which) -> {
			final VideoManager vm = VideoManager.INSTANCE;
			switch (which) {
				case 0:
					vm.shareVideo(activity, video);
					break;
				case 1:
					vm.backupHistory(activity, video);
					break;
			}
		});
		return builder;
	}

	public static Intent createSplashIntent(Context context) {
		return new Intent(context, SplashActivity.class);
	}

	/**
	 * startActivityForResult with request code 0 lets the caller receive the camcorder's result;
	 * directStartPref is put only when isRecordOpen is true, so it is absent otherwise, and the
	 * caller's simple class name always goes along. Transition 0, 0 turns off the animation.
	 */
	public static void openCamcorder(Activity activity, boolean isRecordOpen) {
		Intent intent = new Intent(activity, CamcorderActivity_.class);
		intent.setPackage(activity.getPackageName());
		if (isRecordOpen) {
			intent.putExtra(PrefKeys.directStartPref, true);
		}
		intent.putExtra("Caller Activity", activity.getClass().getSimpleName());
		activity.startActivityForResult(intent, 0);
		activity.overridePendingTransition(0, 0);
	}

	public static void openWebPage(Activity activity) {
		// Opens the "main" Uri from AutoIntent, limited to this package so only an activity in
		// this app can handle it.
		Intent intent = new Intent(Intent.ACTION_VIEW, AutoIntent.buildUri("main"));
		intent.setPackage(activity.getPackageName());
		activity.startActivity(intent);
	}

	public static void openUri(Activity activity, Uri uri) {
		// When no browser is found the call does nothing.
		if (isBrowserAvailable()) {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(intent);
		}
	}

	public static void animateViewIn(View view, boolean slide) {
		// Null views are ignored; any running animation is cleared first, slide picks
		// slide_from_bottom over slide_from_top, and the view is made visible at once.
		if (view != null) {
			view.clearAnimation();
			view.startAnimation(AnimationUtils.loadAnimation(App.getInstance().getContext(), slide ? R.anim.slide_from_bottom : R.anim.slide_from_top));
			view.setVisibility(View.VISIBLE);
		}
	}

	public static void animateViewOut(View view, boolean slide) {
		// Mirrors animateViewIn: slide picks slide_to_top over slide_to_bottom, and the view is
		// set to GONE at once.
		if (view != null) {
			view.clearAnimation();
			view.startAnimation(AnimationUtils.loadAnimation(App.getInstance().getContext(), slide ? R.anim.slide_to_top : R.anim.slide_to_bottom));
			view.setVisibility(View.GONE);
		}
	}

	public static void openAnotherVideo(final Activity activity, Video video, boolean next) {
		// The neighbor is looked up before this activity finishes; the transition after openVideo
		// slides the next video in from the right and the previous one from the left.
		final Video anotherVideo = video.getAnotherVideo(next);
		activity.finish();
		openVideo(activity, anotherVideo);
		if (next) {
			activity.overridePendingTransition(R.anim.slide_from_right, 0);
		} else {
			activity.overridePendingTransition(R.anim.slide_from_left, 0);
		}
	}

	/**
	 * From here on are named versions of the dialog lambdas above, taking a click listener's
	 * dialog and index as their last parameters after any captured values.
	 */
	public static void cancelDeleteDialog(DialogInterface dialog, int i) {
		dialog.cancel();
	}

	public static void cancelReallyDeleteDialog(DialogInterface dialog, int i) {
		dialog.cancel();
	}

	/**
	 * Same steps as the negative button in createPermissionDialog; the dialog and index are
	 * ignored.
	 */
	public static void openPermissionDocsAndRequest(Activity activity, String[] permissions, int permissionCode, DialogInterface dialog, int i) {
		activity.startActivity(AutoIntent.createViewIntent("https://app.example/docs/permission"));
		ActivityCompat.requestPermissions(activity, permissions, permissionCode);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int permissionCode, DialogInterface dialog, int which) {
		ActivityCompat.requestPermissions(activity, permissions, permissionCode);
	}

	/**
	 * Same as the Get Pro button in createProDialog: logs the view_item event, then opens the
	 * link.
	 */
	public static void onGetProClick(Activity activity, String link, DialogInterface dialog, int which) {
		Analytics.logEvent("view_item",
				new EventParamsBuilder()
						.put("item_category", "Dialog")
						.put("item_name", "Buy Pro")
						.build()
		);
		openUrl(activity, link);
	}

	public static void onPromotionClick(Activity activity, DialogInterface dialog, int which) {
		Analytics.logEvent("view_item", new EventParamsBuilder().put("item_category", "Dialog").put("item_name", "Promotion").build());
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/docs/invite-friends")));
	}

	public static void cancelProDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	public static void onProOkClick(Activity activity, String link, DialogInterface dialog, int which) {
		openUrl(activity, link);
	}

	public static void cancelProMessageDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	/**
	 * Same mapping as the share dialog: 0 shares the video, 1 calls backupHistory.
	 */
	public static void onShareItemClick(Activity activity, Video video, DialogInterface dialog, int which) {
		final VideoManager vm = VideoManager.INSTANCE;
		switch (which) {
			case 0:
				vm.shareVideo(activity, video);
				break;
			case 1:
				vm.backupHistory(activity, video);
				break;
		}
	}

	public static void onGoogleAccountOk(Activity activity, AccountCallback callback, DialogInterface dialog, int i) {
		AccountHelper.INSTANCE.startAccountActivity(activity, callback);
	}

	public static void cancelGoogleAccountDialog(DialogInterface dialog, int i) {
		dialog.cancel();
	}
}
