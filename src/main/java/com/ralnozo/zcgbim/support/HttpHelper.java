/*
 * Static HTTP helpers for the app's backend that block the calling thread, except postPhoneModel,
 * which starts its own thread. Each request uses a new DefaultHttpClient, which is shut down in
 * finally, and returns the body only for status 200. Any other status or an exception returns an
 * empty string, and exceptions are only printed. The GET helpers and postAppApi pass the URL,
 * elapsed time and body to HttpLogger; the two message posts skip logging and send fixed form
 * fields that include the device's current time.
 */
package com.ralnozo.zcgbim.support;

import android.annotation.SuppressLint;

import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.utils.HttpLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 网络请求帮助类
 */
public class HttpHelper {

	/**
	 * 请求入口
	 * @param urlPath
	 */
	public static String getApi(String urlPath) {
		// The base address comes from the zcgbim.server system property, with a default; the
		// suffix is computed by AppUtils.buildUrlSuffix from the path and appended after it.
		long start = System.currentTimeMillis();
		String responseText = "";
		// 调用带参数的请求
		String url = System.getProperty("zcgbim.server", "http://backend.example/") + urlPath + AppUtils.buildUrlSuffix(urlPath);
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(new HttpGet(url));
			StatusLine status = response.getStatusLine();
			int code = status.getStatusCode();
			if (code == 200) {
				// 请求和响应都成功了
				responseText = EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		// 记录日志
		HttpLogger.log(url, System.currentTimeMillis() - start, responseText);

		return responseText;
	}

	/**
	 * 通过GET请求，获取响应内容
	 * 
	 * @param url
	 *            请求地址
	 * @return 响应内容
	 */
	public static String fetchUrl(String url) {
		// Takes a complete URL and adds no base or suffix.
		long start = System.currentTimeMillis();
		String responseText = "";
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(new HttpGet(url));
			StatusLine status = response.getStatusLine();
			int code = status.getStatusCode();
			if (code == 200) {
				// 请求和响应都成功了
				responseText = EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		// 记录日志
		HttpLogger.log(url, System.currentTimeMillis() - start, responseText);

		return responseText;
	}
	
	/**
	 * 检测版本更新入口
	 * @param urlPath
	 */
	public static String getUpdateApi(String urlPath) {
		// Differs from getApi only in its default host; both read the same zcgbim.server property,
		// so setting that property sends update checks and API calls to one host.
		long start = System.currentTimeMillis();
		String responseText = "";
		// 调用带参数的请求
		String url = System.getProperty("zcgbim.server", "http://versions.example/") + urlPath + AppUtils.buildUrlSuffix(urlPath);
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(new HttpGet(url));
			StatusLine status = response.getStatusLine();
			int code = status.getStatusCode();
			if (code == 200) {
				// 请求和响应都成功了
				responseText = EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		// 记录日志
		HttpLogger.log(url, System.currentTimeMillis() - start, responseText);

		return responseText;
	}
	
	/**
	 * 请求未分配的接口入口
	 * @param urlPath
	 */
	public static String getAppApi(String urlPath) {
		// Uses AppUtils.BASE_URL instead of the system property.
		long start = System.currentTimeMillis();
		String responseText = "";
		// 调用带参数的请求
		String url = AppUtils.BASE_URL + urlPath + AppUtils.buildUrlSuffix(urlPath);
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(new HttpGet(url));
			StatusLine status = response.getStatusLine();
			int code = status.getStatusCode();
			if (code == 200) {
				// 请求和响应都成功了
				responseText = EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		// 记录日志
		HttpLogger.log(url, System.currentTimeMillis() - start, responseText);

		return responseText;
	}
	
	/**
	 * 以表单提交请求未分配的接口，参数（如密码）不进地址和日志
	 * @param urlPath
	 * @param fields 参数名和值，成对依次排列
	 */
	public static String postAppApi(String urlPath, String... fields) {
		// Only the URL is logged; the form fields travel in the request body and do not appear in
		// the address.
		long start = System.currentTimeMillis();
		String responseText = "";
		String url = AppUtils.BASE_URL + urlPath + AppUtils.buildUrlSuffix(urlPath);
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> nameValPairs = new ArrayList<NameValuePair>();
		// Reads fields as name/value pairs, so (a, 1, b, 2) posts a=1 and b=2; a final name with
		// no value is dropped.
		for (int i = 0; i + 1 < fields.length; i += 2) {
			nameValPairs.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		}
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValPairs, "utf-8"));
			HttpResponse response = httpClient.execute(httpPost);
			StatusLine status = response.getStatusLine();
			int code = status.getStatusCode();
			if (code == 200) {
				// 请求和响应都成功了
				responseText = EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		// 记录日志
		HttpLogger.log(url, System.currentTimeMillis() - start, responseText);

		return responseText;
	}

	/**
	 * 请求服务器端，以修改用户的手机登陆型号
	 */
	public static void postPhoneModel(final String token, final String model) {
		// Sends the request on its own thread and ignores the response; only the model is
		// URL-encoded, while userId and token are inserted as they are, and String.valueOf turns a
		// null model into the text null.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The current account is read on the worker thread when the request is sent, not
				// when the method is called.
				String userId = AccountManager.getCurrentAccount().getUserId();
				try {
					String url = "Home/DoEditPhoneModel?uid=" + userId + "&token=" + token + "&phoneModel=" + URLEncoder.encode(String.valueOf(model), "UTF-8");
					getAppApi(url);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

	
	/**
	 * 离线消息请求（单聊）
	 */
	public static String postLeaveMessage(String type, String userId, String targetId, String text, String length) {
		// The shorter overloads pass empty strings for yt and remark.
		return postLeaveMessage(type, userId, targetId, text, length, "");
	}
	
	
	public static String postLeaveMessage(String type, String userId, String targetId, String text, String length, String yt) {
		return postLeaveMessage(type, userId, targetId, text, length,yt,"");
	}

	@SuppressLint("SimpleDateFormat")
	public static String postLeaveMessage(String type, String userId, String targetId, String text, String length,String yt, String remark) {
		String result = "";
		String url = AppUtils.BASE_URL + "Chat/LeaveMessagePost";
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);

		String serverDate = "";
		try {
			// serverdate holds the device's local time formatted as yyyy-MM-dd HH:mm:ss; if
			// formatting fails, it is sent empty.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			serverDate = formatter.format(new Date());
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<NameValuePair> nameValPairs = new ArrayList<NameValuePair>();
		nameValPairs.add(new BasicNameValuePair("userid", userId));
		nameValPairs.add(new BasicNameValuePair("friendid", targetId));
		nameValPairs.add(new BasicNameValuePair("type", type));
		nameValPairs.add(new BasicNameValuePair("strText", text));
		nameValPairs.add(new BasicNameValuePair("length", length));
		nameValPairs.add(new BasicNameValuePair("serverdate", serverDate));
		nameValPairs.add(new BasicNameValuePair("yt", yt));
		// entid and scate are the same for every message sent from this method.
		nameValPairs.add(new BasicNameValuePair("entid", AppUtils.enterpriseId));
		nameValPairs.add(new BasicNameValuePair("scate", "phone"));

		nameValPairs.add(new BasicNameValuePair("remark", remark));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValPairs, "utf-8"));

			HttpResponse response = httpClient.execute(httpPost);
			StatusLine status = response.getStatusLine();
			int code = status.getStatusCode();
			if (code == 200) {
				// 请求和响应都成功了
				result = EntityUtils.toString(response.getEntity());
				result = result + "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * 消息发送请求（群聊）
	 */
	public static String postGroupMessage(String type, String userId, String targetId, String text, String length) {
		return postGroupMessage(type, userId, targetId, text, length, "");
	}

	public static String postGroupMessage(String type, String userId, String targetId, String text, String length, String yt) {
		return postGroupMessage(type, userId, targetId, text, length, yt, "");
	}

	@SuppressLint("SimpleDateFormat")
	public static String postGroupMessage(String type, String userId, String targetId, String text, String length, String yt, String remark) {
		String result = "";
		// Posts the same form as postLeaveMessage to the group endpoint, with groupid and serDate
		// in place of friendid and serverdate.
		String url = AppUtils.BASE_URL + "Chat/AddT_U_GroupLyPost";
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);

		String serverDate = "";
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			serverDate = formatter.format(new Date());
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<NameValuePair> nameValPairs = new ArrayList<NameValuePair>();
		nameValPairs.add(new BasicNameValuePair("userid", userId));
		nameValPairs.add(new BasicNameValuePair("groupid", targetId));
		nameValPairs.add(new BasicNameValuePair("type", type));
		nameValPairs.add(new BasicNameValuePair("strText", text));
		nameValPairs.add(new BasicNameValuePair("length", length));
		nameValPairs.add(new BasicNameValuePair("serDate", serverDate));
		nameValPairs.add(new BasicNameValuePair("yt", yt));
		nameValPairs.add(new BasicNameValuePair("entid", AppUtils.enterpriseId));
		nameValPairs.add(new BasicNameValuePair("scate", "phone"));

		nameValPairs.add(new BasicNameValuePair("remark", remark));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValPairs, "utf-8"));

			HttpResponse response = httpClient.execute(httpPost);
			StatusLine status = response.getStatusLine();
			int code = status.getStatusCode();
			if (code == 200) {
				// 请求和响应都成功了
				result = EntityUtils.toString(response.getEntity());
				result = result + "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

}
