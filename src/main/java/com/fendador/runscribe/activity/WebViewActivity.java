/*
 * Shows a web page in an embedded WebView. createIntent packs the URL and title as extras, and
 * onCreate reads them back. It then installs a client that sends mailto: links to an e-mail app
 * and loads other links inside the view. Finally it loads the first URL with the selected user's
 * token header and pads the layout below the status bar.
 */
package com.fendador.runscribe.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.fendador.runscribe.Session;
import com.fendador.runscribe.databinding.ActivityWebLayoutBinding;
import com.fendador.runscribe.model.User;
import com.fendador.scribesdk.Constants;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays a URL in a web view, sending the selected user's auth token as a header.
 * Links starting with "mailto:" are handed to an e-mail app.
 */

public class WebViewActivity extends ScribeActivity<ActivityWebLayoutBinding>
{
	private static final Logger LOG = LoggerFactory.getLogger(WebViewActivity.class);
	public static final String KEY_TITLE = "KEY_TITLE";
	public static final String KEY_URI = "KEY_URI";

	/**
	 * Create a map of key values representing arguments to be passed in the web view header for authentication.
	 *
	 * @return argument dictionary
	 */

	private HashMap<String, String> createHttpHeaders()
	{
		// Returns an empty map when no user is selected, so the page loads without the token
		// header.
		HashMap<String, String> httpHeaders = new HashMap<>();

		User user = Session.get().getSelectedUser();

		if (null != user)
		{
			httpHeaders.put("X-Auth-Token", user.getAuthToken());
		}

		return httpHeaders;
	}

	/**
	 * Pairs with onCreate, which reads these same two extras back.
	 */
	public static Intent createIntent(@NonNull Context context, @NonNull String uri, @NonNull String title) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra(KEY_URI, uri);
		intent.putExtra(KEY_TITLE, title);
		return intent;
	}

	@Override
	protected void initOnClickListeners()
	{

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String title = null;
		String url = null;
		// Both values stay null when there is no intent or an extra is absent.
		if (getIntent() != null) {
			title = getIntent().getStringExtra(KEY_TITLE);
			url = getIntent().getStringExtra(KEY_URI);
		}

		LOG.info(Constants.LoggingMarker.REST, "Start web view with URL: {}", url);

		binding.webView.setWebViewClient(new WebViewClient() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Used on versions before N. Returning true keeps the WebView from loading the
				// link itself, so non-mail links are loaded here with loadUrl, which passes no
				// auth header.
				if (url.startsWith("mailto:")) {
					startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			// Same routing for N and later, where the request-based callback replaces the string
			// one.
			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Uri uri = request.getUrl();
				if (uri.toString().startsWith("mailto:")) {
					startActivity(new Intent(Intent.ACTION_SENDTO, uri));
				} else {
					view.loadUrl(uri.toString());
				}
				return true;
			}

		});

		binding.webView.setWebChromeClient(new WebChromeClient());
		setTitle(title);

		binding.webView.getSettings().setJavaScriptEnabled(true);
		binding.webView.loadUrl(url, createHttpHeaders());

		// statusBarHeight yields 0 if the system dimension is not found, which leaves no top
		// padding.
		int statusBarHeight = UIUtils.statusBarHeight();
		binding.groot.setPadding(0, statusBarHeight, 0, 0);
	}


	@Override
	protected ActivityWebLayoutBinding getViewBinding() {
		return ActivityWebLayoutBinding.inflate(getLayoutInflater());
	}
}
