/*
 * Shows a guide made of four full-screen images followed by an empty page, all inside a
 * LinearScrollView. When the scroll callback reports screen 4, it opens MainActivity and finishes
 * itself, so the guide does not stay on the back stack.
 */
package com.aldavan.finance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aldavan.finance.util.ui.ILinearScrollCallback;
import com.aldavan.finance.util.ui.LinearScrollView;

public class GuideActivity extends Activity {
	
	private LinearScrollView mScrollView;
	private String mAction;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.guide);
		mScrollView = (LinearScrollView) findViewById(R.id.linearScrollView);
		mAction = getIntent().getAction();
		initWidget();
	}

	private void initWidget() {
		int[] guideImages = { R.drawable.guide1, R.drawable.guide2, R.drawable.guide3, R.drawable.guide4 };
		for (int i = 0; i < guideImages.length; i++) {
			ImageView img = new ImageView(this);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			img.setLayoutParams(lp);
			// FIT_XY stretches each image to fill the page, ignoring its aspect ratio.
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setImageResource(guideImages[i]);
			mScrollView.addView(img);
		}
		
		// Blank fifth child. Swiping past the last image lands on it, and with screens counted
		// from zero its index is the 4 checked below.
		ImageView img = new ImageView(this);
		mScrollView.addView(img);
		mScrollView.setOnScrollCallback(new ILinearScrollCallback() {
			
			@Override
			public void LinearScrollCallback(int currentScreen) {
				if (currentScreen == 4) {
					Intent i = new Intent().setClass(GuideActivity.this, MainActivity.class);
					GuideActivity.this.startActivity(i);
					GuideActivity.this.finish();
				} 
			}
		});
	}
}
