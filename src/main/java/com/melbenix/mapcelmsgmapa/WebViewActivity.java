/*
 * Reads the address and title from VALUES once, clears them, and falls back to the app's B2B
 * confirm address when no address was set. With neither address it shows a toast and closes.
 * Otherwise it loads the page in an in-app WebView with JavaScript and DOM storage turned on. Back
 * steps through the page history before leaving, while the up arrow closes the screen at once.
 */
package com.melbenix.mapcelmsgmapa;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import others.VALUES;

import utils.Ex;
import utils.Logger;
import utils.MsgBox;
import utils.TOOL;

/**
 * Shows VALUES.URI_WEB_VIEW (titled URI_WEB_VIEW_TITLE), set by the message link buttons, or the
 * B2B portal when none is set (the menus). The fields are cleared once read, since the menus start
 * this screen without resetting them.
 */
public class WebViewActivity extends AppCompatActivity {

    private WebView webView;
    private String url;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        setContentView(webView);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            url = VALUES.getInstance().URI_WEB_VIEW;
            title = VALUES.getInstance().URI_WEB_VIEW_TITLE;
            // The values are cleared before any check, so a later start from a menu does not reuse
            // this address or title.
            VALUES.getInstance().URI_WEB_VIEW = null;
            VALUES.getInstance().URI_WEB_VIEW_TITLE = null;

            if (TOOL.StrIsNullOrEmpty(url))
                url = App.app.getURI_B2B_Confirmar();

            // Without a title the activity keeps its default label.
            if (!TOOL.StrIsNullOrEmpty(title))
                setTitle(title);

            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "WebView", "", "url: " + url));

            // Returns right after finish so nothing is loaded into a closing screen.
            if (TOOL.StrIsNullOrEmpty(url)) {
                MsgBox.showToast(this, "No hay dirección para mostrar.");
                finish();
                return;
            }

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            // Links open here, not in another app.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(url);
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // For example, after following two links, two back presses return to the first page and a
        // third closes the screen.
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }
}
