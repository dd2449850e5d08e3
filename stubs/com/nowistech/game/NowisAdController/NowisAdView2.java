/* Stand-in for the ad SDK's banner: no ad service, a solid placeholder showing its placement word. */
package com.nowistech.game.NowisAdController;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class NowisAdView2 extends TextView {
	public NowisAdView2(Context context, AttributeSet attrs, String placement) {
		super(context, attrs);
		setText(placement);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0xC6, 0x28, 0x28));
		setTextColor(Color.WHITE);
	}
}
