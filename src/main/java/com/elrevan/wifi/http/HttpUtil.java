/*
 * Static HTTP helpers that each read the whole response body line by line and parse it as a
 * JSONObject. Two helpers use HttpURLConnection and two use Apache DefaultHttpClient. Any
 * exception makes a helper return null. getResponseCodeByPost only probes the status code, with at
 * most one retry.
 */
package com.elrevan.wifi.http;

import com.elrevan.wifi.utils.CommonUtil;
import com.elrevan.wifi.utils.MCrypt;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class HttpUtil {
	private static final String TAG = "HttpRunnable";
	private static final boolean isMcrypt = false;
	private static final MCrypt mcrypt = new MCrypt();

	/**
	 * params is appended to apiURL as is. A 4xx or 5xx status, a timeout (5 s to connect, 9 s to
	 * read) or a non-JSON body makes getInputStream or the parser throw, so the result is null.
	 */
	public static JSONObject makeGetRequest(String apiURL, String params) {
		JSONObject data = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(apiURL + params);// 创建URL对象
			connection = (HttpURLConnection) url.openConnection();// 获取链接
			connection.setRequestProperty("content-type", "text/html");
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(9000);
			InputStream inputStream = connection.getInputStream();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String response = "";
			String readLine = null;

			// readLine strips line breaks, so the lines are joined with nothing between them
			// before parsing.
			while ((readLine = bufferedReader.readLine()) != null) {
				response += readLine;
			}
			inputStream.close();
			bufferedReader.close();
			data = new JSONObject(response);
		} catch (Exception e) {
			CommonUtil.debug("HttpGet", "==makeGetRequest==apiURL===" + apiURL);
			CommonUtil.debug("HttpGet", "==makeGetRequest==Exception===" + e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return data;
	}

	/**
	 * writeBytes sends only the low eight bits of each char, so output has to be plain ASCII text
	 * that is already encoded. Both timeouts are 10 s.
	 */
	public static JSONObject makePostRequest(String apiURL, String output, boolean isJson) {
		JSONObject data = null;
		int code = 0;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(apiURL);// 创建URL对象
			connection = (HttpURLConnection) url.openConnection();// 获取链接

			connection.setDoOutput(true);// 设置输入和输出流
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			OutputStream outputStream = connection.getOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
			dataOutputStream.writeBytes(output);
			dataOutputStream.close();

			// The status is read before the body. getInputStream throws for error statuses, which
			// sends control to the catch block and returns null.
			code = connection.getResponseCode();
			InputStream inputStream = connection.getInputStream();// 返回JSON
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String response = "";
			String readLine = null;

			while ((readLine = bufferedReader.readLine()) != null) {
				response += readLine;
			}
			inputStream.close();
			bufferedReader.close();
			CommonUtil.debug("HttpPost", "==makePostRequest==url===" + apiURL + "&" + output);
			CommonUtil.debug("HttpPost", "===data===" + response);
			// Without isJson, the body is read and logged but never parsed, so the method returns
			// null even on success.
			if (isJson) {
				data = new JSONObject(response);
			}
		} catch (Exception e) {
			CommonUtil.debug("HttpPost", "=makePostRequest=Exception==" + e.toString());
			CommonUtil.debug("HttpPost", "=makePostRequest=error==apiURL==" + apiURL);
			e.printStackTrace();
			if (code == HttpStatus.SC_OK) {
				data = null;
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return data;
	}

	/**
	 * No timeouts are set, and a new client is created for each call. Failures print a stack trace
	 * and return null.
	 */
	public static JSONObject makeGetClientRequest(String apiURL, String params) {
		JSONObject data = null;
		try {
			HttpGet httpGet = new HttpGet(apiURL + params);
			CommonUtil.debug("HttpRunnableGet", "==makeGetClientRequest==url===" + apiURL + params);
			DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
			HttpResponse httpResponse = defaultHttpClient.execute(httpGet); // 请求
			HttpEntity httpEntity = httpResponse.getEntity(); // 获取返回数据
			InputStream inputStream = httpEntity.getContent();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

			String response = "";
			String readLine = null;
			while ((readLine = bufferedReader.readLine()) != null) {
				response += readLine;
			}
			inputStream.close();
			bufferedReader.close();
			data = new JSONObject(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Sends params as a URL-encoded form body. Any exception is swallowed without logging, and the
	 * method returns null.
	 */
	public static JSONObject makePostClientRequest(String apiURL, List<BasicNameValuePair> params) {
		JSONObject data = null;
		try {
			HttpPost httpPost = new HttpPost(apiURL);
			CommonUtil.debug(TAG, "==makePostClientRequest==url===" + apiURL);
			DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
			httpPost.setEntity(entity);
			HttpResponse httpResponse = defaultHttpClient.execute(httpPost);// 请求
			HttpEntity httpEntity = httpResponse.getEntity();// 获取返回数据
			InputStream inputStream = httpEntity.getContent();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

			String response = "";
			String readLine = null;

			while ((readLine = bufferedReader.readLine()) != null) {
				response += readLine;
			}
			inputStream.close();
			bufferedReader.close();
			data = new JSONObject(response);
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * No request method is set, so the connection uses its GET default. Redirects are not
	 * followed, so a 302 is returned as the code itself. If isAgain is set, a code other than 200,
	 * or an exception, leads to exactly one more call with isAgain false. Example: a 302 first
	 * reads the body, then returns the second call's code. If both attempts fail, the result is 0.
	 */
	public static int getResponseCodeByPost(String apiURL, boolean isAgain) {
		int code = 0;
		try {
			CommonUtil.debug("TestCode", "=getResponseCodeByPost===" + apiURL);
			long startTime = System.currentTimeMillis();
			URL url = new URL(apiURL);// 创建URL对象
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();// 获取链接
			connection.setUseCaches(false);
			connection.setRequestProperty("content-type", "text/html");
			connection.setConnectTimeout(1000);
			connection.setReadTimeout(5000);
			connection.setInstanceFollowRedirects(false); // 如果访问这个html判断302，设置false

			code = connection.getResponseCode();
			CommonUtil.debug("TestCode", "=code====time==" + (System.currentTimeMillis() - startTime));
			CommonUtil.debug("TestCode", "=code==" + code);

			// Only a code other than 200 reads the body. A 4xx or 5xx makes getInputStream throw,
			// so the retry then runs from the catch block.
			if (code != HttpStatus.SC_OK) {
				InputStream inputStream = connection.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				String response = "";
				String readLine = null;

				while ((readLine = bufferedReader.readLine()) != null) {
					response += readLine;
				}
				inputStream.close();
				bufferedReader.close();
				CommonUtil.debug("TestCode", "======response========" + response);
				if (isAgain) {
					code = getResponseCodeByPost(apiURL, false);
				}
			}
			connection.disconnect();
		} catch (Exception e) {
			CommonUtil.debug("TestCode", "=getResponseCodeByPost=toString==" + e.toString());
			if (isAgain) {
				try {
					// Waits 100 ms before the single retry after an exception.
					Thread.sleep(100);
				} catch (InterruptedException error) {
					error.printStackTrace();
				}
				code = getResponseCodeByPost(apiURL, false);
			}
		}
		return code;
	}
}
