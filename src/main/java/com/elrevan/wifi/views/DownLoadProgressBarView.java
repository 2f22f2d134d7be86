/*
 * A ProgressBar that paints an optional caption centered over the bar. setText stores the string
 * and calls postInvalidate, which is safe from any thread. onDraw first lets the bar draw itself,
 * then paints the caption in white at 12sp.
 */
package com.elrevan.wifi.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

import com.elrevan.wifi.R;

@SuppressLint("DrawAllocation")
public class DownLoadProgressBarView extends ProgressBar {

	/** 绘制文字的画笔 */
	private Paint mPaint;

	private Paint.FontMetrics fm;

	private String str;

	public DownLoadProgressBarView(Context context) {
		this(context, null);
	}

	public DownLoadProgressBarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DownLoadProgressBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	@Override
	public void setProgress(int progress) {
		super.setProgress(progress);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A null or empty caption leaves only the plain bar drawn.
		if ("".equals(str) || str == null) {

		} else {

			//文字大小
			int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources()
					.getDisplayMetrics());
			//设置文字大小
			mPaint.setTextSize(textSize);
			//设置画笔颜色
			mPaint.setColor(getResources().getColor(R.color.white));
			fm = mPaint.getFontMetrics();

			// Centers the text box vertically: for a height of 40, ascent -11 and descent 3, the
			// baseline is 20 - 3 + 7 = 24, so the glyphs span 13 to 27 around the center at 20.
			float baseline = getHeight() / 2 - fm.descent + (fm.descent - fm.ascent) / 2;
			//画上文字
			canvas.drawText(str, (getMeasuredWidth() - mPaint.measureText(str)) / 2, baseline, mPaint);
		}

	}

	private void initView() {
		//实例化Paint
		mPaint = new Paint();
		//设置抗锯齿
		mPaint.setAntiAlias(true);
		//设置绘制颜色
		mPaint.setColor(Color.WHITE);
	}

	/**
	 * 设置进度条的文字
	 * @param string
	 */
	public void setText(String string) {

		str = string;
		// 重绘
		postInvalidate();
	}

}
