/*
 * Splash screen: shows the load layout, waits one second on a worker thread, then opens Login and
 * finishes. When it is not the root of its task, it finishes at once without starting Login.
 */
package com.ralnozo.zcgbim.accounts;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;

/**
 * 启动页面
 */
public class Load extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.load);
        if (!this.isTaskRoot()) {
            finish();
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Sleeping on a worker keeps the UI thread free; the launch is then posted
                    // back because startActivity and finish belong on the main thread.
                    SystemClock.sleep(1 * 1000);
                    Load.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Load.this, Login.class);
                            startActivity(intent);
                            Load.this.finish();
                        }
                    });
                }
            });
            thread.start();
        }
    }
}
