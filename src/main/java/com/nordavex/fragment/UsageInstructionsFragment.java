/*
 * Shows a remote web page in a WebView with a progress spinner, after setting the app-wide screen
 * value and changing two views of the hosting MainActivity. onCreateView inflates the layout, sets
 * that state, and passes the fixed page address, the WebView and the ProgressBar to loadWebView.
 * loadWebView configures the WebView and installs a client that keeps link navigation inside the
 * view and hides the spinner when a page finishes. It then starts the load. The host must be a
 * MainActivity, because getActivity() is cast to it.
 */
package com.nordavex.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.nordavex.App;
import com.nordavex.R;
import com.nordavex.activities.MainActivity;

public class UsageInstructionsFragment extends Fragment {

    public MainActivity activity;
    public WebView webview;
    private ProgressBar pbRound;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_usageinstruction, container, false);
        App.screen = App.SCREEN.USAGEINSTRUCTION;

        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        activity = (MainActivity) getActivity();
        activity.imgbattery.setVisibility(View.GONE);
        activity.llleft.setVisibility(View.VISIBLE);
        webview = (WebView) rootView.findViewById(R.id.webview);
        pbRound = (ProgressBar) rootView.findViewById(R.id.pbRound);
        final String urlText = "https://app.sample-vendor.example/usage.php";

        loadWebView(urlText,webview,pbRound);
        return rootView;
    }

    public void loadWebView(final String url, final WebView webView, final ProgressBar progressBar) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSaveFormData(false);
        Log.d("Load here :: ", url);
        webView.setWebViewClient(new WebViewClient() {
            // Returning true tells the WebView that the client handled the link. The client then
            // loads the link in the same view and shows the spinner, and onPageFinished hides it
            // again.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                progressBar.setVisibility(View.VISIBLE);
                return true;
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            // Load errors are only logged here; nothing is shown to the user.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("Error: ",description);
            }
        });
        // This first load does not make the spinner visible, because only links followed through
        // shouldOverrideUrlLoading do that. Its state at the start therefore comes from the
        // layout.
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient());
    }

}
