/*
 * Inflates the first welcome guide page and keeps the inflated view in a field; it holds no other
 * state or behaviour.
 */
package com.mirovio.holo.holo.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirovio.holo.holo.R;

public class HoloWelcomeFragment1 extends Fragment {

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_holo_welcome_guide1,container, false);
        return rootView;
    }
}
