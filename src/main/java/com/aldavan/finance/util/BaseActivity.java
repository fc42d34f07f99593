package com.aldavan.finance.util;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldavan.finance.R;
import com.aldavan.finance.util.common.T;

/**
 * Base of the screens that show the shared title bar (layout/title_bar).
 */
public class BaseActivity extends FragmentActivity {
	protected Activity act = this;
	protected ImageView top_webpageback;
	protected TextView top_rightbotton;

	public void common(Activity a, String title, String rightText) {
		common(a, title, rightText, true);
	}

	/**
	 * Fills the title bar; the right button shows only with a text, and the back image and its
	 * layout close the screen when backCloses is true.
	 */
	public void common(final Activity a, String title, String rightText, boolean backCloses) {
		((TextView) a.findViewById(R.id.top_title)).setText(title);
		top_webpageback = (ImageView) a.findViewById(R.id.top_webpageback);
		top_rightbotton = (TextView) a.findViewById(R.id.top_rightbotton);
		if (T.isStrEmpty(rightText)) {
			top_rightbotton.setVisibility(View.GONE);
		} else {
			top_rightbotton.setText(rightText);
			top_rightbotton.setVisibility(View.VISIBLE);
		}
		if (backCloses) {
			View.OnClickListener close = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					a.finish();
				}
			};
			top_webpageback.setOnClickListener(close);
			a.findViewById(R.id.webpagebacklayout).setOnClickListener(close);
		}
	}
}
