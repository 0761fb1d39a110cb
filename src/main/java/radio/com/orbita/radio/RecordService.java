/*
 * Records an audio stream from a URL into an .mp3 file in a WorldRadio folder on external storage,
 * and broadcasts the elapsed seconds while it runs. A START_RECORD intent starts a once-a-second
 * Timer, then an AsyncTask that starts a thread to copy the stream in 1 KB chunks until the stream
 * ends or the volatile stop flag is set. STOP_RECORD, onDestroy, an I/O error or the 3600th tick
 * sets the flag, interrupts the thread, cancels the task and the timer, and broadcasts STOP_TIMER.
 * The streams, thread, flag and counter are fields shared by the main, timer and copy threads.
 */
package radio.com.orbita.radio;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class RecordService extends Service {

    private static final String TAG = "MainFragment";
    public static final String START_RECORD = "radio.com.orbita.radio.START_RECORD";
    public static final String STOP_RECORD = "radio.com.orbita.radio.STOP_RECORD";
    public static final String STOP_TIMER = "radio.com.orbita.radio.STOP_TIMER";
    public static final String TIMER = "radio.com.orbita.radio.TIMER";
    /**
     * Extras keys that a START_RECORD intent must carry, since onStartCommand reads both from its
     * extras bundle.
     */
    public static final String RECORD_URL = "record_url";
    public static final String RECORD_NAME = "record_name";

    RecordAsyncTask recordAsyncTask;

    URL sourceUrl;
    InputStream inputStream;
    FileOutputStream fileOutputStream;
    Thread recordThread;
    /**
     * Written from the main, timer and copy threads; the copy loop checks it only after each read
     * returns.
     */
    volatile boolean stop = false;

    Intent recordTimerIntent;
    Intent stopTimerIntent;
    /**
     * Seconds since the recording started, raised by the timer thread on each tick and reset by
     * startTimer.
     */
    long time;
    Timer timer;
    MyTimerTask timerTask;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_RECORD clears the stop flag first, so a flag left set by an earlier stop does not
        // end the new copy loop at once.
        if(intent.getAction() != null && intent.getAction().equals(START_RECORD)) {
            stop = false;
            Log.v(TAG, "RecordService/onStartCommand/start record");
            Bundle extras = intent.getExtras();
            String url = extras.getString(RECORD_URL);
            String name = extras.getString(RECORD_NAME);
            // The timer starts first: a recording that fails at once stops it from another thread.
            startTimer();
            startRecord(name,url);
        }
        if(intent.getAction() != null && intent.getAction().equals(STOP_RECORD)) {
            Log.v(TAG, "RecordService/onStartCommand/stop record");
            stopRecord();
            stopTimer();
        }

        // START_NOT_STICKY means a killed process does not bring the service back, so a lost
        // recording does not resume by itself.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Called from the main, timer and copy threads; a NullPointerException when no timer was ever
     * started is caught, and the STOP_TIMER broadcast is sent in every case.
     */
    private void stopTimer() {
        stopTimerIntent = new Intent(STOP_TIMER);
        stopTimerIntent.putExtra(STOP_TIMER, true);
        try {
            timer.cancel();
            timerTask.cancel();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        sendBroadcast(stopTimerIntent);
    }

    private void startTimer() {
        // A timer left from a recording that is still running stops first.
        if (timer != null) timer.cancel();
        time = 0;
        // One intent is made per recording and reused for every tick, with its TIMER extra
        // overwritten each time.
        recordTimerIntent = new Intent(TIMER);
        timer = new Timer();
        timerTask = new MyTimerTask();
        // The first tick comes after one second and then one each second, so after five ticks the
        // broadcast carries 5.
        timer.schedule(timerTask,1000,1000);
    }

    private void startRecord(String name, String url) {
        Log.v(TAG,"url.openStream()");
        recordAsyncTask = new RecordAsyncTask();
        // Arguments go in the order name, url, which doInBackground reads as params[0] and
        // params[1].
        recordAsyncTask.execute(name,url);
    }

    private void stopRecord() {
        try {
            // The flag is set first, so the copy loop still ends after its current read even if
            // one of the calls below throws.
            stop = true;
            Log.v(TAG, "RecordService/stopRecord");
            recordThread.interrupt();
            recordAsyncTask.cancel(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private class RecordAsyncTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled() {
            stop = true;
            Log.v(TAG,"RecordService/onCancelled!");
            try {
                // Closes the streams the copy thread opened; an IOException from the first close
                // skips the second.
                fileOutputStream.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            super.onCancelled();
        }

        @Override
        protected Void doInBackground(final String... params) {
            // Storage is checked once, before any network or file work starts.
            if (isExternalStorageWritable()) {
                try {
                    sourceUrl = new URL(params[1]);
                    final String name = params[0];
                    Log.v(TAG,"RecordService/doInBackground: "+params[1]);
                    // The copy runs on its own thread, so doInBackground returns right after
                    // starting it and the AsyncTask ends while the recording goes on.
                    recordThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.v(TAG, "RecordService/doInBackground/new thread!");
                                // The stream is opened before the file, so a failed connection
                                // leaves no new file behind.
                                inputStream = sourceUrl.openStream();
                                File file = getRecordFile(name);
                                fileOutputStream = new FileOutputStream(file);
                                Log.v(TAG, "FileOutputStream: " + fileOutputStream);

                                byte dataBuffer[] = new byte[1024];
                                int len = 0;

                                if (recordThread.isInterrupted()) {
                                    Log.v(TAG, "recordStream: interrupted!!!");
                                }

                                // The read comes before the stop test, so when stop is set the
                                // chunk just read is dropped and len holds its byte count rather
                                // than -1.
                                while ((len = inputStream.read(dataBuffer)) != -1 && !stop) {
                                    fileOutputStream.write(dataBuffer, 0, len);
                                }
                                Log.v(TAG, "RecordService/file downloaded");
                                Log.v(TAG, "RecordService/length: " + len + "\nis interrupted: " + recordThread.isInterrupted()+" stop: "+stop);
                                fileOutputStream.close();
                                inputStream.close();
                                // After both streams close, the media scanner is asked to index
                                // the finished file.
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                                stopTimer();
                            } catch (IOException e) {
                                e.printStackTrace();
                                try {
                                    inputStream.close();
                                    fileOutputStream.close();
                                } catch (Exception closeException) {
                                }
                                stopRecord();
                                stopTimer();
                            } catch (Exception exception) {
                                Log.v(TAG, "RecordService/doInBackground/EXCEPTION: " + exception.getMessage());
                            }
                        }
                    });
                    recordThread.start();
                } catch (MalformedURLException e) {
                    // A malformed URL stops everything before the copy thread is created.
                    stopRecord();
                    stopTimer();
                    e.printStackTrace();
                }
            } else {
                stopRecord(); // external storage is not writable, recording is impossible
                stopTimer();
            }
            return null;
        }

    }
    /**
     * True only for MEDIA_MOUNTED, so a read-only mount counts as not writable.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For name "news" the file is WorldRadio/news.mp3; if that exists, news(1).mp3 to news(99).mp3
     * are tried in turn and the first free one is taken. If all exist, news(99).mp3 is used, and
     * the FileOutputStream opened on it later truncates it.
     */
    public File getRecordFile(String name) {
        File file = null;
        try {
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WorldRadio/" + name + ".mp3");
            Log.v(TAG, "RecordService/file dir: " + file.getAbsolutePath());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        try {
            // Creates the WorldRadio folder when it is missing, so the file can be created.
            file.getParentFile().mkdirs();
            if (file.exists()) {
                // pick the first free numbered name
                for (int i = 1; i < 100; i++) {
                    file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WorldRadio/" + name + "(" + i + ")" + ".mp3");
                    if (!file.exists()) {
                        break;
                    }
                }
                file.createNewFile();
            } else
                file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The media scan is requested when the file is created, and again once the audio is written.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
        return file;
    }

    private class MyTimerTask extends TimerTask {

        @Override
        public boolean cancel() {
            return super.cancel();
        }

        @Override
        public long scheduledExecutionTime() {
            return super.scheduledExecutionTime();
        }

        @Override
        public void run() {
            // Runs on the Timer thread, which is the only one that raises the counter.
            time++;

            //one hour - 3600 sec
            if(time == 3600) {
                // At 3600 seconds the recording is stopped from the timer thread, and no tick is
                // broadcast for that second.
                stopRecord();
                stopTimer();
                return;
            }

            recordTimerIntent.putExtra(TIMER, time);
            sendBroadcast(recordTimerIntent);
        }
    }

    @Override
    public void onDestroy() {
        // Stopping both here keeps the copy thread and the timer from outliving the service.
        stopRecord();
        stopTimer();
        super.onDestroy();
    }
}
