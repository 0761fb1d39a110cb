/*
 * Stand-in for the Mobile Ads SDK's banner: once an ad is loaded it shows a plain "Ad" placeholder
 * (dark text on a yellow band) where the banner would be.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(255, 213, 79));
        setTextColor(Color.BLACK);
        setText("Ad");
    }
}
