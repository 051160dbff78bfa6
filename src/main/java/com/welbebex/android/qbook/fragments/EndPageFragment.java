package com.welbebex.android.qbook.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.activities.QbookMainActivity;

public class EndPageFragment extends Fragment
{
    /**
     * Multiplier for base pixel sizes. It is 0.0 when the fragment was created without newInstance
     * and has no arguments, and then every scaled size below becomes 0.
     */
    private double scaleFactor;
    
    /**
     * Every size set in onCreateView is a base pixel value multiplied by this factor. It is kept in
     * the arguments too, so a fragment recreated on rotation still has it.
     */
    public static EndPageFragment newInstance(final double scaleFactor)
    {
        EndPageFragment f = new EndPageFragment();
        f.scaleFactor = scaleFactor;
        Bundle args = new Bundle();
        args.putDouble("ScaleFactor", scaleFactor);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The framework keeps the arguments when it recreates the fragment but does not keep the
        // field, so the arguments take precedence over the value newInstance set directly.
        if (getArguments() != null) {
            scaleFactor = getArguments().getDouble("ScaleFactor");
        }
    	final boolean useChapter = QBookApplication.getConfigManager().useChapterInsteadOfLanguage();
        final int orientation = getResources().getConfiguration().orientation;
        final boolean isPortraitMode = (orientation == Configuration.ORIENTATION_PORTRAIT);
    	final View endPageView;
    	if ( isPortraitMode ) {
    		endPageView = inflater.inflate(R.layout.endpage_portrait_layout, container, false);
    	} else {
    		endPageView = inflater.inflate(R.layout.endpage_landscape_layout, container, false);
    	}
        // Chapter mode stops here: no button is resized and no listener is attached.
        if ( useChapter ) return endPageView;

        View v = null;
        Button kiwaLink = null;
        // Portrait only resizes the single store button, with no click listener, and kiwaLink
        // stays null. With scaleFactor 0.5 the int casts truncate: width 539*0.5=269.5 becomes
        // 269, height 173*0.5=86.5 becomes 86, and the top margin is 325.
        if ( isPortraitMode ) {
        	v = inflater.inflate(R.layout.endpage_portrait_layout, container, false);
            ImageButton btnPlayStore = (ImageButton) v.findViewById(R.id.btnPlayStore);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnPlayStore.getLayoutParams();
            params.width = (int) (539 * scaleFactor);
            params.height = (int) (173 * scaleFactor);
            params.topMargin = (int) (650 * scaleFactor);
        } else {
	    	// The second and third store buttons may be missing from the landscape layout, hence
	    	// the null checks below; the first button is assumed to be present.
	    	v = inflater.inflate(R.layout.endpage_landscape_layout, container, false);
	    	ImageButton btnPlayStore = (ImageButton) v.findViewById(R.id.btnPlayStore);
	    	ImageButton btnPlayStore2 = (ImageButton) v.findViewById(R.id.btnPlayStore2);
	    	ImageButton btnPlayStore3 = (ImageButton) v.findViewById(R.id.btnPlayStore3);
            kiwaLink = (Button) v.findViewById(R.id.btnKiwaLink);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnPlayStore.getLayoutParams();
            params.width = (int) (300 * scaleFactor);
            params.height = (int) (351 * scaleFactor);
            params.topMargin = (int) (165 * scaleFactor);
            
	    	// Read once and shared by all three listeners: button n opens playStoreItems[n-1] and
	    	// does nothing when the array has fewer than n entries.
	    	final String[] playStoreItems = QBookApplication.getConfigManager().playStoreItems();
            btnPlayStore.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	if ( playStoreItems.length > 0 ) {
	                	try {
	                        String uri = playStoreItems[0].replace("http://play.google.com/store/apps/", "market://");
	                        uri = uri.replace("http://play.google.com/store/", "market://");
	                    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	                	} catch (android.content.ActivityNotFoundException e) {
	                		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreItems[0])));
	                	}
                	}
                }
            });

            if ( btnPlayStore2 != null ) {
	            params = (RelativeLayout.LayoutParams) btnPlayStore2.getLayoutParams();
	            params.width = (int) (300 * scaleFactor);
	            params.height = (int) (351 * scaleFactor);
	            params.topMargin = (int) (165 * scaleFactor);
	            // Only the second button gets left and right margins, 48 base pixels on each side.
	            params.leftMargin = (int) (48 * scaleFactor);
	            params.rightMargin = (int) (48 * scaleFactor);

	            btnPlayStore2.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	if ( playStoreItems.length > 1 ) {
		                	try {
		                        String uri = playStoreItems[1].replace("http://play.google.com/store/apps/", "market://");
		                        uri = uri.replace("http://play.google.com/store/", "market://");
		                    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		                	} catch (android.content.ActivityNotFoundException e) {
		                		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreItems[1])));
		                	}
	                	}
	                }
	            });
            }
            
            if ( btnPlayStore3 != null ) {
	            params = (RelativeLayout.LayoutParams) btnPlayStore3.getLayoutParams();
	            params.width = (int) (300 * scaleFactor);
	            params.height = (int) (351 * scaleFactor);
	            params.topMargin = (int) (165 * scaleFactor);

	            btnPlayStore3.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	if ( playStoreItems.length > 2 ) {
		                	try {
		                        String uri = playStoreItems[2].replace("http://play.google.com/store/apps/", "market://");
		                        uri = uri.replace("http://play.google.com/store/", "market://");
		                    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		                	} catch (android.content.ActivityNotFoundException e) {
		                		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreItems[2])));
		                	}
	                	}
	                }
	            });
            }
        }
                
        // Only the landscape branch assigns kiwaLink, so portrait never gets this listener.
        if ( kiwaLink != null ) {
            kiwaLink.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent myMainPage = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.storybook-studio.example"));
                    // Uses the hosting activity at click time, so the fragment must still be
                    // attached when the button is tapped.
                    getActivity().startActivity(myMainPage);
                }
            });
        }
        
        return v;
    }
    
	/**
	 * onActivityCreated runs after onCreateView has returned the unchanged chapter layout, and the
	 * cast requires the host to be a QbookMainActivity.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if ( QBookApplication.getConfigManager().useChapterInsteadOfLanguage() ) {
			QbookMainActivity activity = (QbookMainActivity)getActivity();
			activity.getLanguages();
		}
	}
}
