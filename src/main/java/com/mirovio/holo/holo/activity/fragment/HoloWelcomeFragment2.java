/*
 * Inflates the second welcome guide page on each call and keeps no state.
 */
package com.mirovio.holo.holo.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirovio.holo.holo.R;

public class HoloWelcomeFragment2 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_holo_welcome_guide2,container, false);
    }
}
