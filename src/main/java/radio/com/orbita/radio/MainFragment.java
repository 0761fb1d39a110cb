/*
 * Runs the main screen: it lists either the favourite stations from FavoriteStationDataBase or the
 * files under <external storage>/WorldRadio, turns list taps into calls on the bound MyService,
 * and turns button presses into intents for the timer, alarm and record services. It also shows
 * what those services broadcast back. onStart starts and binds MyService and registers the
 * receiver, and onStop undoes both and clears myService, so each use of the service first checks
 * it for null. The showRecords flag picks which list is filled, and a list position indexes
 * records or stations to match, because showList refills that array together with the adapter.
 */
package radio.com.orbita.radio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The main screen, shown by MainActivity once the permissions are granted. It is bound to
 * MyService for playback and sends commands to RecordService, TimerService and AlarmService.
 */
public class MainFragment extends Fragment implements View.OnClickListener {
    /**
     * Tag for the log line written when an alarm launch starts playback.
     */
    private static final String TAG = "MainFragment";

    /**
     * The activity hears of the fragment when it is attached, and hands back presses to it.
     */
    public interface OnBackPressed {
        void setSelectedFragment(MainFragment mainFragment);
    }

    /**
     * The activity hears of the fragment when it is attached, and tells it the purchase state.
     */
    public interface OnPurchase {
        void setPurchaseFragment(MainFragment mainFragment);
    }

    /**
     * MyService marks playback of a recording with RECORDS_LIST; favourites are FAVORITES_LIST.
     */
    private static final int FAVORITES_LIST = 0;
    /**
     * Compared with the first element of MyService.getPlay() to tell a playing recording from a
     * station.
     */
    static final int RECORDS_LIST = 5;

    /**
     * Read from the arguments in onCreate and used up once in onServiceConnected, which clears it.
     */
    boolean alarm;
    /**
     * When true, setAdFree hides the remove-ads button.
     */
    boolean adFree;
    /**
     * Flipped on each mute press. It starts false and is never read from the service.
     */
    private boolean muted;
    /**
     * Flipped by record() and cleared by the STOP_TIMER broadcast, so it follows the service even
     * when the recording ends on its own.
     */
    private boolean recording;
    /**
     * Picks the list contents, and with them whether a row position means an index into records or
     * into stations.
     */
    private boolean showRecords;

    private MyService myService;
    private FavoriteStationDataBase dataBase;
    /**
     * Rebuilt by showList in the same order as the adapter rows, so a row position is a valid
     * index.
     */
    private ArrayList<Radio> stations = new ArrayList<>();
    /**
     * Starts empty so a click handler never meets null before showList runs.
     */
    private File[] records = new File[0];

    private TextView stationName, metaTitle, playTime, recordTime, countdownTime;
    private EditText nameInput, urlInput, minutesInput;
    private Button muteButton, recordButton, removeAdsButton;
    private SeekBar seekBar;
    private ListView listView;

