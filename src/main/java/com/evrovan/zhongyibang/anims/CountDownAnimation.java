/*
 * Runs a countdown inside the given layout, starting at 60. Each animate() call hides the
 * newcheckcode button, shows the reset_checkcode block, and decrements the counter shown in the
 * time text. isComplete() turns true once the counter reaches zero. complete(), and stop() through
 * it, restore 60 and swap the two views back.
 */
package com.evrovan.zhongyibang.anims;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmerix.patient.R;

public class CountDownAnimation extends Animation {

	private RelativeLayout view;
	private LinearLayout countDown;
	private Button newCheckBtn;

	private TextView timeText;
	private int interval;
	private int initTime;
	private int time;

	public CountDownAnimation(RelativeLayout view, int interval) { 
		this.view = view; 
		this.interval = interval; 
		newCheckBtn = (Button) view.findViewById(R.id.newcheckcode);
		countDown = (LinearLayout) view.findViewById(R.id.reset_checkcode);
		timeText = (TextView) view.findViewById(R.id.time);
		initTime = 60;
		time = initTime;
	} 

	@Override
	public void stop() {
		complete();
	}

	@Override
	public void animate() {
		if(newCheckBtn.isShown()) {
			newCheckBtn.setVisibility(View.GONE);
		}
		if(! countDown.isShown()) {
			countDown.setVisibility(View.VISIBLE);
		}
		// The counter is decremented before it is shown, so the first tick displays 59. After 60
		// calls it shows 0 and isComplete() becomes true.
		time --; 
		timeText.setText(time + ""); 
	} 
	@Override
	public void complete() {
		time = initTime;
		timeText.setText(initTime + "");
		countDown.setVisibility(View.GONE);
		newCheckBtn.setVisibility(View.VISIBLE);
	} 

	@Override
	public int getInterval() {
		return interval;
	}

	@Override
	public boolean isComplete() { 
		return time <= 0; 
	}
}
