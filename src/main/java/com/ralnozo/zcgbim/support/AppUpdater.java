/*
 * Checks a remote version endpoint for a newer build of the app and, if there is one, offers to
 * download, verify and install it. checkUpdate and checkUpdateShowLatest read the installed
 * version, then fetch JSON on a worker thread through HttpHelper.getUpdateApi and store the remote
 * version, notes and download link in fields. Background work reaches the UI only through the
 * Handler, by message code: 1 up to date, 2 update dialog, 3 open progress, 4 bytes so far, 5
 * close progress, 6 full progress. Confirming the dialog downloads the package, compares its
 * package name and signatures with the installed app, and only then starts the installer.
 */
package com.ralnozo.zcgbim.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.utils.FileSizeUtil;
import com.ralnozo.zcgbim.util.dialog.DownloadProgressDialog;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class AppUpdater {
	/**
	 * Used for package info, dialogs, toasts and starting the installer activity.
	 */
	Context context;
	String versionName = "";
	/**
	 * Stays 0 when loadLocalVersion fails, and both check methods then return without contacting
	 * the server.
	 */
	int versionCode = 0;

	/**
	 * Written by the worker thread from the server response and read later by the dialog on the
	 * Handler's thread.
	 */
	int remoteVersionCode = 0;
	String remoteVersionName = "";
	String remark = "";
	String downloadUrl = "";

	public AppUpdater(Context c) {
		context = c;
	}

	/**
	 * Silent variant: posts message 2 only when the server code is strictly greater than the local
	 * one, so an equal or older version, an empty response or a parse error shows nothing.
	 */
	public void checkUpdate() {
		loadLocalVersion();
		if (versionCode == 0) {
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String apiUrl = "Home/GetAppVersion?adid=23";
					String resp = HttpHelper.getUpdateApi(apiUrl);
					if (!TextUtils.isEmpty(resp)) {
						JSONObject result = new JSONObject(resp);
						// A missing key throws JSONException, which the catch below swallows;
						// fields assigned before that key keep their new values.
						remoteVersionCode = result.getInt("AD_VersionCode");
						remoteVersionName = result.getString("AD_VersionName");
						remark = result.getString("AD_Remark");
						downloadUrl = result.getString("AD_URL");

						if (remoteVersionCode > versionCode) {
							handler.sendEmptyMessage(2);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

	/**
	 * Same request as checkUpdate, but also posts message 1 (a toast with the local version name)
	 * when the server is not newer; for example, local 12 and remote 12 gives the toast.
	 */
	public void checkUpdateShowLatest() {
		loadLocalVersion();
		if (versionCode == 0) {
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String apiUrl = "Home/GetAppVersion?adid=23";
					String resp = HttpHelper.getUpdateApi(apiUrl);
					if (!TextUtils.isEmpty(resp)) {
						JSONObject result = new JSONObject(resp);
						remoteVersionCode = result.getInt("AD_VersionCode");
						remoteVersionName = result.getString("AD_VersionName");
						remark = result.getString("AD_Remark");
						downloadUrl = result.getString("AD_URL");

						if (remoteVersionCode > versionCode) {
							handler.sendEmptyMessage(2);
						} else {
							handler.sendEmptyMessage(1);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

	/**
	 * 加载本地版本信息
	 */
	public void loadLocalVersion() {
		// Reads the name and code of this installed package; any failure is ignored and leaves the
		// previous values, which start as empty and 0.
		try {
			PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packInfo.versionName;
			versionCode = packInfo.versionCode;
		} catch (Exception e) {

		}
	}

	/**
	 * Created with the no-argument constructor, so it delivers messages on the thread that
	 * constructs this AppUpdater; the worker threads send to it instead of touching dialogs
	 * themselves.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case 1:
					Toast.makeText(context, "已经是最新版本:" + versionName, Toast.LENGTH_SHORT).show();
					break;
				case 2:
					showUpdateDialog();
					break;
				case 3:
					showProgressDialog();
					break;
				case 4:
					updateProgress(msg.arg1);
					break;
				case 5:
					dismissProgressDialog();
					break;
				// Sent after the installer has been started; sets the bar to 100 and shows the
				// total size on both sides of the slash.
				case 6:
					if (null != progressDialog) {
						String text = sizeText + "/" + sizeText;
						progressDialog.updateProgress(100, text);
					}
					break;
				default:
					break;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	};
	/**
	 * Created by message 3 and then used by messages 4, 5 and 6.
	 */
	private DownloadProgressDialog progressDialog;
	/**
	 * Set once per download from the response length; it can be -1 when the server sends no
	 * length.
	 */
	private int totalSize;
	private String sizeText = "";
	/**
	 * Time of the last dialog refresh, used to limit refreshes to about one per second.
	 */
	private long lastUpdateTime = 0;

	/**
	 * Redraws only if more than 1000 ms have passed; for example, 1048576 of 4194304 bytes gives
	 * 1048576*100/4194304 = 25 percent. The long multiply keeps sizes above about 21 MB from
	 * overflowing int, and an unknown length gives 0 percent.
	 */
	private void updateProgress(int completeSize) {
		try {
			if (progressDialog != null) {
				long curTime = System.currentTimeMillis();
				if (curTime - lastUpdateTime > 1000) {
					String progressText = FileSizeUtil.formatSize(completeSize) + "/" + sizeText;
					int percent = totalSize > 0 ? (int) (completeSize * 100L / totalSize) : 0;
					progressDialog.updateProgress(percent, progressText);

					lastUpdateTime = System.currentTimeMillis();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back presses and outside touches cannot close the dialog; message 5 dismisses it.
	 */
	private void showProgressDialog() {
		try {
			progressDialog = new DownloadProgressDialog(context);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
			progressDialog.updateProgress(0, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void dismissProgressDialog() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示更新对话框
	 */
	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AlertDialog alertDialog = builder.setCancelable(false).setTitle("最新版本：" + remoteVersionName).setIcon(R.drawable.ic_launcher).setMessage(remark)
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Download, verification and install run off the UI thread; if the
							// signature check fails, the progress dialog is closed and nothing is
							// installed.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										handler.sendEmptyMessage(3);

										File file = downloadApk(downloadUrl);
										if (!hasMatchingSignature(file)) {
											handler.sendEmptyMessage(5);
											return;
										}
										installApk(file);

										handler.sendEmptyMessage(6);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).start();
						} catch (Exception e) {
							e.getMessage();
						}

					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Because the dialog itself cannot be cancelled, this button is the only
						// way to decline, and it hands off to BaseActivity.clearAllActivitys.
						BaseActivity.clearAllActivitys();
					}
				}).create();
		alertDialog.show();
	}

	/**
	 * 下载新版本
	 */
	protected File downloadApk(String url) {

		// Writes into an update folder under external storage and reuses the same file name on
		// every download, overwriting the previous file.
		File tmpFile = new File(Environment.getExternalStorageDirectory(), "update");
		if (!tmpFile.exists()) {
			tmpFile.mkdirs();
		}

		final File file = new File(tmpFile, "ZCGB_IMupdata.apk");

		int completeSize = 0;

		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream out = null;

		try {
			URL mUrl = new URL(url);
			try {
				conn = (HttpURLConnection) mUrl.openConnection();
				in = conn.getInputStream();
				out = new FileOutputStream(file);
				byte[] ch = new byte[256];
				int len = 0;
				conn.connect();
				final int responseCode = conn.getResponseCode();
				// Any status below 400 counts as success; the response length sets the total shown
				// in the progress text.
				if (responseCode < 400) {
					totalSize = conn.getContentLength();
					sizeText = FileSizeUtil.formatSize(totalSize);

					while (true) {
						if (in == null) {
							break;
						}

						len = in.read(ch);
						if (len <= 0) {
							break;
						}
						out.write(ch, 0, len);
						completeSize += len;

						// Each chunk of up to 256 bytes sends one message whose arg1 holds the
						// running byte count; updateProgress limits how often the dialog redraws.
						Message msg = new Message();
						msg.what = 4;
						msg.arg1 = completeSize;
						handler.sendMessage(msg);

					}
				} else {
					Toast.makeText(context, "连接超时", Toast.LENGTH_SHORT).show();
				}

			} catch (IOException e) {
				// On an I/O failure the dialog is closed and the partial file is deleted, but the
				// File is still returned, and the caller's signature check must then reject it.
				handler.sendEmptyMessage(5);
				e.printStackTrace();
				file.delete();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				closeQuietly(out);
				closeQuietly(in);
			}
		} catch (MalformedURLException e) {
			handler.sendEmptyMessage(5);
			e.printStackTrace();
			file.delete();
		}

		return file;
	}

	/**
	 * Logs a close failure instead of throwing it, so the finally block always reaches the second
	 * stream.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 校验安装包的包名和签名与当前应用一致
	 */
	private boolean hasMatchingSignature(File file) {
		// Accepts the archive only when its package name equals this app's and its signature array
		// matches the installed one element by element; a null, an empty archive signature list or
		// any exception gives false.
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || installed == null || archive.signatures == null || installed.signatures == null
					|| archive.signatures.length == 0) {
				return false;
			}
			return context.getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 安装新版本
	 */
	private void installApk(File file) {

		// NEW_TASK is needed because the stored Context may not be an Activity; ACTION_VIEW with
		// the package archive MIME type hands the file URI to the system installer.
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 使用flag方式
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);

	}

}
