/*
 * Keeps one shared WebView that loads pages, shows the view when the expected URL finishes, and
 * lets page script request a return home. getWebView builds and configures the view.
 * setCustomWebViewListener must come after it, since the listener and script bridge are attached
 * only while a view exists. onPageStarted arms a 90-second timeout on the Handler, and page
 * finish, errors or StopLoading disarm it. If the timeout fires, loading stops and the listener is
 * asked for an error dialog.
 */
package com.selsavan.control;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selsavan.libcommon.log.Logger;

public class CustomWebView {
	private final static String TAG = "CustomWebView";

	/**
	 * Created lazily by createInstance or getInstance; once it exists, the context passed to later
	 * calls is ignored.
	 */
	private static CustomWebView s_Instance = null;

	/**
	 * Created with no Looper argument, so it binds to the constructing thread's Looper, and the
	 * timeout runnable runs there.
	 */
	private Handler mHandler = null;

	private WebView m_WebView = null;
	private String m_Url = "";
	private Context m_Context = null;
	private OnCustomWebViewListener m_OnCustomWebViewListener = null;


	/**
	 * True while the timeout runnable is posted; it stops a second onPageStarted, such as one from
	 * a redirect, from posting it twice or moving the deadline.
	 */
	private boolean m_bTimeoutPageLoad = false;
	private final static int TIMEOUT_PAGE_LOAD = 90 * 1000; /// msec

	public interface OnCustomWebViewListener
	{
		public void OnShowWebView(boolean bShow);
		public void OnOpenHome();
		public void OnShowErrorDialog();
	}

	private class JsInterface
	{
		private OnCustomWebViewListener m_Listener = null;

		JsInterface(OnCustomWebViewListener listener)
		{
			m_Listener = listener;
		}

		/**
		 * Page script reaches this as javascript.webviewCancel(), the name registered in
		 * setCustomWebViewListener.
		 */
		@JavascriptInterface
		public void webviewCancel()
		{
			if(m_Listener != null)
			{
				Logger.i(TAG, "Cancel button clicked by user.");
				m_Listener.OnOpenHome();
			}
			else
			{
				Logger.e(TAG, "Error Cancel button: Listener is null.");
			}
		}
	}

	private Runnable pageLoadTimeOutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Logger.e(TAG, "Time out occured when loading page.");

			// This also clears the timeout flag through RemoveTimeoutPage, so the next
			// onPageStarted can arm a fresh timeout.
			StopLoading();

			if(m_OnCustomWebViewListener != null)
			{
				m_OnCustomWebViewListener.OnShowErrorDialog();
			}
		}
	};

	public CustomWebView(Context context) {
		m_Context = context;
		mHandler = new Handler();
		Logger.i(TAG, "CustomWebView created.");
	}

	public static void createInstance(Context context)
	{
		if(s_Instance == null)
		{
			s_Instance = new CustomWebView(context);
		}
	}

	public static CustomWebView getInstance(Context context)
	{
		if(s_Instance == null)
		{
			s_Instance = new CustomWebView(context);
		}
		return s_Instance;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void InitWebView(){
		Logger.i(TAG, "InitWebView(");
		// JavaScript stays on because the cancel bridge relies on it; form data, DOM storage, file
		// access and the cache are all turned off.
		m_WebView.getSettings().setJavaScriptEnabled(true);
		m_WebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		m_WebView.getSettings().setSupportZoom(true);
		m_WebView.getSettings().setSaveFormData(false);
		m_WebView.getSettings().setDomStorageEnabled(false);
		m_WebView.getSettings().setBuiltInZoomControls(true);
		m_WebView.getSettings().setDisplayZoomControls(false);
		m_WebView.getSettings().setAllowFileAccess(false);
		m_WebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Views on KitKat and newer use a hardware layer, older ones a software layer.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			m_WebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			m_WebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		m_WebView.setWebViewClient(mWebViewClient);

	}

	private WebViewClient mWebViewClient = new WebViewClient()
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Every navigation is kept inside this view and scrolled to the top; returning true
			// marks the URL as handled here.
			view.scrollTo(0, 0);
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.i(TAG, "onPageStarted : " + url);
			super.onPageStarted(view, url, favicon);

			SetTimeoutPage();
		}

		@Override
		public void onPageFinished(WebView view, String url) 
		{
			Logger.i(TAG, "onPageFinished : " + url);
			RemoveTimeoutPage();

			if(TextUtils.isEmpty(url) == false && TextUtils.isEmpty(m_Url) == false
					&& url.equalsIgnoreCase(m_Url))
			{
				if(m_OnCustomWebViewListener != null)
				{
					m_OnCustomWebViewListener.OnShowWebView(true);
				}
			}

			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			//Remove timeout first.
			RemoveTimeoutPage();

			// The view is shown as well, so the error dialog appears over visible content rather
			// than a hidden view.
			if(m_OnCustomWebViewListener != null)
			{
				m_OnCustomWebViewListener.OnShowWebView(true);
				m_OnCustomWebViewListener.OnShowErrorDialog();
			}

			Logger.i(TAG, "On Received Error Reason " + description);
		}

		@TargetApi(23)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Forwards main-frame errors to the older overload so both API levels share one error path.
			if(request.isForMainFrame())
			{
				// Only main-frame failures reach the shared error path; failed subresources such
				// as images are ignored.
				onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
			}
		}
	};

	/**
	 * 웹뷰 페이지 로딩에 90초 타임아웃을 겁니다.
	 * 시간 내에 로딩을 완료하지 못하면 로딩을 중지하고 에러 다이얼로그를 띄웁니다.
	 */
	private void SetTimeoutPage()
	{
		if(m_bTimeoutPageLoad)
			return;

		m_bTimeoutPageLoad = true;
		mHandler.postDelayed(pageLoadTimeOutRunnable, TIMEOUT_PAGE_LOAD);
		Logger.d(TAG, "TimeoutPage enabled.");
	}

	private void RemoveTimeoutPage()
	{
		if(m_bTimeoutPageLoad == false)
			return;

		mHandler.removeCallbacks(pageLoadTimeOutRunnable);
		m_bTimeoutPageLoad = false;
		Logger.d(TAG, "TimeoutPage removed.");
	}

	public WebView getWebView(boolean bInit)
	{
		// Passing true discards the current view for a newly configured one, so call
		// setCustomWebViewListener again to attach the bridge to it.
		if(bInit || m_WebView == null)
		{
			m_WebView = new WebView(m_Context);
			InitWebView();
		}

		return m_WebView;
	}

	public void setUrl(String url)
	{
		m_Url = url;
	}

	public void StopLoading(){
		if (m_WebView != null) {
			m_WebView.stopLoading();
		}
		RemoveTimeoutPage();
	}

	@SuppressLint("AddJavascriptInterface")
	public void setCustomWebViewListener(OnCustomWebViewListener listener)
	{
		if(m_WebView != null)
		{
			// The old bridge is removed first so repeated calls don't stack; a null listener
			// leaves no bridge, and with no view the stored listener stays unchanged.
			m_WebView.removeJavascriptInterface("javascript");
			m_OnCustomWebViewListener = listener;
			if(m_OnCustomWebViewListener != null)
			{
				m_WebView.addJavascriptInterface(new JsInterface(m_OnCustomWebViewListener), "javascript");
			}
		}
	}
}
