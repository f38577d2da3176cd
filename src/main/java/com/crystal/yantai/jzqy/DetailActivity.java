/*
 * Shows one message's page in a WebView and returns its opening State as the result code, so the
 * starting screen knows which view to reload.
 */
package com.crystal.yantai.jzqy;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.crystal.util.ExitAppUtil;

/**
 * Shows a message's web page (extra "url"). On leaving it returns the "State" it was opened with
 * (2 unread, 3 read) as result code, so TodoInfoActivity reloads in that view.
 */
public class DetailActivity extends Activity {

	private Button back;
	private WebView webView;
	private int State;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		// Registered so that ExitAppUtil.exit can close this screen as well.
		ExitAppUtil.getInstance().add(this);

		// Falls back to 2 when the caller sent no State.
		State = getIntent().getIntExtra("State", 2);
		// Set now, so every way of leaving (back button, back key) returns it.
		setResult(State);
		String url = getIntent().getStringExtra("url");

		back = (Button) findViewById(R.id.back_btn);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		webView = (WebView) findViewById(R.id.Detail);
		// A plain WebViewClient keeps followed links inside this WebView instead of opening a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}
}
