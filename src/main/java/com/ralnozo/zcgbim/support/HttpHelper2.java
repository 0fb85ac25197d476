package com.ralnozo.zcgbim.support;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.util.List;

/**
 * POST 请求：表单提交与文件上传（接口地址 AppUtils.BASE_URL）
 */
public class HttpHelper2 {

	/** 文件上传接口，应答为服务器上的路径 */
	private static final String UPLOAD_PATH = "Home/UploadFile";

	/**
	 * 提交表单，返回应答内容，失败返回 ""
	 */
	public static String postForm(String urlPath, List<NameValuePair> params) {
		try {
			HttpPost httpPost = new HttpPost(AppUtils.BASE_URL + urlPath);
			httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			return execute(httpPost);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 以 multipart 上传文件（字段 file），返回应答内容，失败返回 ""
	 */
	public static String postFile(String urlPath, String filePath) {
		return postFile(urlPath, filePath, null);
	}

	/**
	 * 上传文件，返回服务器上的路径，失败返回 ""
	 */
	public static String uploadFile(String filePath) {
		return uploadFileWithProgress(filePath, null);
	}

	public static String uploadFileWithProgress(String filePath, ProgressMultipartEntity.ProgressListener listener) {
		return postFile(UPLOAD_PATH, filePath, listener);
	}

	private static String postFile(String urlPath, String filePath, ProgressMultipartEntity.ProgressListener listener) {
		try {
			File file = new File(filePath);
			if (!file.isFile()) {
				return "";
			}
			HttpEntity entity = MultipartEntityBuilder.create().setMode(HttpMultipartMode.RFC6532).addBinaryBody("file", file).build();
			HttpPost httpPost = new HttpPost(AppUtils.BASE_URL + urlPath);
			httpPost.setEntity(new ProgressMultipartEntity(entity, file.getName(), listener));
			return execute(httpPost);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static String execute(HttpPost httpPost) throws Exception {
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toString(response.getEntity(), "utf-8");
			}
			return "";
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
