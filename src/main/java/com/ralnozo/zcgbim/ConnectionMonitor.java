package com.ralnozo.zcgbim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches the device's network connection for the push service: tells its listener when a
 * connection comes up (so the socket can reconnect) or goes away. Listens from construction until
 * stop().
 */
public class ConnectionMonitor {
	public interface ConnectionListener {
		void onNetworkConnected();

		void onNetworkLost();
	}

	private Context context;
	private ConnectionListener listener;
	private boolean registered = false;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (listener == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				return;
			}
			if (isConnected()) {
				listener.onNetworkConnected();
			} else {
				listener.onNetworkLost();
			}
		}
	};

	public ConnectionMonitor(Context context) {
		this.context = context;
		try {
			context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			registered = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

	private boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public void stop() {
		if (registered) {
			registered = false;
			try {
				context.unregisterReceiver(receiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
