/*
 * Shows a swipeable sequence of full-screen images. onCreate adds one ImageView per resource in
 * the list from BaseApp to a ViewFlipper and routes the flipper's touches to a GestureDetector.
 * Flings move the flipper back or forward with slide animations. The index field tracks the
 * 1-based position, so the sequence stops at either end instead of wrapping.
 */
package com.tornevex;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.tornevex.app.BaseApp;
import com.tornevex.util.Log;

public class NewFeature extends Activity implements ViewSwitcher.ViewFactory,View.OnTouchListener {
	private static final Integer[] IMAGE_LIST =BaseApp.getImageList();
	/**
	 * 1-based position of the visible image, kept between 1 and IMAGE_LIST.length by onFling.
	 */
	private int index = 1;
	ViewFlipper switcher;
	GestureDetector mGesture = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newfeature);
		switcher = (ViewFlipper)findViewById(R.id.switcher); 
		for(int i=0;i<IMAGE_LIST.length;i++){
			ImageView iv = new ImageView(this);
			iv.setBackgroundResource(IMAGE_LIST[i]);
			switcher.addView(iv);
		}
		switcher.setOnTouchListener(this);
		mGesture = new GestureDetector(this, new GestureListener());
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean flag = false;
		switch (view.getId()) {
		case R.id.switcher:
			System.out.println("this is the gesture");
			// Because onDown returns true, the down event is consumed here, which keeps the rest
			// of the gesture coming to this listener so flings can be detected.
			flag = mGesture.onTouchEvent(event);
			break;
		}
		return flag;
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.i("TEST", "onDoubleTap");
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			Log.i("TEST", "onDown");
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			Log.i("TEST", "onFling:velocityX = " + velocityX + " velocityY"
					+ velocityY);
			// A positive X velocity is a rightward swipe and goes back one image; e.g. at index 1
			// nothing happens, at index 3 it drops to 2 and shows the previous child.
			if (velocityX > 0) {
				if(index>1){
					index = index - 1;
					switcher.setInAnimation(getApplicationContext(), R.anim.push_right_in);
					switcher.setOutAnimation(getApplicationContext(), R.anim.push_right_out);
					switcher.showPrevious();
				}
			} else {
				// Any other fling, including zero X velocity, advances up to the last image: with
				// 4 images, index 4 stops here.
				if(index<IMAGE_LIST.length) {
					index = index + 1;
					switcher.setInAnimation(getApplicationContext(), R.anim.push_left_in);
					switcher.setOutAnimation(getApplicationContext(), R.anim.push_left_out);
					switcher.showNext();
				}
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Log.i("TEST", "onLongPress");
			super.onLongPress(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			Log.i("TEST", "onScroll:distanceX = " + distanceX + " distanceY = "
					+ distanceY);
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.i("TEST", "onSingleTapUp");
			return super.onSingleTapUp(e);
		}

	}

	/**
	 * Builds a full-size ImageView for the ViewSwitcher.ViewFactory interface; the flipper in this
	 * activity gets its children from onCreate instead.
	 */
	@Override
	public View makeView() {
		ImageView i = new ImageView(this);
        i.setLayoutParams(new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return i;
	} 
}
