/*
 * Inflates the record_controller layout without attaching it to the container, leaving that to the
 * fragment manager; the fragment holds no state or behaviour beyond this.
 */
package com.welbebex.android.qbook.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.kiwadigital.android.qbook.R;

public class RecordControllerFragment extends Fragment {
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.record_controller, container, false);
    }
}
