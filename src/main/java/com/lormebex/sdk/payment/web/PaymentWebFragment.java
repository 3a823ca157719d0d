/*
 * Shows a payment page in a WebView, with a progress bar and a JavaScript bridge. onCreateView
 * inflates the layout and finds both views by resource name. onActivityCreated, which the
 * lifecycle calls afterwards, reads the URL and bridge data from the fragment arguments and
 * configures the WebView. It then exposes a JSPay object to page scripts as sdk and loads the URL.
 * The two clients drive the progress bar and decide where each navigation goes.
 */
package com.lormebex.sdk.payment.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lormebex.sdk.ApiConstants;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.util.ResourceUtils;
import com.lormebex.sdk.web.JSPay;

public class PaymentWebFragment extends Fragment {

	private static final String LOG_TAG = "Gump Payment in WebFragment";
	private ProgressBar progressBar;
	private WebView webView;
	String url = "";

	private WebViewClient webViewClient = new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Both branches return true, so the WebView never handles navigation itself;
				// ordinary URLs are loaded again into the same view.
				Logger.debug(LOG_TAG, "The webview is going to load url:" + url);
				// sms: links go to the messaging app, everything else stays in this WebView
				if (url.startsWith("sms:")) {
					 Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
					 sendIntent.setData(Uri.parse(url));
					 startActivity(sendIntent);
					 return true;
				} else {
					view.loadUrl(url);
					return true;
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The bar is shown at each page start and hidden at each finish, while
				// onProgressChanged fills it in between.
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}
		};

	private WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			progressBar.setProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "fragment_web"), container, false);
		webView = v.findViewById(ResourceUtils.getId(getActivity(), "mycard_web"));
		progressBar = v.findViewById(ResourceUtils.getId(getActivity(), "loading_prog"));
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments carrying both URL and JS_PAY_DATA must be set before the fragment is attached;
		// otherwise getArguments returns null and the next line fails.
		Bundle data = getArguments();
		url = data.getString(ApiConstants.ApiKeys.URL);
		String sdkArg = data.getString(ApiConstants.ApiKeys.JS_PAY_DATA);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// Every load goes to the network, so payment pages are never served from the cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.addJavascriptInterface(new JSPay(getActivity(), webView, sdkArg), "sdk");
		webView.loadUrl(url);
	}

}
