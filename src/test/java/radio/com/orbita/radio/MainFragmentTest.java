package radio.com.orbita.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBillingService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the main screen, tapped as a user would, against a station on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts getBuyIntent calls; the purchase test expects exactly one per tap on remove ads.
     */
    private int purchases;
    /**
     * The title test changes this station's title field while it is playing.
     */
    private LoopbackRadio radio;
    private MainActivity activity;
    private MyService service;

    @Before
    public void start() throws Exception {
        radio = new LoopbackRadio("Artist - Title");
        Host.start(new PlayStoreBillingService() {
            @Override
            public android.os.Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                purchases++;
                return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
            }
        });
        activity = Host.launch(new Intent(app, MainActivity.class));
        service = Host.service(MyService.class);
    }

    @After
    public void stop() throws Exception {
        Host.stop();
        radio.close();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Each click lets 100 ms pass, so work posted by the click listener has run before the
        // caller asserts.
        Host.run(100);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.station_list);
    }

    private void addStation(String name, String url) {
        type(R.id.station_name_input, name);
        type(R.id.station_url_input, url);
        click(R.id.add_button);
    }

    /** Taps a list item and lets it play for the given time. */
    private void tap(int position, long millis) {
        // A null view and id 0 still reach the list's item click listener for that position, as a
        // tap would.
        list().performItemClick(null, position, 0);
        Host.run(millis);
    }

    private void playStation() {
        addStation("Jazz", radio.url());
        // 1300 ms covers preparing the stream plus at least one second of play, which the
        // 00:01-or-more play_time check relies on.
        tap(0, 1300);
        assertTrue(service.isPlay());
    }

    /** A text of the notification that MyService shows. */
    private String notificationText(int id) {
        // contentView.apply inflates the notification's RemoteViews, so its text views can be read
        // like ordinary views.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1231);
        return ((TextView) notification.contentView.apply(app, null).findViewById(id)).getText().toString();
    }

    /** The button of the notification that MyService shows in the foreground. */
    private ImageView notificationButton() {
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, null).findViewById(R.id.notification_btn);
    }

    /** The image on that button. */
    private int notificationIcon() {
        // getCreatedFromResId gives the resource the drawable was made from, so the result
        // compares directly with R.drawable ids.
        return shadowOf(notificationButton().getDrawable()).getCreatedFromResId();
    }

    private File worldRadio(String name) {
        // An empty name gives the WorldRadio folder itself, which the seek-bar test creates.
        return new File(Environment.getExternalStorageDirectory(), "WorldRadio/" + name);
    }

    @Test
    public void favouritesAreAddedOnceAndRemovedByALongPress() {
        addStation("Jazz FM", radio.url());
        addStation("Smooth Jazz FM", radio.url());
        addStation("Jazz FM", radio.url());
        // Repeating a name only toasts, so the count below stays 2 and row 0 is still Jazz FM.
        assertEquals("Jazz FM is already a favourite", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Jazz FM", list().getAdapter().getItem(0));
        FavoriteStationDataBase dataBase = new FavoriteStationDataBase(app);
        // A separate database helper checks that the row with id 1 is stored; try-with-resources
        // closes the cursor before the helper is closed.
        try (Cursor station = dataBase.getStation(1)) {
            assertEquals(1, station.getCount());
        }
        dataBase.close();

        // The long-click listener is called directly on row 0, and the removal must reach both the
        // adapter and the database.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals(1, new FavoriteStationDataBase(app).getAllStations().size());
    }

    @Test
    public void aTappedFavouritePlaysWithItsNotificationAndTime() throws Exception {
        playStation();
        assertEquals("Jazz", text(R.id.station_name));
        // Between 1 and 9 seconds of play show as 00:01 to 00:09; 00:00 would mean the play timer
        // never started.
        assertTrue(text(R.id.play_time).matches("00:0[1-9]"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.layout.play_notification, notification.contentView.getLayoutId());
        assertEquals("Jazz", notificationText(R.id.notification_station));

        // Closing this station at once leaves a URL nothing answers on, so preparing it fails.
        LoopbackRadio offAir = new LoopbackRadio(null);
        offAir.close();
        addStation("Off air", offAir.url());
        tap(1, 500);
        // After the failure the service holds null_null and is not playing, the same state the
        // stop button leaves.
        assertEquals("null_null", service.getName());
        assertFalse(service.isPlay());
    }

    @Test
    public void theSongTitleIsShownOnTheScreenAndInTheNotification() {
        playStation();
        // The extra 2600 ms, on top of the 1300 ms in playStation, gives the periodic title update
        // time to run, as the 3000 ms wait after the change does.
        Host.run(2600);
        assertEquals("Artist - Title", text(R.id.meta_title));
        assertEquals("Artist - Title", notificationText(R.id.notification_metatitle));

        radio.title = "Station jingle";
        Host.run(3000);
        // A title such as "Station jingle" shows as Unknown on screen, while "Artist - Title"
        // shows as it is.
        assertEquals("Unknown", text(R.id.meta_title));
    }

    @Test
    public void stopPauseAndResumeReachThePlayer() {
        playStation();
        // PAUSE_PLAY and RESUME_PLAY are start-command actions of the service; setClass makes each
        // intent explicit.
        app.startService(new Intent("PAUSE_PLAY").setClass(app, MyService.class));
        Host.run(100);
        // A paused player's position must stay the same over 300 ms and grow again after resume.
        long paused = service.mp.getCurrentPosition();
        Host.run(300);
        assertEquals(paused, service.mp.getCurrentPosition());
        app.startService(new Intent("RESUME_PLAY").setClass(app, MyService.class));
        Host.run(300);
        assertTrue(service.mp.getCurrentPosition() > paused);

        View button = notificationButton();
        button.performClick();
        Host.run(100);
        assertFalse(service.isPlay());
        // Broadcasts are cleared first, so sent() only sees what the service sends during 3100 ms
        // of pause; no META_DATA means title updates stop while paused.
        shadowOf(app).clearBroadcastIntents();
        Host.run(3100);
        assertFalse(sent(MyService.META_DATA));
        button.performClick();
        Host.run(500);
        assertTrue(service.isPlay());

        click(R.id.stop_button);
        assertFalse(service.isPlay());
        assertEquals("null_null", service.getName());
    }

    @Test
    public void muteSilencesThePlayer() throws Exception {
        playStation();
        // leftVolume is a private field of the player, read through reflection to see what
        // setVolume last received.
        Field volume = service.mp.getClass().getDeclaredField("leftVolume");
        volume.setAccessible(true);
        click(R.id.mute_button);
        // The first mute click gives volume 0, and the second gives back 1.
        assertEquals(0f, volume.getFloat(service.mp), 0f);
        click(R.id.mute_button);
        assertEquals(1f, volume.getFloat(service.mp), 0f);
    }

    @Test
    public void recordsTheStationIntoWorldRadio() {
        // Recording with nothing playing sends STOP_TIMER at once and leaves the button labelled
        // Record.
        click(R.id.record_button);
        Host.run(300);
        assertTrue(sent(RecordService.STOP_TIMER));
        assertEquals("Record", text(R.id.record_button));

        playStation();
        click(R.id.record_button);
        Host.run(1100);
        assertTrue(text(R.id.record_time).matches("00:0[1-9]"));
        click(R.id.record_button);
        Host.run(200);
        assertTrue(sent(RecordService.STOP_TIMER));
        assertEquals("", text(R.id.record_time));
        // Stopping the recording leaves a non-empty file named after the station plus .mp3.
        assertTrue(worldRadio("Jazz.mp3").length() > 0);

        // A second recording of the same station goes to Jazz(1).mp3 instead of overwriting
        // Jazz.mp3.
        click(R.id.record_button);
        Host.run(500);
        click(R.id.record_button);
        assertTrue(worldRadio("Jazz(1).mp3").length() > 0);
    }

    /**
     * A hit clears every recorded broadcast, so a later call only sees new ones; a miss leaves
     * them in place.
     */
    private boolean sent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                shadowOf(app).clearBroadcastIntents();
                return true;
            }
        }
        return false;
    }

    @Test
    public void aRecordingPlaysWithASeekBar() throws Exception {
        // 200 frames from LoopbackRadio.frames make a file the test expects to last over 5000 ms.
        worldRadio("").mkdirs();
        try (FileOutputStream out = new FileOutputStream(worldRadio("Song.mp3"))) {
            out.write(LoopbackRadio.frames(200));
        }
        // The records button fills the same station_list with the files in WorldRadio.
        click(R.id.records_button);
        assertEquals("Song.mp3", list().getAdapter().getItem(0));
        tap(0, 1300);
        assertEquals(R.drawable.btn_pause, notificationIcon());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seek_bar);
        assertEquals(service.getDuration(), seekBar.getMax());
        assertTrue(seekBar.getMax() > 5000);
        // After about 1300 ms the progress is above 0 and below 4000, so the seek to 4000 below is
        // a forward jump.
        assertTrue(seekBar.getProgress() > 0 && seekBar.getProgress() < 4000);

        // The listener is called with fromUser true, as a drag would; one second later the
        // progress must be at 4000 or beyond.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        Host.run(1000);
        assertTrue(seekBar.getProgress() >= 4000);

        View button = notificationButton();
        button.performClick();
        Host.run(100);
        button.performClick();
        Host.run(500);
        assertTrue(service.isPlay());

        // The first Back empties the list without finishing the activity, and only the second Back
        // finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(0, list().getAdapter().getCount());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSleepTimerStopsPlayback() {
        playStation();
        type(R.id.minutes_input, "1");
        click(R.id.sleep_button);
        // A timer cancelled right after it is set must not stop playback, even once 61 seconds
        // pass on the main looper.
        click(R.id.sleep_cancel_button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Host.run(100);
        assertTrue(service.isPlay());

        click(R.id.sleep_button);
        // 30 of the 60 seconds leave about 30, and the pattern accepts 00:2x or 00:3x on either
        // side of that mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(text(R.id.countdown_time).matches("00:[23]\\d"));
        // 31 more seconds pass the minute, so the countdown reads 00:00 and playback has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Host.run(100);
        assertEquals("00:00", text(R.id.countdown_time));
        assertFalse(service.isPlay());
    }

    @Test
    public void theAlarmOpensTheAppAndPlaysAgain() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // With no favourite added, the alarm button schedules nothing.
        click(R.id.alarm_button);
        assertNull(alarms.peekNextScheduledAlarm());

        addStation("Jazz", radio.url());
        type(R.id.minutes_input, "1");
        click(R.id.alarm_button);
        // Cancelling from the screen and sending CANCEL_ALARM to AlarmService each leave no alarm
        // scheduled.
        click(R.id.alarm_cancel_button);
        assertNull(alarms.peekNextScheduledAlarm());
        click(R.id.alarm_button);
        Robolectric.buildService(AlarmService.class, new Intent(AlarmService.CANCEL_ALARM)).create().startCommand(0, 0);
        assertNull(alarms.peekNextScheduledAlarm());

        click(R.id.alarm_button);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The one minute typed becomes an elapsed-realtime wakeup 60000 ms ahead, within 1000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs(), 1000);
        assertEquals("Jazz", wakeUp(alarms, alarm));

        // With Blues played last, the next alarm plays Blues rather than Jazz, the first
        // favourite.
        addStation("Blues", radio.url());
        tap(1, 1000);
        click(R.id.stop_button);
        type(R.id.minutes_input, "1");
        click(R.id.alarm_button);
        assertEquals("Blues", wakeUp(alarms, alarms.peekNextScheduledAlarm()));
        assertEquals(R.drawable.btn_pause, notificationIcon());
    }

    /** Fires the alarm, opens what MyReceiver starts and gives the name then playing. */
    private String wakeUp(ShadowAlarmManager alarms, ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        Host.run(100);
        Intent started = shadowOf(app).getNextStartedActivity();
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from outside an activity
        // context.
        assertTrue(started.getBooleanExtra("radio.com.orbita.radio.ALARM", false));
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The started intent becomes the new activity held in the field, so the later helpers act
        // on it.
        activity = Host.launch(started);
        Host.run(1000);
        assertTrue(service.isPlay());
        return service.getName();
    }

    @Test
    public void aRefusedPurchaseKeepsTheAd() {
        // The refused purchase makes one getBuyIntent call and leaves both the ad and the
        // remove-ads button visible.
        click(R.id.remove_ads_button);
        Host.run(500);
        assertEquals(1, purchases);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remove_ads_button).getVisibility());

        ((MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).setAdFree(true);
        assertEquals(View.GONE, activity.findViewById(R.id.remove_ads_button).getVisibility());
    }
}
