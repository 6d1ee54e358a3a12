/*
 * Shows a web page in a WebView, loaded either from the ExtraUrl address or from an app asset
 * named by ExtraHtmlFile, with ExtraTitle as the screen title. The page loads only when Google
 * Play services report success; otherwise an error dialog is shown and nothing is loaded. The
 * WebViewClient shows a progress dialog while the page loads. It also sends every link through
 * handleUrl, which hands mailto, tel and whatsapp links to other apps and loads all other links in
 * place.
 */
package com.brimero.school.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.solravex.vtschool.R;

public class HelpActivity extends AppCompatActivity {
    private WebView webView = null;
    private ProgressDialog progressDialog = null;
    private String url = "";
    private String htmlFile = "";

        /**
         * The message/rfc822 type limits the chooser to apps that handle email; cc is added only
         * when the mailto link had one.
         */
        private Intent buildEmailIntent(String email, String subject, String body, String cc) {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                    email });
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (cc != null) intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
            //need this to prompts email client only
            intent.setType("message/rfc822");
            return intent;
        }

        /**
         * The checks go by prefix, in order; anything not matched, including ordinary http links,
         * stays in this WebView.
         */
        private void handleUrl(WebView view, String url) {
            if (url.startsWith("mailto:")) {
                MailTo mailTo = MailTo.parse(url);
                // The subject is fixed, and any subject in the link is not used; the recipient,
                // body and cc come from the parsed mailto.
                Intent i = buildEmailIntent(mailTo.getTo(), "Query regarding uSchool app", mailTo.getBody(), mailTo.getCc());
                startActivity(i);
                view.reload();
            } else if (url.startsWith("tel:")) {
                Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(callIntent);
            } else if (url.startsWith("whatsapp:")){
                Intent msg = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(msg);
            } else {
                view.loadUrl(url);
            }
        }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");

        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int rc = availability.isGooglePlayServicesAvailable(this);

        Intent intent = getIntent();
        if (intent.hasExtra("ExtraUrl")) {
            url = intent.getStringExtra("ExtraUrl");
        }
        if (intent.hasExtra("ExtraHtmlFile")) {
            htmlFile = intent.getStringExtra("ExtraHtmlFile");
        }
        if (intent.hasExtra("ExtraTitle")) {
            setTitle(intent.getStringExtra("ExtraTitle"));
        }

        // When the check fails, the WebViewClient is never set and no page is loaded, so the
        // screen shows only the error dialog.
        if (rc != ConnectionResult.SUCCESS) {
            availability.getErrorDialog(this, rc, 10).show();
        } else {
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // The dialog is created only while the field is null, and the field is never
                    // cleared after dismiss, so only the first page start in this activity shows
                    // it. Being cancelable lets the user close it with back.
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog.show(HelpActivity.this, getString(R.string.PleaseWait), getString(R.string.Loading), true);
                        progressDialog.setCancelable(true);
                    }
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    if (url == null) {
                        return false;
                    } else {
                        handleUrl(view, url);
                        return true;
                    }
                }

                /** 
                 * Handles loading url, starts activity when url indicates mail url.
                 */
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url == null) {
                        return false;
                    } else {
                        handleUrl(view, url);
                        return true;
                    }
                }

            });



            if (url != null && url.length() > 0) {
                webView.loadUrl(this.url);
            } else if (htmlFile != null && htmlFile.length() > 0) {
                webView.loadUrl("file:///android_asset/" + this.htmlFile);
            }
        }
    }
}
