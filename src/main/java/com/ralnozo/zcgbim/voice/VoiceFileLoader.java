/*
 * Fetches voice files off the main thread with two AsyncTask subclasses. GimisLoader takes a path
 * and passes the local file path to an ImageLoadListener. ScheduleLoader takes the path from a
 * schedule entry, stores the local path back into the entry and hands it to a
 * ScheduleChangeListener. Both call FileUtils.loadFile in doInBackground, turn a missing or empty
 * file into an empty path in onPostExecute, then notify resultListener when it is set.
 */
package com.ralnozo.zcgbim.voice;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.ralnozo.zcgbim.schedule.model.ScheduleBaseInfo;
import com.ralnozo.zcgbim.schedule.util.ScheduleChangeListener;
import com.ralnozo.zcgbim.utils.FileUtils;
import com.ralnozo.zcgbim.utils.ImageLoadListener;

import java.io.File;


public class VoiceFileLoader {
    private VoiceResultListener resultListener;
    private AmplitudeMonitor amplitudeMonitor = new AmplitudeMonitor();

    public void loadVoiceFile(String path, ImageLoadListener listener) {
        // The empty String array only satisfies the String[] cast in doInBackground; the path
        // itself comes from the constructor.
        new GimisLoader(path, listener).execute(new String[0]);
    }

    @SuppressLint("StaticFieldLeak")
    public void loadScheduleVoice(ScheduleBaseInfo info, ScheduleChangeListener listener) {
        new ScheduleLoader(info, listener).execute(new String[0]);
    }

    class GimisLoader extends AsyncTask {
        private String path;
        private ImageLoadListener listener;

        public GimisLoader(String path, ImageLoadListener listener) {
            this.path = path;
            this.listener = listener;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doLoad((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((File) o);
        }

        protected File doLoad(String... s){
            File file = null;
            try {
                // Failures are logged and yield null, which handleResult reports as an empty path.
                file = FileUtils.loadFile(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return file;
        }

        protected void handleResult(File file) {
            super.onPostExecute(file);
            try {
                String path = "";
                // An empty string stands for any failure: a null result, no file on disk, or a
                // zero-length file.
                if (file != null && file.exists() && file.length() != 0L) {
                    path = file.getPath();
                }
                if(listener != null){
                    listener.onVoiceDownloaded(path);
                }
                if(resultListener != null) {
                    // Code 0 is sent even when the path is empty, so only the path shows whether a
                    // file arrived.
                    resultListener.onResult(0, "成功");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    class ScheduleLoader extends AsyncTask{
        private ScheduleBaseInfo info;
        private ScheduleChangeListener listener;

        public ScheduleLoader(ScheduleBaseInfo info, ScheduleChangeListener listener) {
            this.info = info;
            this.listener = listener;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doLoad((String[]) params);
        }

        protected File doLoad(String... s){
            File file = null;
            try {
                file = FileUtils.loadFile(info.getContent());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return file;
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((File) o);
        }

        protected void handleResult(File file) {
            super.onPostExecute(file);
            try {
                String path = "";
                if (file != null && file.exists() && file.length() != 0L) {
                    path = file.getPath();
                }
                // The path, possibly empty, is stored on the entry before the listener sees it.
                info.setExtra(path);
                if(listener != null) {
                    listener.onSchedule(info);
                }
                if(resultListener != null) {
                    resultListener.onResult(0, "成功");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
