/*
 * Loads the server's detail page for the record whose Id is passed in the intent extras, displayed
 * in a WebView.
 */
package com.crystal.yantai.jzqy;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crystal.util.ExitAppUtil;
import com.crystal.util.SharedUtil;

/**
 * Shows the server's detail page of the record whose Id comes in the Bundle key "Id".
 */
public class DetailWebView extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detailview);
		ExitAppUtil.getInstance().add(this);

		// getExtras is null when the intent carries no extras, so callers have to put Id.
		String id = getIntent().getExtras().getString("Id");
		String urlPath = SharedUtil.getMessage("ServerUrlInfo", "ServerUrl");
		// For example, Id 42 gives ServerUrl + /Cqms.Wss/SgzlJyDetail.aspx?Id=42.
		urlPath = urlPath + "/Cqms.Wss/SgzlJyDetail.aspx?Id=" + id;

		webView = (WebView) findViewById(R.id.webView1);
		// Links open in this view, not in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(urlPath);
	}
}
