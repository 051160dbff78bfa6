/*
 * Supplies a ViewPager with three fixed drawables, each shown as a padded ImageView scaled with
 * CENTER_INSIDE. instantiateItem builds the view, adds it to the container and returns the view
 * itself as the page key. Because of that, isViewFromObject is a plain identity check, and
 * destroyItem removes the same object from the container.
 */
package com.welbebex.android.qbook.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.kiwadigital.android.qbook.R;

public class ImageAdapter extends PagerAdapter {

	 Context context;
	 private int[] GalImages = new int[] {
		 R.drawable.slice1, 
		 R.drawable.slice2, 
		 R.drawable.slice3
	 };
	 
	 public ImageAdapter(Context context){
	  this.context=context;
	 }
	 
	 @Override
	 public int getCount() {
	  return GalImages.length;
	 }

	 @Override
	 public boolean isViewFromObject(View view, Object object) {
	  return view == object;
	 }
	  
	 @Override
	 public Object instantiateItem(ViewGroup container, int position) {
	  ImageView imageView = new ImageView(context);
	  int padding = 5;
	  imageView.setPadding(padding, padding, padding, padding);
	  imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	  imageView.setImageResource(GalImages[position]);
	  // Inserted at index 0 of the container. The pager tells pages apart by the returned key, not
	  // by child order.
	  container.addView(imageView, 0);
	  return imageView;
	 }

	 @Override
	 public void destroyItem(ViewGroup container, int position, Object object) {
	  container.removeView((View) object);
	 }

}
