/*
 * Records AMR audio into a new timestamped file under the app's voice folder, through one shared
 * instance, and reports each start to a single listener. prepareAndStart lets failures propagate,
 * so startRecording can release a half-built recorder and skip the callback.
 */
package com.ralnozo.zcgbim.voice;

import android.media.MediaRecorder;
import android.os.Environment;

import com.ralnozo.zcgbim.utils.FileUtils;

import java.io.File;

public class ContinuousRecorder {
    private static ContinuousRecorder instance;
    public ContinuousStartListener listener;

    private MediaRecorder mediaRecorder;
    private String outputPath;
    private int amplitudeScale = 600;
    private int levelStep = 5;
    private boolean recording;

    public ContinuousRecorder(){

    }

    public static ContinuousRecorder getInstance() {
        if (instance == null) {
            synchronized (ContinuousRecorder.class) {
                if (instance == null) {
                    instance = new ContinuousRecorder();
                }
            }
        }
        return instance;
    }

    public void setListener(ContinuousStartListener listener){
        this.listener = listener;
    }

    public void startRecording(){
        try {
            recording = false;
            // An exception from prepareAndStart skips both the flag and onStart. When storage is
            // not mounted, prepareAndStart returns normally, so onStart still fires.
            prepareAndStart();
            recording = true;
            if(listener != null) listener.onStart();
        }catch (Exception e){
            e.printStackTrace();
            if (mediaRecorder != null) releaseRecorder();
        }
    }

    public void prepareAndStart() throws Exception {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String name = FileUtils.rootPath + "voice/" + System.currentTimeMillis() + ".amr";
            File file = new File(name);
            if (!file.exists()) {
                // Cutting the name at its last slash gives the folder, which mkdirs creates along
                // with any missing parents.
                String dirPath = name.substring(0, name.lastIndexOf('/'));
                File dir = new File(dirPath);
                dir.mkdirs();
                file.createNewFile();
            }
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(0);
            mediaRecorder.setOutputFormat(3);
            mediaRecorder.setAudioEncoder(1);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
            // Set only after start succeeds, so a failed attempt leaves the previous path in
            // place.
            outputPath = file.getAbsolutePath();
        }
    }

    public void releaseRecorder(){
        // Requires a live recorder: the field is used without a check, so calling this after a
        // release throws NullPointerException.
        mediaRecorder.reset();
        mediaRecorder.release();
        mediaRecorder = null;
    }

    public void discardRecording(){
        // Release runs first, so if it throws, the file is kept and outputPath stays set.
        releaseRecorder();
        if (outputPath != null) {
            File file = new File(outputPath);
            file.delete();
            outputPath = null;
        }
    }

    public String getOutputPath(){
        return outputPath;
    }

    public interface ContinuousStartListener{
        void onStart();
    }
}
