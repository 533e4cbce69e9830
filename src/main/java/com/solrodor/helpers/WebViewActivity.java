/*
 * Shows a web page or a bundled asset file in a WebView, configured by the intent extras Title,
 * ContentFile, ContentUrl and SuccessUrl. The activity copies the extras into a MainFragment. That
 * fragment loads ContentUrl if it is set, and the asset file otherwise. When navigation reaches a
 * URL that starts with SuccessUrl, a confirmation dialog appears, and its Ok button finishes the
 * activity with RESULT_OK.
 */
package com.solrodor.helpers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrodor.devices.ConnectedDevice;
import com.solrodor.walkingchallenge.app.R;

public class WebViewActivity extends AppCompatActivity {

    protected static String TAG = WebViewActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);
        setTitle(getIntent().getStringExtra("Title"));

        // On recreation the fragment manager has restored the earlier fragment, without its fields,
        // so they are set on it again from the intent.
        MainFragment fragment = savedInstanceState == null ? new MainFragment()
                : (MainFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        fragment.setContentFile(getIntent().getStringExtra("ContentFile"));
        fragment.setContentUrl(getIntent().getStringExtra("ContentUrl"));
        fragment.setSuccessUrl(getIntent().getStringExtra("SuccessUrl"));

        // Adding only on first creation keeps a second fragment from being stacked over the
        // restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's Up arrow acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static class MainFragment extends Fragment {

        private String contentFile;
        private String contentUrl;

        public ConnectedDevice device;

        public String getContentFile() {
            return contentFile;
        }

        public void setContentFile(String contentFile) {
            this.contentFile = contentFile;
        }

        String successUrl;
        public String getSuccessUrl() {
            return successUrl;
        }

        public void setSuccessUrl(String successUrl) {
            this.successUrl = successUrl;
        }

        public String getContentUrl() {
            return contentUrl;
        }

        public void setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_terms_and_policy, container, false);

            WebView webView = (WebView) rootView.findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Every link opens in this WebView, not in an outside browser, and each
                    // navigation is then checked against successUrl.
                    view.loadUrl(url);
                    Log.v(TAG, "Loading url: " + url);
                    // A prefix match, so the success URL followed by a query such as ?code=...
                    // still counts. Each matching navigation shows its own dialog.
                    if (successUrl != null && url.startsWith(successUrl)) {

                        Log.v(TAG, "Finishing activity");

                        Dialogs.OkDialog okDialog =
                                new Dialogs.OkDialog().setMessage("Garmin", "You are now connected");
                        okDialog.delegate = new Dialogs.DialogDelegate() {
                            @Override
                            public void onOk() {

                                // The result is set before finish so the calling activity receives
                                // RESULT_OK.
                                getActivity().setResult(RESULT_OK);
                                getActivity().finish();

                            }

                            // Empty because OkDialog has no Cancel button.
                            @Override
                            public void onCancel() {
                            }
                        };
                        okDialog.show(getFragmentManager(), "SUCCESS");
                    }

                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                }
            });

            String url = getContentUrl();

            if (url == null) {
                url = "file:///android_asset/" + getContentFile();
            }

            Log.v(TAG, "Loading URl " + url);

            webView.loadUrl(url);
            return rootView;
        }
    }
}
