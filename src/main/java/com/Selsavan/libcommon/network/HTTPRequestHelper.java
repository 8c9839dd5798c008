package com.selsavan.libcommon.network;

import com.selsavan.libcommon.log.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPRequestHelper {

	/**
	 * Returns the response body, or "" when the request fails in any way (15 s connect timeout).
	 */
	public static String ExecuteRequestGet(String strRequest) {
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
		return sb.toString();
	}
}
