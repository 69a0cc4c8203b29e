/*
 * Animates a number counting up to a target in a text view. A caller sets the target with
 * setIntNumber or setFloatNumber, which also chooses integer or float mode and derives a start
 * value. The caller may then set the duration and calls start, which runs a ValueAnimator and
 * writes each frame's value as text. state marks a running animation, so start is ignored until
 * the last frame clears state and calls the end listener.
 */
package com.caldario.epaper.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.caldario.epaper.modules.me.navigation.DataFormatUtils;

import java.text.DecimalFormat;

/**
 * 数字跳动视图
 * 
 */
public class RiseNumberTextView extends AppCompatTextView
{

	/**
	 * End value, shared by the setters' start-value rule and read again on the last frame in float
	 * mode.
	 */
	private float targetValue;
	/** 0：停止；1：跳动中 */
	private int state = 0;
	/** 初始值 */
	private float startValue;
	/** 持续时间 (毫秒) */
	private long duration = 1500;
	/** 模式 1 int 2 float */
	private int mode = 2;
	/** 动画结束监听 */
	private OnEndListener onEndListener = null;

	// 位数阈值
	static final int THRESHOLDS[] =
	{ 9, 99, 999, 9999, 99999, 999999, 9999999, 99999999, 999999999,
			Integer.MAX_VALUE };
	/**
	 * Two fixed decimals with at least one integer digit, so 3.5 shows as '3.50'.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("##0.00");

	public RiseNumberTextView(Context context)
	{
		super(context);
	}

	public RiseNumberTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RiseNumberTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * True from start until the animator's final update frame.
	 */
	public boolean isRunning()
	{
		return state == 1;
	}

	/**
	 * 浮点数跳动动画
	 */
	private void animateFloat()
	{
		ValueAnimator animator = ValueAnimator.ofFloat(startValue, targetValue);
		animator.setDuration(duration);

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				// Uses decimalFormat, which is set at field initialisation.
				String tvContent = decimalFormat.format(Float
						.parseFloat(valueAnimator.getAnimatedValue().toString()));
				// Each frame's value is parsed back from its string and reformatted, so every
				// frame shows two decimals.
				setText(tvContent);
				if (valueAnimator.getAnimatedFraction() >= 1)
				{
					state = 0;
					// On the last frame the state clears, the text becomes DataFormatUtils'
					// formatting of the exact target, and the listener fires.
					setText(DataFormatUtils.formatFloat(targetValue));
					if (onEndListener != null)
					{
						onEndListener.onEnd();
					}
				}
			}
		});
		animator.start();
	}

	/**
	 * 整数跳动动画
	 */
	private void animateInt()
	{
		// Both values are cast to int; in integer mode setIntNumber has already made them whole.
		ValueAnimator animator = ValueAnimator.ofInt(new int[] { (int) startValue,
				(int) targetValue });
		animator.setDuration(duration);

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				String tvContent = valueAnimator.getAnimatedValue().toString();
				setText(tvContent);
				if (valueAnimator.getAnimatedFraction() >= 1)
				{
					state = 0;
					if (onEndListener != null)
					{
						onEndListener.onEnd();
					}
				}
			}
		});
		animator.start();
	}

	/**
	 * Counts decimal digits by finding the first threshold not below x. For example, 12345 passes
	 * 9 through 9999 and stops at 99999, index 4, returning 5. Any x up to 9, negatives included,
	 * returns 1, and Integer.MAX_VALUE as the last threshold ends the loop for every int.
	 */
	static int digitCount(int x)
	{
		int base = 0;

		while (true)
		{
			if (x <= THRESHOLDS[base])
			{
				break;
			}
			base++;
		}

		base++;
		return base;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// Only runs for views inflated from a layout. Views built in code keep the field's format.
		decimalFormat = new DecimalFormat("##0.00");
	}

	/**
	 * 开始跳动
	 */
	public void start()
	{
		// A second start while running is ignored, so the current animation keeps its values.
		if (isRunning())
			return;
		state = 1;
		if (mode == 1)
		{
			animateInt();
		} else
		{
			animateFloat();
		}
	}

	/**
	 * 设置浮点类型的结束值 
	 * 
	 */
	public RiseNumberTextView setFloatNumber(float targetValue)
	{
		this.targetValue = targetValue;
		mode = 2;
		// Targets above 1000 start 10^(digits-2) below the target, so only the tail is animated:
		// 12345 starts at 11345 and 1500 at 1400. Other targets start at half, for example 7.5
		// starts at 3.75.
		if (targetValue > 1000)
		{
			startValue = targetValue
					- (float) Math.pow(10, digitCount((int) targetValue) - 2);
		} else
		{
			startValue = targetValue / 2;
		}

		return this;
	}

	/**
	 * 设置int型的结束值 
	 * 
	 */
	public RiseNumberTextView setIntNumber(int targetValue)
	{
		this.targetValue = targetValue;
		mode = 1;
		// Same start rule. Here targetValue / 2 is integer division before widening, so 7 starts
		// at 3.
		if (targetValue > 1000)
		{
			startValue = targetValue
					- (float) Math.pow(10, digitCount(targetValue) - 2);
		} else
		{
			startValue = targetValue / 2;
		}

		return this;
	}

	/**
	 * 设置动画持续时间 
	 * 
	 */
	public RiseNumberTextView setDuration(long duration)
	{
		// Only affects animations started after this call.
		this.duration = duration;
		return this;
	}

	/**
	 * 设置结束的监听
	 * 
	 */
	public void setOnEnd(OnEndListener onEndListener)
	{
		this.onEndListener = onEndListener;
	}

	/**
	 * 动画结束监听
	 * 
	 */
	public interface OnEndListener
	{
		void onEnd();
	}

}
