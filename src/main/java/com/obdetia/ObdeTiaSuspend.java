/*
 * Shows a countdown to an end time passed in by the launching intent, and closes itself once that
 * time is reached. onCreate works out the end Calendar and fills in the title, end-time and
 * next-schedule texts. It then starts a Runnable on a Handler that redraws the remaining time each
 * second and calls finish when the time runs out. Back and the optional home button both open the
 * home screen and stop the ticking, and onResume starts it again. The static thisActivity field
 * points at the live instance from the end of onCreate until onDestroy.
 */
package com.obdetia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Calendar;

public class ObdeTiaSuspend extends Activity {
	
	private static final String TAG = "ObdeTiaSuspend";
	/**
	 * Keys for the launching intent's extras. Int extras that are missing are read as 0.
	 */
	static final public String INTENT_START_HOUR = "start_hour";
	static final public String INTENT_START_MIN = "start_min";
	static final public String INTENT_END_HOUR = "end_hour";
	static final public String INTENT_END_MIN = "end_min";
	static final public String INTENT_END_SEC = "end_sec";
	static final public String INTENT_NEXT_HOUR = "next_hour";
	static final public String INTENT_NEXT_MIN = "next_min";
	static final public String INTENT_NEXT_SEC = "next_sec";
	static final public String INTENT_NEXT_NAME = "next_name";
	static final public String INTENT_NAME = "name";
	static final public String INTENT_IS_NEXT_DAY = "is_next_day";
	/**
	 * Opaque grey in ARGB, used to colour the digits of both time texts.
	 */
	public static final int COLOR_TIME = 0xFF808080;
	
	TextView tvTitle;
	TextView tvEndTime;
	TextView tvRemainTime;
	
	int nextHour;
	int nextMin;
	int nextSec;
	String nextName;
	
	TextView tvNextSchedule;
	
	Handler handler;
	Runnable runnable; 
	
	String name;
	
	int endHour;
	int endMin;
	int endSec;
	Calendar endTime;
	ImageButton buttonHome;
	TextView tvHome;
	
	/**
	 * Set only as the last step of onCreate and cleared in onDestroy, so it is null whenever no
	 * instance is alive.
	 */
	public static Activity thisActivity = null;
	
