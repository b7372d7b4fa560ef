/*
 * Final welcome guide page: it fades in an entry button and, when the button is tapped, moves on
 * to the main screen. onCreateView inflates the layout, then initEntryButton finds the button and
 * attaches a three second alpha animation, and startAnimations sets the listeners and schedules
 * the animation to start 2.5 seconds later. That order matters, since startAnimations uses the
 * button and the animation created by initEntryButton.
 */
package com.mirovio.holo.holo.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.activity.MainActivity;

public class HoloWelcomeFragment3 extends Fragment {
    private View rootView;
    private Button entryButton;
    private AlphaAnimation fadeAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_holo_welcome_guide3,container, false);
        initEntryButton();
        startAnimations();
        return rootView;
    }

    private void startAnimations() {
        fadeAnimation.setAnimationListener(new Animation.AnimationListener(){

            @Override
            public void onAnimationStart(Animation animation) {
                // Making the button visible when the fade starts lets it appear from fully
                // transparent rather than popping in at the end.
                entryButton.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                entryButton.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
        entryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MainActivity.class);
                Bundle options = ActivityOptionsCompat.makeCustomAnimation(getActivity(),
                        android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
                // Clears forced fullscreen on this window before the switch to the main screen.
                getActivity().getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                startActivity(intent, options);
                // Called right after startActivity so the app's own fade animations replace the
                // default transition.
                getActivity().overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                // Finishing the host activity keeps the guide out of the back stack.
                getActivity().finish();

            }
        });

        /** 延时2.5秒开始动画**/
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fadeAnimation.start();

            }
        }, 2500);
    }


    // view 准备
    private void initEntryButton() {
        entryButton = (Button) rootView.findViewById(R.id.bt_fragment_welcome3_entry);
        fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeAnimation.setDuration(3000);
        // setAnimation only attaches the animation; it runs when the delayed runnable calls start,
        // so the button is fully opaque about 5.5 seconds after the view is created.
        entryButton.setAnimation(fadeAnimation);
    }
}
