/*
 * Shows the three fixed strings in mTitles as a ListView, with each row built from the
 * submenu_paint layout. The layout is inflated in onCreateView, and the list, adapter and click
 * listener are bound in onViewCreated once the view exists. Each tap passes the zero-based row
 * position on to selectItem.
 */
package com.welbebex.android.qbook.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.kiwadigital.android.qbook.R;

public class FragmentMenu extends Fragment {

	private String[] mTitles = { "Cheese", "Pepperoni", "Black Olives" };

	private ListView mListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mListView = (ListView) view.findViewById(R.id.list_view);

		// Set the adapter for the list view
		mListView.setAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.submenu_paint, mTitles));

		// Set the list's click listener
		mListView.setOnItemClickListener(new DrawerItemClickListener());

	}

	/**
	 * Declared as an inner class so it can reach the fragment's private selectItem; position 0 is
	 * the first title, "Cheese".
	 */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}

	private void selectItem(int position) {
	}
}
