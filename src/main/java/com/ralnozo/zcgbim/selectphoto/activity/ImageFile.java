/*
 * Shows a grid of photo folders backed by FileGridAdapter, with a back button that closes the
 * screen. When a child started with request code 10 returns RESULT_OK, this screen also returns
 * RESULT_OK and finishes, passing the result up the chain.
 */
package com.ralnozo.zcgbim.selectphoto.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.selectphoto.adapter.FileGridAdapter;

/**
 * 选择图片文件夹界面
 * 
 */
public class ImageFile extends BaseActivity {
    private ImageView backButton;
    private FileGridAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plugin_camera_image_file);
        backButton = (ImageView) findViewById(R.id.btn_left);
        backButton.setOnClickListener(new CloseClickListener());

        GridView gridView = (GridView) findViewById(R.id.fileGridView);
        TextView textView = (TextView) findViewById(R.id.headerTitle);
        textView.setText(getResources().getString(R.string.photo));
        adapter = new FileGridAdapter(this);
        gridView.setAdapter(adapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private class CloseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            finish();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Only request code 10 with RESULT_OK closes this screen. Other codes, and
                // cancelled results, leave it open.
                case 10:
                    setResult(RESULT_OK);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }
}
