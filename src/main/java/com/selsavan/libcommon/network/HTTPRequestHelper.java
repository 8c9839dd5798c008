package com.selsavan.libcommon.network;

import com.selsavan.libcommon.log.Logger;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.utils.PreferencesUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPRequestHelper {

	/**
	 * Returns the response body, or "" when the request fails in any way (15 s connect timeout).
	 */
	public static String ExecuteRequestGet(String strRequest) {
		// The proxy log (hidden Settings option) is read through the usage service, the app's running context
		MainUsageService service = MainUsageService.getInstance();
		boolean proxyLog = (service != null) && PreferencesUtils.GetProxyLog(service);
		if (proxyLog)
			Logger.i("HTTPRequestHelper", "Request : " + strRequest);
		StringBuilder sb = new StringBuilder();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(strRequest).openConnection();
			connection.setConnectTimeout(15000);
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line).append('\n');
			}
			in.close();
		} catch (Exception ex) {
			Logger.e("HTTPRequestHelper", "Error : " + ex.toString());
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (proxyLog)
			Logger.i("HTTPRequestHelper", "Answer : " + sb);
		return sb.toString();
	}
}
