package com.fendador.runscribe.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.fendador.runscribe.R;
import com.fendador.scribesdk.Constants;

import io.github.inflationx.calligraphy3.CalligraphyUtils;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIUtils
{
	static Logger getLog() {
		return LOG;
	}

	private static final Logger LOG = LoggerFactory.getLogger(UIUtils.class);
	/**
	 *
	 * @param dp Dimenstion in DP
	 * @return an integer in Pixel
	 */
	public static int dpToPx(float dp)
	{
		final float scale = Resources.getSystem().getDisplayMetrics().density;
		int pixel = (int)(dp * scale + 0.5f);
		return pixel;
	}

	public static void hideKeyboard(Activity a)
	{
		View view = a.getCurrentFocus();
		if (view != null)
		{
			InputMethodManager imm = (InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * See if Bluetooth is enabled on the user's device.
	 *
	 * @return true if a Bluetooth adapter exists and is enabled.
	 */
	public static boolean isBluetoothEnabled()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public static boolean isGPSEnabled(@NonNull final Context p_context)
	{
		final LocationManager locationManager = (LocationManager)p_context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static int pxToDp(int px)
	{
		final float scale = Resources.getSystem().getDisplayMetrics().density;
		int dp = (int)((px / scale) + 0.5f);
		return dp;
	}

	/**
	 * Style the "Run" and "Scribe" using Open Sans extra bold italic and semibold italic fonts respectively.
	 * @param p_context the current context to use for fetching fonts.
	 * @return the styled text for the banner strings "RunScribe"
	 */
	public static CharSequence runScribeBrandedText(@NonNull final Context p_context)
	{
		Typeface runTypeFace = TypefaceUtils.load(p_context.getAssets(), "fonts/OpenSans-ExtraBoldItalic.ttf");
		Typeface scribeTypeFace = TypefaceUtils.load(p_context.getAssets(), "fonts/OpenSans-SemiboldItalic.ttf");
		final CharSequence font = TextUtils.concat(CalligraphyUtils.applyTypefaceSpan("Run", runTypeFace),
				CalligraphyUtils.applyTypefaceSpan("Scribe", scribeTypeFace));
		return font;
	}

	/**
	 * Show a standard alert dialog indicating to the user that an action they
	 * attempted requires a connection to the device.
	 *
	 * @param p_ctx     context
	 */

	public static void showDeviceDisconnectedAlert(@NonNull final Context p_ctx)
	{
		new AlertDialog.Builder(p_ctx)
				.setTitle(R.string.device_disconnected)
				.setMessage(R.string.runscribe_must_be_connected_to_perform_action)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

					}
				})
				.show();
	}

	public static void showKeyboard(Activity a)
	{
		if (a.getCurrentFocus() != null)
		{
			InputMethodManager imm = (InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(a.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Ask the user to confirm skipping device setup; confirming finishes the activity.
	 */

	public static void showSkipDeviceSetupDialog(final Activity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Skip Setup");
		builder.setMessage("You can setup your RunScribe device later from the side menu.");

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				LOG.info(Constants.LoggingMarker.userMarker, "User selected to skip device setup.");
				activity.finish();
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	public static int statusBarHeight() {
		int result = 0;
		int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = Resources.getSystem().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Get CharSequence with Calligraphy applied font.
	 * @param p_context the calling context.
	 * @param p_string the string
	 * @param p_font the font, which should be in assets
	 * @return CharSequence with font applied.
	 */
	@NonNull
	public static CharSequence textWithFont(@NonNull final Context p_context, @NonNull final String p_string, @NonNull final String p_font)
	{
		Typeface typeface = TypefaceUtils.load(p_context.getAssets(), p_font);
		return CalligraphyUtils.applyTypefaceSpan(p_string, typeface);
	}

}
