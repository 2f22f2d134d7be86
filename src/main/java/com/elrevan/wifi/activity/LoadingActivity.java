/*
 * Shows a spinning image for a fixed time and then closes itself. The wait is the "time" int
 * extra, or 10000 ms when that extra is absent. A Handler posted during creation calls finish when
 * the delay ends.
 */
package com.elrevan.wifi.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.elrevan.wifi.R;
import com.elrevan.wifi.base.BaseActivity;

public class LoadingActivity extends BaseActivity {
    private RotateAnimation loadingAnimation;
    private ImageView loadingImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading_relative);
        // The cast requires R.anim.rotating to be a single rotate animation, or this line throws
        // ClassCastException.
        loadingAnimation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotating);
        LinearInterpolator interpolator = new LinearInterpolator();
        loadingImage = (ImageView) findViewById(R.id.image_loading);
        // A linear interpolator keeps the rotation at a constant speed instead of easing in and
        // out.
        loadingAnimation.setInterpolator(interpolator);
        loadingImage.startAnimation(loadingAnimation);
        int waitTime = getIntent().getIntExtra("time", 10000);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, waitTime);
    }

    @Override
    protected void onDestroy() {
        // Stops the rotation before the activity is torn down.
        if (loadingImage != null) {
            loadingImage.clearAnimation();
        }
        super.onDestroy();
    }
}
