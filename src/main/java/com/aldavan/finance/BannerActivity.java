/*
 * Shows a swipeable full-screen gallery. The ARRAY extra is parsed into urls, and a PagerAdapter
 * makes one ImageView per URL, loaded by Glide with a placeholder. The pager opens at the POSITION
 * extra, or at page 0 without it. Tapping any page finishes the activity.
 */
package com.aldavan.finance;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Full-screen viewer of a project's images (extra ARRAY, a JSON array of URLs), opened at extra
 * POSITION; tapping an image closes it.
 */
public class BannerActivity extends Activity {
	JSONArray urls = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_banner);
		try {
			// If the extra does not parse as a JSON array, the exception is printed and urls stays
			// the empty array from its initializer, so the pager has no pages.
			urls = new JSONArray(getIntent().getStringExtra("ARRAY"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ViewPager pager = (ViewPager) findViewById(R.id.banner_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.length();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Identity comparison works because instantiateItem returns the ImageView itself
				// as the page key, and destroyItem removes that same view.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(BannerActivity.this);
				Glide.with(BannerActivity.this).load(urls.optString(position))
						.placeholder(R.drawable.def_zc_show).into(image);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setCurrentItem(getIntent().getIntExtra("POSITION", 0));
	}
}
