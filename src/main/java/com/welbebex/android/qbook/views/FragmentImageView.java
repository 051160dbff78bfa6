/*
 * newInstance gives the fragment an empty arguments bundle. setImageList stores the drawable id in
 * it before the view is built, and onCreateView reads the id back from there.
 */
package com.welbebex.android.qbook.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/** Shows one drawable, fitted to the page; the drawable id is kept in the arguments. */
public class FragmentImageView extends Fragment {

    private static final String ARG_DRAWABLE = "drawable";

    public static FragmentImageView newInstance() {
        FragmentImageView fragment = new FragmentImageView();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void setImageList(int drawable) {
        // Relies on the bundle from newInstance; a fragment made with the bare constructor has no
        // arguments here.
        getArguments().putInt(ARG_DRAWABLE, drawable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // With no id stored, getInt returns 0.
        imageView.setImageResource(getArguments().getInt(ARG_DRAWABLE));
        return imageView;
    }
}
