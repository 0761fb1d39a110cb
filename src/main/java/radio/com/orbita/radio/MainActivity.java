/*
 * Hosts the radio's MainFragment screen and hides its banner ad once an in-app product is owned.
 * On creation it starts the Checkout billing session, asks for owned purchases of ITEM_ID, binds
 * the Play billing service and loads a banner ad. It then checks the storage and phone-state
 * permissions before placing the fragment. The adFree field holds the ad-free state: it is saved
 * to private SharedPreferences and passed to whichever fragment registered through the
 * OnBackPressed/OnPurchase callbacks. A makePurchase broadcast starts the purchase flow, and a
 * successful purchase hides the banner.
 */
package radio.com.orbita.radio;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.database.FirebaseDatabase;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;

public class MainActivity extends AppCompatActivity implements ServiceConnection, View.OnTouchListener,
        MainFragment.OnBackPressed, MainFragment.OnPurchase {

    private static final String TAG = "MainFragment";

    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to
     * checkPermission's request.
     */
    private static final int MY_PERMISSIONS_REQUEST = 12300;
    /**
     * Set when the billing service connects and cleared when it disconnects; onDestroy unbinds
     * only while it is non-null.
     */
    IInAppBillingService mService;
    /**
     * Fragment registered through setPurchaseFragment or setSelectedFragment; it gets back presses
     * and ad-free updates, and stays null until one registers.
     */
    MainFragment mainFragment;
    private ImageView backgroundImage;
    /**
     * Read from the launching intent's extras in startFragment and copied into the fragment's
     * arguments.
     */
    boolean alarm = false;
    /**
     * Starts false; only InventoryCallback and PurchaseListener change it, and startFragment
     * copies its value at that moment into the fragment's arguments.
     */
    boolean adFree = false;
    /**
     * Checkout bound to this activity and the application's shared Billing; started in onCreate
     * and stopped in onDestroy.
     */
    private final ActivityCheckout mCheckout = Checkout.forActivity(this, MyApplication.get().getBilling());
    private Inventory mInventory;

    /**
     * Key used both in the fragment's argument bundle and in the preferences file.
     */
    public static final String AD_FREE = "ad_free";
    public static final String AD_FREE_ACTION = "ad_free_action";

    /**
     * SKU of the in-app product whose ownership turns ads off; used for both the inventory query
     * and the purchase request.
     */
    private static final String ITEM_ID = "radio_no_ads";

    private AdView adView;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IInAppBillingService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        }catch (RuntimeException e){
            e.printStackTrace();
        }


        // The session is started before the purchase flow and inventory are made from it; the flow
        // created here is the one the broadcast receiver later fetches with getPurchaseFlow.
        mCheckout.start();
        mCheckout.createPurchaseFlow(new PurchaseListener());
        mInventory = mCheckout.makeInventory();
        // The result is delivered to InventoryCallback, which decides the banner's visibility and
        // the stored ad-free value.
        mInventory.load(Inventory.Request.create()
                .loadAllPurchases()
                .loadSkus(ProductTypes.IN_APP, ITEM_ID), new InventoryCallback());


        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.activity_main);

        // Binds the in-app billing service explicitly by package; onServiceConnected stores its
        // interface.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);

        // The banner is set up here; InventoryCallback and PurchaseListener later show or hide it
        // by visibility and use adView directly.
        if (!adFree) {
            MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");

            adView = findViewById(R.id.adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);


        }
        // Runs after setContentView so that fragment_container exists when startFragment replaces
        // its content.
        checkPermission();
    }


    /**
     * Builds a new MainFragment with the alarm flag from the launch intent (false when absent) and
     * the current adFree value, then replaces whatever is in fragment_container. Later changes to
     * adFree reach the fragment only through setAdFree.
     */
    private void startFragment() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            Log.v(TAG, "MainActivity/bundle: " + b);
            alarm = b.getBoolean("radio.com.orbita.radio.ALARM", false);
        }
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putBoolean("radio.com.orbita.radio.ALARM", alarm);
        fragmentBundle.putBoolean(AD_FREE, adFree);
        MainFragment fragment = new MainFragment();
        fragment.setArguments(fragmentBundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();

    }

    private void setFragmentArgument() {
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putBoolean("radio.com.orbita.radio.ALARM", alarm);
        fragmentBundle.putBoolean(AD_FREE, adFree);
        MainFragment fragment = new MainFragment();
        fragment.setArguments(fragmentBundle);
    }


    private void checkPermission() {
        // Runtime permissions apply only above Lollipop MR1 (API 22); on older devices they are
        // granted at install, so the fragment starts directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // The request is made again after a refusal, when a rationale should be shown for
                // the write permission; the fragment starts once the result grants it.
                ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST);
            } else {
                startFragment();
            }
        } else {
            startFragment();
        }
    }

    /**
     * Only logs down and up events; returning false leaves the event unconsumed so the view's own
     * handling still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                Log.v(TAG, "action_Down");
                break;
            }
            case MotionEvent.ACTION_UP: {
                Log.v(TAG, "action_Up");
                break;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // Requires at least three results and checks only the first, which belongs to
                // WRITE_EXTERNAL_STORAGE in the requested array. For example, {granted, denied,
                // denied} starts the fragment, while an empty array closes the activity.
                if (grantResults.length > 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startFragment();
                } else {
                    finish();
                }
                return;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }


    @Override
    public void onBackPressed() {
        // The fragment decides first: when it returns false the press is consumed, and with no
        // registered fragment the default back handling runs.
        if (mainFragment == null || mainFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void setPurchaseFragment(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    @Override
    public void setSelectedFragment(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checkout sees the result first so the purchase started from the receiver can complete
        // and reach PurchaseListener.
        mCheckout.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }





    @Override
    protected void onStart() {
        super.onStart();

        // Listens for the broadcast that starts the ad-free purchase.
        registerReceiver(purchaseBroadcastReceiver, new IntentFilter("radio.com.orbita.radio.makePurchase"));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(purchaseBroadcastReceiver);
        // Releases the billing session started in onCreate; the service is unbound only if it
        // connected.
        mCheckout.stop();
        if (mService != null) {
            unbindService(this);
        }
    }

    /**
     * Waits until Checkout is ready, then requests ITEM_ID through the purchase flow made in
     * onCreate, so the outcome arrives via onActivityResult at PurchaseListener.
     */
    BroadcastReceiver purchaseBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "purchaseBroadcastReceiver/onReceive");

            if (adFree) {
                Toast.makeText(getApplicationContext(), "Already purchased adFree", Toast.LENGTH_SHORT).show();
            }

            mCheckout.whenReady(new Checkout.EmptyListener() {
                @Override
                public void onReady(BillingRequests requests) {
                    requests.purchase(ProductTypes.IN_APP, ITEM_ID, null, mCheckout.getPurchaseFlow());
                }
            });
        }
    };

    /**
     * Applies the loaded inventory. If billing is unsupported, or ITEM_ID is not owned, adFree
     * becomes false and is saved. If ITEM_ID is owned, the banner is hidden and adFree becomes
     * true. In each case a registered fragment is told the new value.
     */
    private class InventoryCallback implements Inventory.Callback {
        @Override
        public void onLoaded(Inventory.Products products) {
            final Inventory.Product product = products.get(ProductTypes.IN_APP);
            if (!product.supported) {
                Log.v(TAG, "onLoaded/not supported");
                adFree = false;
                // Saved under AD_FREE in the app's private preferences file; apply writes
                // asynchronously.
                SharedPreferences sharedPreferences = getSharedPreferences("radio.com.orbita.radio.PREFERENCES", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(AD_FREE, adFree);
                editor.apply();

                if (mainFragment != null) {
                    mainFragment.setAdFree(adFree);
                }
                // billing is not supported, user can't purchase anything
                return;
            }
            if (product.isPurchased(ITEM_ID)) {
                Log.v(TAG, "onLoaded/isPurchased");
                // user bought the ad-free item,
                // disable advertisements
                adView.setVisibility(View.GONE);
                adFree = true;
                if (mainFragment != null) {
                    mainFragment.setAdFree(adFree);
                }
                return;
            } else {
                Log.v(TAG, "onLoaded/not Purchased");
                adView.setVisibility(View.VISIBLE);
                adFree = false;
                SharedPreferences sharedPreferences = getSharedPreferences("radio.com.orbita.radio.PREFERENCES", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(AD_FREE, adFree);
                editor.apply();

                if (mainFragment != null) {
                    mainFragment.setAdFree(adFree);
                }
                // user hasn't bought the ad-free item yet,
                // keep showing advertisements
                return;
            }
        }
    }

    /**
     * Called by the purchase flow when a purchase completes: hides the banner, saves adFree as
     * true and forwards it to any registered fragment.
     */
    private class PurchaseListener extends EmptyRequestListener<Purchase> {
        @Override
        public void onSuccess(@Nonnull final Purchase result) {
            adView.setVisibility(View.GONE);
            adFree = true;
            Log.v(TAG, "payment sucsesfull");
            SharedPreferences sharedPreferences = getSharedPreferences("radio.com.orbita.radio.PREFERENCES", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(AD_FREE, adFree);
            editor.apply();

            if (mainFragment != null) {
                mainFragment.setAdFree(adFree);
            }
        }
    }



}
