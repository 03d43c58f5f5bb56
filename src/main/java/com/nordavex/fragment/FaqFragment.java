/*
 * Shows one content page, passed as a serialized CMSModel under the "cmsModel" argument, with its
 * HTML-decoded title above a WebView. When the network is up, loadWebView sets up the WebView and
 * loads the page link. Later taps on ordinary links stay in the same WebView, and mailto: and tel:
 * links go to other apps. Offline, it shows HTML that the host's preference helper stored for that
 * link, or else a bundled asset named after the link's last path segment.
 */
package com.nordavex.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordavex.App;
import com.nordavex.R;
import com.nordavex.activities.MainActivity;
import com.nordavex.apputils.AppConstant;
import com.nordavex.apputils.L;
import com.nordavex.model.CMSModel;

public class FaqFragment extends Fragment {

    public WebView webview;
    public MainActivity activity;
    private ProgressBar pbRound;
    private TextView tvPageTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faq, container, false);
        // Records the current screen in the shared App state and adjusts the host's header by
        // hiding the battery icon and showing the left layout; the host must be a MainActivity or
        // the cast fails.
        App.screen = App.SCREEN.FAQ;
        activity = (MainActivity) getActivity();
        activity.imgbattery.setVisibility(View.GONE);
        activity.llleft.setVisibility(View.VISIBLE);
        tvPageTitle = (TextView) view.findViewById(R.id.tvPageTitle);

        // getArguments() must be non-null, so the fragment has to be created with an arguments
        // bundle. With no CMSModel in it, the view comes back with no title or page, and the
        // WebView and progress bar fields stay unassigned.
        CMSModel cmsModel = (CMSModel) getArguments().getSerializable("cmsModel");
        if (null != cmsModel) {
            webview = (WebView) view.findViewById(R.id.webview);
            pbRound = (ProgressBar) view.findViewById(R.id.pbRound);
            L.e("page_link::" + cmsModel.page_link);
            // fromHtml decodes markup and entities in the title, and string concatenation turns
            // the styled result into a plain String, dropping its spans.
            tvPageTitle.setText("" + Html.fromHtml(cmsModel.page_title));

            if (AppConstant.isNetworkAvailable(getActivity())) {
                loadWebView(cmsModel.page_link, webview, pbRound);

            } else {
                // No WebViewClient is installed on the offline path, so nothing would hide the
                // spinner later; it is hidden at once.
                pbRound.setVisibility(View.GONE);
                L.e("");

                // Offline: use cached page HTML if stored, otherwise the bundled asset of the same name
                if (TextUtils.isEmpty(activity.preferenceHelper.getWebViewData(cmsModel.page_link))) {
                    L.e("" + cmsModel.page_link);

                    // Worked: for a link ending in "/help/faq.html", lastIndexOf finds the final
                    // slash, so pageName is "faq.html". A link with no slash gives -1, plus one is
                    // 0, so the whole link is used as the asset name.
                    String pageName = cmsModel.page_link.substring(cmsModel.page_link.lastIndexOf("/") + 1);
                    L.e("" + pageName);
                    webview.loadUrl("file:///android_asset/" + pageName);
                } else {
                    String html = activity.preferenceHelper.getWebViewData(cmsModel.page_link);
                    L.e("html::" + html);
                    webview.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
                }
            }
        }
        return view;
    }


    /**
     * Configures the WebView and starts loading url; the client hides pbRound whenever a page
     * finishes and shows it again for each followed link.
     */
    public void loadWebView(String url, WebView webView, final ProgressBar pbRound) {

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSaveFormData(false);
        // Cached resources are used whenever present, even if expired, and the network is used
        // only on a cache miss.
        webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);

        Log.d("Load here :: ", url);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Uri uri = Uri.parse(url);
                // mailto: and tel: links are handed to other apps through intents; with no app for
                // one, the link does nothing. Returning true below keeps the WebView from trying to
                // load them itself.
                if (uri.toString().startsWith("mailto:")) {
                    Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException exception) {
                        exception.printStackTrace();
                    }

                } else if (uri.toString().startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException exception) {
                        exception.printStackTrace();
                    }
                } else {
                    // Any other link loads in this same WebView rather than in a browser, with the
                    // spinner shown until onPageFinished runs.
                    view.loadUrl(url);
                    pbRound.setVisibility(View.VISIBLE);
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pbRound.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Handle the error
                Log.e("Error: ", description);
            }
        });
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient());

    }

    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

}
