/*
 * Stand-in for the Mobile Ads SDK's ad request: an empty request, built as the SDK's is.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
