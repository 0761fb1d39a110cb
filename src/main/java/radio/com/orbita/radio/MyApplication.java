package radio.com.orbita.radio;

import android.app.Application;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.Billing;

/**
 * Holds the one Billing object of the process, which every activity checkout shares.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    /**
     * No public key ships with the app. Checkout refuses an empty key, so this placeholder stands
     * in its place; being no key, it lets no purchase pass verification.
     */
    private static final String PUBLIC_KEY = "no-public-key";

    private Billing billing;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        billing = new Billing(this, new Billing.DefaultConfiguration() {
            @Nonnull
            @Override
            public String getPublicKey() {
                return PUBLIC_KEY;
            }
        });
    }

    public static MyApplication get() {
        return instance;
    }

    public Billing getBilling() {
        return billing;
    }
}
