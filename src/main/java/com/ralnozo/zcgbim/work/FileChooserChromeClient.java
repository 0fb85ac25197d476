/*
 * Routes a WebView's file-chooser request to the FileChooserCallback given at construction:
 * onShowFileChooser passes the WebView's result callback to openFileChooser, which forwards it
 * with an accept type to the listener.
 */
package com.ralnozo.zcgbim.work;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class FileChooserChromeClient extends WebChromeClient {

    private FileChooserCallback listener;

    public FileChooserChromeClient(FileChooserCallback listener) {
        this.listener = listener;
    }

    public void openFileChooser(ValueCallback<Uri[]> uploadMsg, String acceptType) {
        this.listener.openFileChooserCallBack1(uploadMsg, acceptType);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        this.openFileChooser(filePathCallback, "");
        return true;
    }

    public interface FileChooserCallback {
        void openFileChooserCallBack1(ValueCallback<Uri[]> uploadMsg, String acceptType);
    }

}
