/*
 * Supplies a fragment pager with one FragmentImageView per tutorial drawable. getItem creates a
 * new fragment for the image at the requested position, and getCount returns the array length. As
 * a result, positions 0 to 4 are the only valid ones.
 */
package com.welbebex.android.qbook.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.views.FragmentImageView;

public class TutorialAdapter extends FragmentStatePagerAdapter {

	public int[] resourcesIds = {
			R.drawable.tutorial1,
			R.drawable.tutorial2,
			R.drawable.tutorial3,
			R.drawable.tutorial4,
			R.drawable.tutorial5,
	};

	public TutorialAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int pos) {
		// A new fragment is created on each call. The state adapter decides when pages are
		// recreated.
		FragmentImageView imageList = FragmentImageView.newInstance();
		imageList.setImageList(resourcesIds[pos]);
		return imageList;
	}

	@Override
	public int getCount() {
		return resourcesIds.length;
	}

}