    /**
     * Hands this fragment to the activity through whichever of the two interfaces it implements,
     * so the activity can pass back presses and purchase results.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnBackPressed) {
            ((OnBackPressed) context).setSelectedFragment(this);
        }
        if (context instanceof OnPurchase) {
            ((OnPurchase) context).setPurchaseFragment(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments may be absent, in which case alarm and adFree both stay false.
        Bundle arguments = getArguments();
        if (arguments != null) {
            alarm = arguments.getBoolean(AlarmService.ALARM, false);
            adFree = arguments.getBoolean(MainActivity.AD_FREE, false);
        }
        dataBase = new FavoriteStationDataBase(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view must be looked up before setAdFree and showList run below, since they use
        // removeAdsButton and listView.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        stationName = view.findViewById(R.id.station_name);
        metaTitle = view.findViewById(R.id.meta_title);
        playTime = view.findViewById(R.id.play_time);
        recordTime = view.findViewById(R.id.record_time);
        countdownTime = view.findViewById(R.id.countdown_time);
        nameInput = view.findViewById(R.id.station_name_input);
        urlInput = view.findViewById(R.id.station_url_input);
        minutesInput = view.findViewById(R.id.minutes_input);
        muteButton = view.findViewById(R.id.mute_button);
        recordButton = view.findViewById(R.id.record_button);
        removeAdsButton = view.findViewById(R.id.remove_ads_button);
        seekBar = view.findViewById(R.id.seek_bar);
        listView = view.findViewById(R.id.station_list);

        // All ten buttons share this fragment as listener, and onClick tells them apart by id.
        int[] buttons = {R.id.add_button, R.id.stop_button, R.id.mute_button, R.id.record_button, R.id.records_button,
                R.id.sleep_button, R.id.sleep_cancel_button, R.id.alarm_button, R.id.alarm_cancel_button, R.id.remove_ads_button};
        for (int button : buttons) {
            view.findViewById(button).setOnClickListener(this);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Taps that come before the service is bound are dropped.
                if (myService == null) {
                    return;
                }
                if (showRecords) {
                    // A recording is played by its file path, with its file name as the title.
                    myService.play(records[position].getAbsolutePath(), records[position].getName());
                } else {
                    playFavorite(position);
                }
                showStation();
            }
        });
        // A long press deletes a favourite. On a recording it returns false, leaving the press
        // unhandled.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                if (showRecords) {
                    return false;
                }
                // Deletes by name and then rebuilds the list, so stations and the rows stay
                // aligned after the removal.
                dataBase.deleteStation(stations.get(position).getName());
                showList();
                return true;
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The receiver's setProgress calls also land here with fromUser false. Without
                // this check, each tick would seek playback to the position it just reported.
                if (fromUser && myService != null) {
                    myService.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // Applies a flag that setAdFree may have stored before the button existed.
        setAdFree(adFree);
        showList();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starting the service before binding keeps it running after onStop unbinds, so playback
        // outlives the screen.
        Intent service = new Intent(getActivity(), MyService.class);
        getActivity().startService(service);
        getActivity().bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);

        // Listens for playback time and song titles from MyService, record time and record end
        // from RecordService, and the sleep countdown from TimerService.
        IntentFilter filter = new IntentFilter(MyService.PLAY_TIMER);
        filter.addAction(MyService.META_DATA);
        filter.addAction(RecordService.TIMER);
        filter.addAction(RecordService.STOP_TIMER);
        filter.addAction(TimerService.COUNTDOWN_TIMER);
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
        // Unbinding does not call onServiceDisconnected, so myService is cleared here by hand.
        getActivity().unbindService(serviceConnection);
        myService = null;
    }

    /**
     * May run before onCreateView. Then the button is still null and only the flag is kept, to be
     * applied when the view is built.
     */
    public void setAdFree(boolean adFree) {
        this.adFree = adFree;
        if (removeAdsButton != null) {
            removeAdsButton.setVisibility(adFree ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Back while the recordings show returns to the favourites; otherwise true lets the activity
     * go back as usual.
     */
    public boolean onBackPressed() {
        // Returns false when it has handled back itself by going from the recordings to the
        // favourites.
        if (showRecords) {
            showRecords = false;
            showList();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_button:
                addStation();
                break;
            case R.id.stop_button:
                if (myService != null) {
                    myService.stop();
                }
                break;
            case R.id.mute_button:
                if (myService != null) {
                    // Flips the local flag and pushes it to the service, then relabels the button
                    // to show the next action.
                    muted = !muted;
                    myService.setMute(muted);
                    muteButton.setText(muted ? "Unmute" : "Mute");
                }
                break;
            case R.id.record_button:
                record();
                break;
            case R.id.records_button:
                showRecords = true;
                showList();
                break;
            case R.id.sleep_button:
                Intent timer = new Intent(getActivity(), TimerService.class);
                timer.setAction("START_TIMER");
                // The minutes entry becomes milliseconds: for example, 15 gives 15 × 60000 =
                // 900000 ms.
                timer.putExtra(TimerService.COUNTDOWN_TIMER, minutes() * DateUtils.MINUTE_IN_MILLIS);
                getActivity().startService(timer);
                break;
            case R.id.sleep_cancel_button:
                Intent cancelTimer = new Intent(getActivity(), TimerService.class);
                // Cancelling is signalled by an extra rather than an action, and the shown
                // countdown is cleared at once.
                cancelTimer.putExtra(TimerService.STOP_TIMER, true);
                getActivity().startService(cancelTimer);
                countdownTime.setText("");
                break;
            case R.id.alarm_button:
                Intent alarmIntent = new Intent(getActivity(), AlarmService.class);
                alarmIntent.setAction(AlarmService.SET_ALARM);
                // Like the sleep timer, the alarm delay is the minutes entry in milliseconds.
                alarmIntent.putExtra(AlarmService.ALARM, minutes() * DateUtils.MINUTE_IN_MILLIS);
                getActivity().startService(alarmIntent);
                break;
            case R.id.alarm_cancel_button:
                Intent cancelAlarm = new Intent(getActivity(), AlarmService.class);
                cancelAlarm.setAction(AlarmService.CANCEL_ALARM);
                getActivity().startService(cancelAlarm);
                break;
            case R.id.remove_ads_button:
                // Sends the purchase request as a broadcast with this action string.
                getActivity().sendBroadcast(new Intent("radio.com.orbita.radio.makePurchase"));
                break;
        }
    }

    /**
     * An empty entry counts as 0 minutes. Otherwise the trimmed text is parsed, so " 5 " gives 5.
     */
    private long minutes() {
        String text = minutesInput.getText().toString().trim();
        return text.isEmpty() ? 0 : Long.parseLong(text);
    }

    private void addStation() {
        String name = nameInput.getText().toString();
        // Names are the key: an already saved name is refused with a toast and nothing is stored.
        // The URL is not checked.
        if (dataBase.checkFavorite(name)) {
            Toast.makeText(getContext(), name + " is already a favourite", Toast.LENGTH_SHORT).show();
            return;
        }
        Radio radio = new Radio();
        radio.setName(name);
        radio.setUrl(urlInput.getText().toString());
        radio.setFavorite(true);
        dataBase.insertStation(radio);
        nameInput.setText("");
        urlInput.setText("");
        showList();
    }

    /**
     * Needs the bound service, because a new recording takes its URL and name from what is playing
     * now.
     */
    private void record() {
        if (myService == null) {
            return;
        }
        Intent record = new Intent(getActivity(), RecordService.class);
        if (recording) {
            record.setAction(RecordService.STOP_RECORD);
        } else {
            record.setAction(RecordService.START_RECORD);
            record.putExtra(RecordService.RECORD_URL, myService.getUrl());
            record.putExtra(RecordService.RECORD_NAME, myService.getName());
            // Only the start path relabels the button. It is set back to "Record" when the
            // STOP_TIMER broadcast arrives.
            recordButton.setText("Stop record");
        }
        // The flag flips before the intent goes out, so a second press sends STOP_RECORD.
        recording = !recording;
        getActivity().startService(record);
    }

    /**
     * The favourites, or the files in <external storage>/WorldRadio.
     */
    private void showList() {
        ArrayList<String> names = new ArrayList<>();
        if (showRecords) {
            // listFiles gives null when the folder is missing or cannot be read, and that becomes
            // an empty list.
            File[] files = new File(Environment.getExternalStorageDirectory(), "WorldRadio").listFiles();
            records = files == null ? new File[0] : files;
            // Sorted so row order, and with it each position, is stable between refreshes.
            Arrays.sort(records);
            for (File file : records) {
                names.add(file.getName());
            }
        } else {
            // Replaces stations, so that click and long-click positions refer to this fresh list.
            stations = dataBase.getAllStations();
            for (Radio radio : stations) {
                names.add(radio.getName());
            }
        }
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
    }

    private void playFavorite(int position) {
        Radio radio = stations.get(position);
        // Passes the list kind and row position along with the name and URL.
        myService.play(radio.getName(), radio.getUrl(), FAVORITES_LIST, position, null);
    }

    private void showStation() {
        // Both null and the name "null_null" are shown as a blank name.
        String name = myService == null ? null : myService.getName();
        stationName.setText(name == null || name.equals("null_null") ? "" : name);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to MyService's local binder to reach the service object directly.
            myService = ((MyService.LocalBinder) service).getService();
            showStation();
            // Started by the alarm: play the last station again, else the first favourite.
            if (alarm) {
                // Cleared first, so a later reconnect does not start playback again.
                alarm = false;
                Log.v(TAG, "MainFragment/alarm: play");
                // A stored URL means a station was played before, so that one resumes. Otherwise
                // the first favourite plays, which onCreateView has already loaded.
                if (myService.getUrl() != null) {
                    myService.play();
                } else if (!stations.isEmpty()) {
                    playFavorite(0);
                }
                showStation();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            myService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case MyService.PLAY_TIMER:
                    // For a recording, the extra is a position in ms that also drives the seek
                    // bar. For a station, it is seconds played.
                    long time = intent.getLongExtra(MyService.PLAY_TIMER, 0);
                    // A recording reports its position in ms, a station the seconds played.
                    if (myService != null && myService.getPlay()[0] == RECORDS_LIST) {
                        seekBar.setMax((int) myService.getDuration());
                        seekBar.setProgress((int) time);
                        // For example, 83500 ms sets the bar to 83500 and is shown as 83 s,
                        // "01:23".
                        time = time / 1000;
                    }
                    playTime.setText(DateUtils.formatElapsedTime(time));
                    showStation();
                    break;
                case MyService.META_DATA:
                    metaTitle.setText(intent.getStringExtra(MyService.META_DATA));
                    break;
                case RecordService.TIMER:
                    // The extra is whole seconds: 125 shows "02:05".
                    recordTime.setText(DateUtils.formatElapsedTime(intent.getLongExtra(RecordService.TIMER, 0)));
                    break;
                case RecordService.STOP_TIMER:
                    // The recording has ended, so the button and flag go back to the idle state.
                    recording = false;
                    recordButton.setText("Record");
                    recordTime.setText("");
                    break;
                case TimerService.COUNTDOWN_TIMER:
                    long left = intent.getLongExtra(TimerService.COUNTDOWN_TIMER, 0);
                    // The countdown arrives in ms: 90000 becomes 90 s and shows "01:30".
                    countdownTime.setText(DateUtils.formatElapsedTime(left / 1000));
                    break;
            }
        }
    };
}
