/*
 * Text field that paints an icon bitmap at its top-left corner before drawing its text, so the
 * text lies over it. The icon comes from the starticon attribute as a raw resource id, or from the
 * login_phoneid drawable when that is 0. Each draw forces top-left gravity and decodes the icon
 * again.
 */
package com.aldavan.finance;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;

public class MyEditText extends EditText {
	private Paint paint;
	/**
	 * Raw resource id read from attributes. It stays 0 with the one-argument constructor, which
	 * selects the default icon.
	 */
	int starticon = 0;
	Drawable imageDrawable = null;
	private Context context;

	public MyEditText(Context context) {
		super(context);
		this.context = context;
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.MyEditText);
		// The starticon attribute holds the raw resource id of the icon; 0 means use the default.
		starticon = typedArray.getInt(R.styleable.MyEditText_starticon, 0);
		typedArray.recycle();
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.MyEditText);
		starticon = typedArray.getInt(R.styleable.MyEditText_starticon, 0);
		typedArray.recycle();
	}

	/**
	 * Renders a drawable at its intrinsic size onto a new bitmap. It uses RGB_565 when the
	 * drawable reports opaque and ARGB_8888 otherwise, so transparency is kept. The drawable needs
	 * a positive intrinsic width and height, as createBitmap rejects zero or negative sizes.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(),
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		paint = this.getPaint();
		paint.setColor(Color.GRAY);

		int height = this.getLineHeight();
		int paddingtop = this.getPaddingTop();
		int paddingleft = this.getPaddingLeft();
		int textsize = (int) this.getTextSize();
		this.setGravity(Gravity.TOP|Gravity.LEFT);
		// Any id of 0 or below falls back to the default drawable.
		if (starticon > 0) {

			InputStream is = this.getResources().openRawResource(starticon);

			if (is != null) {

				Bitmap bitmap = BitmapFactory.decodeStream(is);
				try {
					// The stream can be closed before drawing because decodeStream has already
					// read the whole image into the bitmap.
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				canvas.drawBitmap(bitmap, 0, 0, paint);
			}
		} else {

			Resources res = context.getResources();

			Drawable img = res.getDrawable(R.drawable.login_phoneid);
			Bitmap bitmap = drawableToBitmap(img);
			canvas.drawBitmap(bitmap, 0, 0, paint);
		}

		// Called last so the text is drawn over the icon.
		super.onDraw(canvas);
	}

}
