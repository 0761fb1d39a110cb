package radio.com.orbita.radio;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part (Host), launches MainActivity and prints what its screen shows.
 * It asserts nothing; the plain test run leaves it out (mvn -B test -Dtest=StartApp runs it).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host.start(new PlayStoreBillingService());
        MainActivity activity = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Host.run(1000);
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
        // get gives null when the flag was never stored, so this line tells an unwritten value
        // apart from false.
        System.out.println("ad_free stored: " + activity.getSharedPreferences("radio.com.orbita.radio.PREFERENCES",
                Context.MODE_PRIVATE).getAll().get(MainActivity.AD_FREE));
        Host.stop();
    }

    private static void print(View view, String indent) {
        // A view without an id prints no name, and one with an id prints its resource entry name,
        // such as #adView.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        // Text views add their text in quotes, and any view that is invisible or gone is marked
        // hidden.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + shown);
        // Children print depth-first with two more spaces of indent per level, so the output
        // follows the layout's nesting.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
