package radio.com.orbita.radio;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The main screen, shown by MainActivity once the permissions are granted.
 */
public class MainFragment extends Fragment {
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
        void setSelectedFragment2(MainFragment mainFragment);
    }

    boolean alarm;
    boolean adFree;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnBackPressed) {
            ((OnBackPressed) context).setSelectedFragment(this);
        }
        if (context instanceof OnPurchase) {
            ((OnPurchase) context).setSelectedFragment2(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            alarm = arguments.getBoolean("radio.com.orbita.radio.ALARM", false);
            adFree = arguments.getBoolean(MainActivity.AD_FREE, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    public void setAdFree(boolean adFree) {
        this.adFree = adFree;
    }

    /**
     * True lets the activity go back as usual.
     */
    public boolean onBackPressed() {
        return true;
    }
}