	private ServiceConnection connection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suspend_activity);
		
		Intent intent = getIntent();
		
		endHour = intent.getIntExtra(INTENT_END_HOUR, 0);
		endMin = intent.getIntExtra(INTENT_END_MIN, 0);
		endSec = intent.getIntExtra(INTENT_END_SEC, 0);
		nextName = intent.getStringExtra(INTENT_NEXT_NAME);
		// The next-schedule time is read only when a next name is present. Otherwise those fields
		// keep their default 0.
		if(nextName != null) {
			nextHour = intent.getIntExtra(INTENT_NEXT_HOUR, 0);
			nextMin = intent.getIntExtra(INTENT_NEXT_MIN, 0);
			nextSec = intent.getIntExtra(INTENT_NEXT_SEC, 0);
		}

		// end time already passed today, so it lies on the next day
		endTime = Calendar.getInstance();
		// Only hours and minutes are compared. At 14:31 with an end of 14:30, the time rolls over
		// to tomorrow. At 14:30:50 with an end of 14:30:20, it stays today, so the first tick sees
		// no time left and finishes.
		if(endTime.get(Calendar.HOUR_OF_DAY) > endHour || 
				(endTime.get(Calendar.HOUR_OF_DAY) == endHour && endTime.get(Calendar.MINUTE) > endMin)) {
			// The 24 hours are added before the sets, so the date moves forward while the sets
			// below overwrite the hour, minute and second.
			endTime.add(Calendar.HOUR_OF_DAY, 24);
		}
		endTime.set(Calendar.HOUR_OF_DAY, endHour);
		endTime.set(Calendar.MINUTE, endMin);
		endTime.set(Calendar.SECOND, endSec);
	
		tvEndTime = (TextView)findViewById(R.id.tv_end_time);
		tvRemainTime = (TextView)findViewById(R.id.tv_remain_time);
		SpannableStringBuilder spEndTime = new SpannableStringBuilder(
				String.format(": %02d:%02d", endHour, endMin)
				);
		// Characters 2 to 7 are the "HH:MM" after the ": " prefix; for example ": 07:05" is 7
		// characters long.
		spEndTime.setSpan(new ForegroundColorSpan(COLOR_TIME), 2, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvEndTime.setText(spEndTime);
		tvTitle = (TextView)findViewById(R.id.tv_title);
		name = intent.getStringExtra(INTENT_NAME);
		if(name != null && !name.equals("")) {
			String format = getResources().getString(R.string.text_display_name);
			// The name span assumes the formatted text matches the resource text up to %s, so the
			// name starts at startPos and runs for its own length.
			int startPos = format.indexOf("%s");
			int endPos = startPos + name.length();
			String title = String.format(format, name);
			SpannableStringBuilder sp = new SpannableStringBuilder(title);
			sp.setSpan(new ForegroundColorSpan(0xFFB22222), 
					startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTitle.setText(sp);
		} else {
			tvTitle.setText(R.string.noti_text);
		}
		handler = new Handler();
		runnable = new Runnable() {
			
			@Override
			public void run() {
				// Integer division truncates at each step. For example 3,725,400 ms gives 3725 s,
				// 62 min and 1 h, which shows as ": 01:02 05".
				long remainTime = endTime.getTimeInMillis() - System.currentTimeMillis();
				long second = remainTime/1000;
				long minute = second/60;
				long hour = minute/60;
				
				if(remainTime <= 0) {
					Log.d(TAG, "finish");
					finish();
				} else {
					// hour%100 keeps the hour to two digits, so the span from 2 to 10 always
					// covers "HH:MM SS".
					SpannableStringBuilder spRemainTime = new SpannableStringBuilder(
							String.format(": %02d:%02d %02d", hour%100, minute%60, second%60)
							+ getResources().getString(R.string.text_sec));
					spRemainTime.setSpan(new ForegroundColorSpan(COLOR_TIME), 
							2, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tvRemainTime.setText(spRemainTime);	
					// The runnable reposts itself every second until the finish branch runs or its
					// callbacks are removed.
					handler.postDelayed(runnable, 1000);
				}
			}
		};
		handler.postDelayed(runnable, 0);
		buttonHome = (ImageButton)findViewById(R.id.button_home);
		tvHome = (TextView)findViewById(R.id.tv_home);
		
		// When the preference is unset it reads as false, so the home button is shown by default.
		boolean isNoHome = PreferenceManager
				.getDefaultSharedPreferences(this)
				.getBoolean("pref_no_home", false);
		if(isNoHome) {
			buttonHome.setVisibility(View.GONE);
			tvHome.setVisibility(View.GONE);
		} else {
			buttonHome.setVisibility(View.VISIBLE);
			tvHome.setVisibility(View.VISIBLE);
			buttonHome.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					goHome();
				}
			});
		}
		
		tvNextSchedule = (TextView)findViewById(R.id.tv_next_schedule);
		String nextString;
		// A null or empty next name shows the "next" label followed by the "nothing" text.
		if(nextName != null && !nextName.equals("")) {
			nextString = String.format("%s %02d:%02d %s", 
					getResources().getString(R.string.text_next), 
					nextHour, nextMin, nextName);
		} else {
			nextString = getResources().getString(R.string.text_next) + " "
					+ getResources().getString(R.string.text_nothing);
		}
		tvNextSchedule.setText(nextString);
		
		thisActivity = this;
	}

	@Override
	public void onResume() {
		super.onResume();
		// goHome stops the countdown, so it goes on from here when the screen is back.
		handler.removeCallbacks(runnable);
		// Removing pending callbacks before posting keeps a single chain running. This matters
		// because onCreate has already posted one.
		handler.post(runnable);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();	
	}

	@Override
	public void onBackPressed() {
		goHome();
	}
	
	public void goHome() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_FORWARD_RESULT
				| Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(intent);
		// The activity is not finished here. It stays in the background until the end time or
		// destruction, and onResume restarts the countdown.
		handler.removeCallbacks(runnable);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "finished");
		thisActivity = null;

		// Pending ticks are cancelled so that none runs after destruction.
		if(handler != null && runnable != null) {
			handler.removeCallbacks(runnable);
		}
	}
}
