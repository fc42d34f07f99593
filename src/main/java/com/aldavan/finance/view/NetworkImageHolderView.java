/*
 * A banner holder makes one centre-cropped ImageView in createView and fills it in UpdateUI, so
 * createView must run first; each holder serves a single view.
 */
package com.aldavan.finance.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.aldavan.finance.R;
import com.bigkoo.convenientbanner.Holder;
import com.bumptech.glide.Glide;

/**
 * One banner page: an image loaded from its URL.
 */
public class NetworkImageHolderView implements Holder<String> {
	private ImageView imageView;

	@Override
	public View createView(Context context) {
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return imageView;
	}

	@Override
	public void UpdateUI(Context context, int position, String data) {
		// Glide shows the placeholder drawable until the image at the URL arrives.
		Glide.with(context).load(data).placeholder(R.drawable.def_zc_show).into(imageView);
	}
}
