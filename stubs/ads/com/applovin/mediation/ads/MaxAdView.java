// Stand-in for the AppLovin MAX SDK (not served here): only the members AdsManager calls.
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A banner view. Empty until loadAd, then it holds one plain grey bar with the word "Ad", 50dp
 * high and full width. The bar carries its own background, since callers make this view
 * transparent.
 */
public class MaxAdView extends FrameLayout {
    public MaxAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExtraParameter(String key, String value) {
        // Nothing to configure in the stand-in.
    }

    public void loadAd() {
        // A second load keeps the bar already shown.
        if (getChildCount() > 0) return;

        TextView bar = new TextView(getContext());
        bar.setText("Ad");
        bar.setTextColor(Color.parseColor("#333333"));
        bar.setBackgroundColor(Color.parseColor("#DDDDDD"));
        bar.setGravity(Gravity.CENTER);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                getResources().getDisplayMetrics());
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    public void startAutoRefresh() {
        // The stand-in never refreshes.
    }

    public void stopAutoRefresh() {
        // The stand-in never refreshes.
    }
}
