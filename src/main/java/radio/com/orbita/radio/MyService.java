/*
 * Plays an internet radio stream or a recording through an IjkMediaPlayer inside an Android
 * foreground service. Bound callers reach it through LocalBinder, and notification buttons reach
 * it through start intents. Each play overload stores the current item, resets the player and
 * prepares asynchronously. onPrepared then starts playback, starts a one-second Timer that
 * broadcasts progress under PLAY_TIMER, and replaces the placeholder notification with one that
 * has a play/pause button. For stations, a 3-second MetaDataTask polls IcyStreamMeta, broadcasts
 * the title under META_DATA and redraws the notification. The main thread, the Timer threads and
 * the AsyncTask all read and write the same fields.
 */
package radio.com.orbita.radio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.IOException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class MyService extends Service {
    private static final String TAG = "MainFragment";

    /**
     * remoteViews and mBuilder are built in showNotification, and notificationManager is also set
     * there. updateNotification reuses them, so it relies on showNotification having run at least
     * once.
     */
    Notification notification;
    NotificationManager notificationManager;
    NotificationCompat.Builder mBuilder;
    RemoteViews remoteViews;

    /**
     * The current item, kept so a notification "play" press and the getters can replay or report
     * it without the caller resending it.
     */
    private String url;
    private String playName;

    private String name;
    String song, artist;
    private boolean isPlay;
    private String activeRef;

    /**
     * list is compared with MainFragment.RECORDS_LIST to choose which play overload a replay uses.
     */
    private int list, position;
    private boolean pause = false;
    /**
     * The placeholder and the player notification share this ID, so each startForeground call
     * replaces the other in the same slot.
     */
    private static final int ONGOING_NOTIFICATION_ID = 1231;
    String metaData;


    //PlayTimer
    public static final String PLAY_TIMER = "radio.com.orbita.radio.PlayTimer";
    public static final String META_DATA = "radio.com.orbita.radio.MetaData";
    private MyTimerTask timerTask;      //PlayTimer task
    private PositionTimerTask positionTimerTask;    //reports the player position
    private MetaDataTask metaDataTask;
    /**
     * t is shared by MyTimerTask and PositionTimerTask, while metadata polling runs on its own
     * metaDataTimer.
     */
    private Timer t, metaDataTimer;

    /**
     * Holds seconds or milliseconds depending on the running task (see getTimerCount).
     */
    long time;
    /**
     * Each broadcast reuses one Intent and overwrites its extra, so only the latest value is sent.
     */
    Intent playTimerIntent = new Intent(PLAY_TIMER);
    Intent metaDataIntent = new Intent(META_DATA);

    /**
     * A single instance whose URL is set by play before any refresh, so polling always reads the
     * most recently played station.
     */
    IcyStreamMeta streamMeta = new IcyStreamMeta();
    /**
     * Created up front so the non-null check in play passes on the first call.
     */
    FirstMetadataTask firstMetadataTask = new FirstMetadataTask();

    public String getUrl(){
        return url;
    }

    /**
     * stop sets playName to "null_null", so after stopping this returns that marker instead of the
     * last station.
     */
    public String getName(){
        return playName;
    }

    /**
     * Handles notification and system intents: first the STOP_PLAY action, then
     * PAUSE_PLAY/RESUME_PLAY, then the "PLAY" extra. One intent could trigger more than one of
     * these steps.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

          // A sticky restart delivers a null intent
          if (intent == null) {
              return START_STICKY;
          }

          if (intent.getAction() != null) {
              if (intent.getAction().equals("STOP_PLAY")) {
                  stop();
              }
          }

          //Pause/Resume functions
          if (intent.getAction() != null) {
              switch (intent.getAction()) {
                  case "PAUSE_PLAY":
                      Log.v(TAG, "onStartCommand/PAUSE_PLAY");
                      // isPlay is left true after pausing, which lets a later RESUME_PLAY restart
                      // the player.
                      if (isPlay) {
                          mp.pause();
                      }
                      break;
                  case "RESUME_PLAY":
                      Log.v(TAG, "onStartCommand/RESUME_PLAY");
                      if (isPlay) {
                          mp.start();
                      }
                      break;
              }
          }

          Bundle bundle = intent.getExtras();
          if (bundle != null) {
              if (bundle.getString("PLAY") != null) {
                  Log.v(TAG,"MyService/play-stop command");
                  switch (bundle.getString("PLAY")) {
                      case "play":
                          // "play" acts as a toggle. When already playing it stops and resets the
                          // player and cancels the timer. It broadcasts time 0, stops metadata
                          // polling and shows the play icon.
                          if (isPlay) {
                              Log.v(TAG, "MyService/pause");
                              mp.stop();
                              mp.reset();
                              // If no timer was ever started, t is null and the
                              // NullPointerException is swallowed. Cancelling t alone already
                              // stops whichever task it ran.
                              try {
                                  t.cancel();
                                  timerTask.cancel();
                              } catch (Exception e) {
                              }
                              time = 0;
                              playTimerIntent.putExtra(PLAY_TIMER, time);
                              sendBroadcast(playTimerIntent);
                              isPlay = false;
                              startMetaDataTask(false);
                              updateNotification(1);
                          } else {
                              Log.v(TAG, "MyService/play");
                              // A recording (RECORDS_LIST) is replayed the way it was started.
                              if (list == MainFragment.RECORDS_LIST) {
                                  play(url, name);
                              } else {
                                  // Replays the stored station with the same list, position and
                                  // activeRef, so the UI's selection stays consistent.
                                  play(name, url, list, position, activeRef);
                              }
                              // Shows the pause icon before preparation finishes.
                              // showNotification(2) in onPrepared then rebuilds it.
                              updateNotification(2);
                          }
                          break;
                      // Same teardown as the playing branch of "play", but the notification is
                      // left as it is.
                      case "pause":
                          Log.v(TAG, "MyService/pause");
                          mp.stop();
                          mp.reset();
                          try {
                              t.cancel();
                              timerTask.cancel();
                          } catch (Exception e) {
                          }
                          time = 0;
                          playTimerIntent.putExtra(PLAY_TIMER, time);
                          sendBroadcast(playTimerIntent);
                          isPlay = false;
                          startMetaDataTask(false);
                          break;
                  }
              }
          }
          // START_STICKY asks the system to restart the service after it is killed, which delivers
          // the null intent handled at the top.
          return START_STICKY;
    }

    public MyService() {
    }
    private final IBinder mBinder = new LocalBinder();

    IjkMediaPlayer mp = new IjkMediaPlayer();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The service enters the foreground as soon as it is created, using the placeholder
     * notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        showAlwaysNotification();
    }

    /**
     * Builds a plain notification that only opens MainActivity. stop reinstalls it so the service
     * stays in the foreground after playback ends.
     */
    private void showAlwaysNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification = new Notification.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText("Click to open RadioOnline")
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent).setAutoCancel(true).build();
        startForeground(ONGOING_NOTIFICATION_ID, notification);
    }

    /**
     * isPlay is cleared and polling cancelled before stop. After release the native player must
     * not be used again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "ServiceDestroy");
        isPlay = false;
        startMetaDataTask(false);
        stop();
        mp.stop();
        mp.release();
    }

    /**
     * Mode 1 shows the play icon (stopped), mode 2 the pause icon (playing), and any other value
     * only reposts. It is synchronized because MetaDataTask calls it from its Timer thread while
     * the main thread may rebuild the same builder.
     */
    public synchronized void updateNotification(int mode){
        mBuilder.setSmallIcon(R.drawable.ic_notification);
        switch (mode) {
            case 1:
                remoteViews.setImageViewResource(R.id.notification_btn, R.drawable.btn_play);
                remoteViews.setTextViewText(R.id.notification_station, name);
                remoteViews.setTextViewText(R.id.notification_metatitle, metaData);
                break;
            case 2:
                remoteViews.setImageViewResource(R.id.notification_btn, R.drawable.btn_pause);
                remoteViews.setTextViewText(R.id.notification_station, name);
                remoteViews.setTextViewText(R.id.notification_metatitle, metaData);
                break;
        }
        notificationManager.notify(ONGOING_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Rebuilds the player notification from scratch. Its button sends the "PLAY"="play" extra back
     * to this service, where onStartCommand toggles playback. Request codes 1 and 2 keep the two
     * service PendingIntents distinct, and FLAG_UPDATE_CURRENT refreshes their extras.
     */
    public synchronized void showNotification(int mode){
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Intent playIntent = new Intent(getApplicationContext(), MyService.class);
        playIntent.putExtra("PLAY", "play");
        PendingIntent playPendingIntent = PendingIntent.getService(getApplicationContext(), 1, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent pauseIntent = new Intent(getApplicationContext(), MyService.class);
        pauseIntent.putExtra("PLAY", "pause");
        PendingIntent.getService(getApplicationContext(), 2, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews = new RemoteViews(getPackageName(), R.layout.play_notification);
        remoteViews.setImageViewResource(R.id.notification_icon, R.drawable.ico1v2);
        remoteViews.setOnClickPendingIntent(R.id.notification_btn, playPendingIntent);
        switch (mode) {
            case 1:
                remoteViews.setImageViewResource(R.id.notification_btn, R.drawable.btn_play);
                remoteViews.setTextViewText(R.id.notification_station, name);
                remoteViews.setTextViewText(R.id.notification_metatitle, metaData);
                break;
            case 2:
                remoteViews.setImageViewResource(R.id.notification_btn, R.drawable.btn_pause);
                remoteViews.setTextViewText(R.id.notification_station, name);
                remoteViews.setTextViewText(R.id.notification_metatitle, metaData);
                break;
        }

        mBuilder = new NotificationCompat.Builder(this)
                                            .setSmallIcon(R.drawable.ic_notification)
                                            .setContent(remoteViews);
        // Ongoing and not auto-cancelled, so the user cannot swipe away the notification while a
        // station is loaded.
        mBuilder.setOngoing(true);
        mBuilder.setAutoCancel(false);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setSmallIcon(R.drawable.ic_notification);
        startForeground(ONGOING_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Stores the station, restarts the player and starts one-off metadata fetching. It returns
     * before playback begins, because prepareAsync finishes later on a player callback. Exceptions
     * are only logged, so a failed start leaves isPlay false with no error reported to the caller.
     */
    public void play (String item_name, String item_url, int item_list, int item_position, String item_activeRef){
        try {
            name = item_name;
            playName = name;
            position = item_position;
            list = item_list;
            activeRef = item_activeRef;
            url = item_url;

            Log.v(TAG, "Service/position: " + position);
            Log.v(TAG, "Service/list: " + list);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // stop then reset returns the player to its idle state, which is required before
        // setDataSource can take a new source.
        try {
            if (mp == null){
                mp = new IjkMediaPlayer();
            } else {
                mp.stop();
                mp.reset();
            }

            mp.setDataSource(url);

            //Metadata refresh task
            streamMeta.setStreamUrl(new URL(url));
            // An AsyncTask can execute only once, so the previous fetch is cancelled and a fresh
            // task is run for the new URL.
            if (firstMetadataTask != null) {
                firstMetadataTask.cancel(true);
                firstMetadataTask = new FirstMetadataTask();
                firstMetadataTask.execute(new URL(url));
            }

            // A playback error runs the full stop teardown, which restores the placeholder
            // notification and broadcasts time 0.
            mp.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                    Log.v(TAG, "myService/onErrorListener: error!!! " + url);
                    stop();
                    return false;
                }
            });
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Runs once the stream is ready. It starts the second counter from 0 and the 3-second
            // metadata polling, then marks playing and shows the pause icon.
            mp.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    Log.v(TAG, "myService/onPrepared: start playing "+url);
                    mp.start();
                    startTimer();
                    startMetaDataTask(true);
                    isPlay = true;
                    showNotification(2);
                }
            });
            // The "loading finished" log below is written before preparation actually completes.
            mp.prepareAsync();
            Log.v(TAG,"Service/loading finished");
        } catch (IllegalArgumentException e) {
            Log.v(TAG, e.getMessage());
            e.printStackTrace();
        } catch (SecurityException e) {
            Log.v(TAG, e.getMessage());
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            Log.v(TAG, e.getMessage());
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        Log.v(TAG,"Service/-start playing:"+url);
    }

    /**
     * Replays the stored url and name without touching list, position or activeRef. It sets no
     * error listener and starts no metadata polling.
     */
    public void play(){
        playName = name;
        try {
            if (mp == null){
                mp = new IjkMediaPlayer();
            } else {
                mp.stop();
                mp.reset();
            }

            // url must already be set by an earlier play call, because a null url throws
            // NullPointerException, which this overload does not catch. Only http sources are
            // handed to streamMeta.
            if (url.startsWith("http")){

                mp.setDataSource(url);
                streamMeta.setStreamUrl(new URL(url));
            } else {
                mp.setDataSource(url);
            }

            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    Log.v(TAG, "myService/onPrepared2: start playing "+url);
                    mp.start();
                    startTimer();
                    isPlay = true;
                    showNotification(2);
                }
            });
            mp.prepareAsync();
            Log.v(TAG,"Service/loading finished");

        } catch (IllegalArgumentException e) {
            Log.v(TAG, e.getMessage());
            e.printStackTrace();
        } catch (SecurityException e) {
            Log.v(TAG, e.getMessage());
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            Log.v(TAG, e.getMessage());
            e.printStackTrace();
        }
        Log.v(TAG,"Service/-start playing:"+url);
    }

    /**
     * MainFragment.RECORDS_LIST and position 0 mark playback started this way. startPositionTimer
     * reports the player position instead of counting seconds, and no metadata polling is started.
     */
    public void play(String url, String name){
        list = MainFragment.RECORDS_LIST;
        position = 0;
        playName = name;
        this.name = name;
        this.url = url;
        try {
            if (mp == null){
                mp = new IjkMediaPlayer();
            } else {
                mp.stop();
                mp.reset();
            }
            // The source is used as given, whether a local path or a URL.
            mp.setDataSource(url);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    Log.v(TAG, "myService/onPrepared2: start playing "+url);
                    mp.start();
                    startPositionTimer();
                    isPlay = true;
                    showNotification(2);
                }
            });
            mp.prepareAsync();
            Log.v(TAG,"Service/loading finished");
        } catch (IllegalArgumentException e) {
            Log.v(TAG, e.getMessage());
            e.printStackTrace();
        } catch (SecurityException e) {
            Log.v(TAG, e.getMessage());
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            Log.v(TAG, e.getMessage());
            e.printStackTrace();
        }
        Log.v(TAG,"Service/-start playing:"+url);
    }

    /**
     * Seeks in milliseconds, the same unit PositionTimerTask reports.
     */
    public void seekTo(int progress){
        mp.seekTo(progress);
    }

    public long getDuration(){
        return mp.getDuration();
    }

    /**
     * Stops metadata polling, drops the player notification and reinstalls the placeholder through
     * startForeground. It then resets the player, cancels the timers and broadcasts time 0 so the
     * UI clears its counter.
     */
    public void stop(){
        playName = "null_null";
        try {
            startMetaDataTask(false);
            Log.v(TAG, "Service/mp.stop()");
            stopForeground(true);
            showAlwaysNotification();
            mp.stop();
            mp.reset();
            // Any of these may be null if it was never started. t.cancel runs first and already
            // stops both shared tasks, so a swallowed NullPointerException here loses nothing.
            try {
                t.cancel();
                timerTask.cancel();
                positionTimerTask.cancel();
            } catch (Exception e) {

            }
            time = 0;
            playTimerIntent.putExtra(PLAY_TIMER, time);
            sendBroadcast(playTimerIntent);
            isPlay = false;
            Log.v(TAG, "Service/done");
        } catch (IllegalArgumentException e) {
            Log.v(TAG, e.getMessage());
            e.printStackTrace();
        } catch (SecurityException e) {
            Log.v(TAG, e.getMessage());
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Log.v(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fetches metadata once, off the main thread, right after a station starts. It uses the URL
     * already set on streamMeta, so the execute argument is not read. The title is only logged,
     * not broadcast.
     */
    public class FirstMetadataTask extends AsyncTask<URL, Void, IcyStreamMeta> {

        @Override
        protected IcyStreamMeta doInBackground(URL... urls) {
            try {
                streamMeta.refreshMeta();
                Log.e("Retrieving MetaData", "Refreshed Metadata");
            } catch (IOException e) {
                Log.e(FirstMetadataTask.class.toString(), e.getMessage());
            }
            return streamMeta;
        }

        @Override
        protected void onPostExecute(IcyStreamMeta icyStreamMeta) {
            try {
                String title_artist = streamMeta.getStreamTitle();
                Log.e("Retrieved title_artist", title_artist);
                if (title_artist.length() > 0) {
                    Log.v(TAG, "updateMetadata: " + title_artist);
                }
            } catch (IOException e) {
                Log.e(FirstMetadataTask.class.toString(), e.getMessage());
            }
        }
    }

    /**
     * Both timer tasks share the one Timer t, so cancelling t stops whichever task was running. A
     * cancelled Timer cannot be reused, so a new one is created. The first tick comes after 1000
     * ms, then one every 1000 ms. time starts again from 0 for each station.
     */
    public void startTimer() {
        time = 0;
        // A cancelled Timer cannot be reused, so t is cancelled whenever a previous task exists
        // before a new Timer is made.
        if (t != null && timerTask != null) {
            t.cancel();
            timerTask.cancel();
        }
        if (t != null && positionTimerTask != null) {
            t.cancel();
            positionTimerTask.cancel();
        }
        t = new Timer();
        timerTask = new MyTimerTask();
        t.schedule(timerTask, 1000, 1000);
    }

    /**
     * time is not reset here, because the first tick overwrites it with the player position.
     */
    public void startPositionTimer(){
        if (t != null && timerTask != null) {
            t.cancel();
            timerTask.cancel();
        }
        if (t != null && positionTimerTask != null) {
            t.cancel();
            positionTimerTask.cancel();
        }
        t = new Timer();
        positionTimerTask = new PositionTimerTask();
        t.schedule(positionTimerTask, 1000, 1000);
    }


    /**
     * The unit depends on the last timer started: whole seconds counted by startTimer (90 after a
     * minute and a half), or the player position in milliseconds from startPositionTimer (90000 at
     * the same point).
     */
    public long getTimerCount(){
        return time;
    }

    /**
     * true restarts polling with the first refresh after 3000 ms, then one every 3000 ms. false
     * cancels it, and does nothing if polling never started.
     */
    public void startMetaDataTask(boolean start){
        if (start) {
            if (metaDataTimer != null && metaDataTask != null) {
                metaDataTask.cancel();
                metaDataTimer.cancel();
            }
            metaDataTimer = new Timer();
            metaDataTask = new MetaDataTask();
            metaDataTimer.schedule(metaDataTask, 3000, 3000);
        } else {
            if (metaDataTask != null && metaDataTimer != null) {
                metaDataTask.cancel();
                metaDataTimer.cancel();
            }
        }
    }

    /**
     * Returns {list, position}, which is {RECORDS_LIST, 0} after a recording was played.
     */
    public int[] getPlay(){
        return new int[]{list, position};
    }

    public String getActiveRef(){
        return activeRef;
    }

    public boolean isPlay () {
        return isPlay;
    }

    /**
     * Volume 0 on both channels silences the output while the stream keeps playing. 1f restores
     * full volume.
     */
    public void setMute(boolean mute){
        if (mute) {
            mp.setVolume(0,0);
        } else {
            mp.setVolume(1f,1f);
        }
    }

    /**
     * Always returns null, as do getArtist and getSong.
     */
    public String getStation(){
        return null;
    }

    public String getArtist(){
        return null;
    }

    public String getSong(){
        return null;
    }

    /**
     * pause and resume only log. Real pausing goes through the PAUSE_PLAY and RESUME_PLAY intents.
     */
    public void pause(){
        Log.v(TAG, "CallReceiver: pause()");
    }

    public void resume(){
        Log.v(TAG, "CallReceiver: resume()");
    }

    /**
     * getService is package-private, so only code in this package can reach the service instance
     * through the binder.
     */
    public class LocalBinder extends Binder {
        MyService getService() {
            return MyService.this;
        }
    }

    /**
     * Runs on t's thread and adds 1 to time each second. After 90 ticks it broadcasts 90.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            time = time + 1;
            playTimerIntent.putExtra(PLAY_TIMER, time);
            sendBroadcast(playTimerIntent);
          }
    };

    /**
     * Broadcasts the player position in milliseconds, so 90 seconds into a recording it sends
     * 90000.
     */
    class PositionTimerTask extends TimerTask {

        @Override
        public void run() {
            time = mp.getCurrentPosition();
            playTimerIntent.putExtra(PLAY_TIMER, time);
            sendBroadcast(playTimerIntent);
        }
    };

    /**
     * Refreshes the Icy metadata every 3 s on metaDataTimer's thread. A title containing " - ",
     * such as "Artist - Song", is broadcast unchanged, and any other title becomes "Unknown". The
     * notification is redrawn with the icon that matches isPlay.
     */
    class MetaDataTask extends TimerTask {

        @Override
        public void run() {
            try {
                streamMeta.refreshMeta();
                metaData = streamMeta.getStreamTitle();

                if (metaData.contains(" - ")) {
                    metaDataIntent.putExtra(META_DATA, metaData);
                    sendBroadcast(metaDataIntent);
                    if (isPlay) {
                        updateNotification(2);
                    } else {
                        updateNotification(1);
                    }

                } else {
                    metaData = "Unknown";
                    metaDataIntent.putExtra(META_DATA, metaData);
                    sendBroadcast(metaDataIntent);
                    if (isPlay) {
                        updateNotification(2);
                    } else {
                        updateNotification(1);
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };
}
