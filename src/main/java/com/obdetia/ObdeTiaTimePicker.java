/*
 * Runs the screen for adding or editing one timed entry: a label, start and end times, weekdays, a
 * color and an optional end date. The "value_request_code" extra picks add or edit mode, and edit
 * mode fills the widgets from the intent's extras. Both time pickers redraw the horizontal graph
 * on every change through updateTimeGraph. The date dialog shares endDate and the cancelMode flag
 * with its "no set" button. saveData checks the input, may stop ObdeTiaService for an entry that
 * is running, and returns the values as result extras.
 */
package com.obdetia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obdetia.service.ObdeTiaService;
import com.obdetia.timeobj.ParcelableTimeObjList;
import com.obdetia.timeobj.TimeObj;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ObdeTiaTimePicker extends Activity{
	private static final String TAG = "ObdeTiaTimePicker";
	
	/**
	 * The same id is passed to showDialog, onCreateDialog and onPrepareDialog, so all three must
	 * agree on it.
	 */
	private static final int DIALOG_ID_DATE_PICKER = 4096;
	
	/**
	 * Both values are the additive term of a LightingColorFilter on the day buttons (see the loop
	 * in onCreate and buttonToggle).
	 */
	static final int COLOR_SELECTED = 0xFFFF6400;
	static final int COLOR_NORMAL = 0xFF222222;
	
	/**
	 * saveData passes this value to setResult. It hides the inherited Activity.RESULT_OK, so a
	 * caller has to compare against this field.
	 */
	static final int RESULT_OK = 4096;
	
	/**
	 * Holds a resolved ARGB color, not a resource id. It stays 0 only until onCreate picks red or
	 * the color stored in the entry.
	 */
	int mColor = 0;
	
	StartTimeListener startTimeListener;
	EndTimeListener endTimeListener;
	
	ObdeTiaHorizontalGraphView horizontalGraphView;

	EditText etLabel;
	
	TimePicker timePickerStart;
	/**
	 * Set only in edit mode, from the intent. confirmService reads these stored values, not the
	 * pickers' current values.
	 */
	int startHour = 0;
	int startMin = 0;
	
	TimePicker timePickerEnd;
	int endHour = 0;
	int endMin = 0;
	
	/**
	 * Both arrays are indexed Monday = 0 through Sunday = 6. buttonDaysIsChecked holds the live
	 * selection that is saved.
	 */
	Button[] buttonDays;
	boolean[] buttonDaysIsChecked;
	/**
	 * Filled only in edit mode, with the entry's days as they were stored. confirmService uses it
	 * to tell whether the entry runs today.
	 */
	boolean[] isDay = new boolean[7];
	
	ImageButton buttonColor;
	
	Button buttonOK;
	Button buttonCancel;
	Button buttonSetDate;
	
	/**
	 * Set by the "no set" button so the date callback that may follow right after it does not
	 * store a date again.
	 */
	boolean cancelMode = false;
	
	boolean isAddEntry;
	/**
	 * null means the entry has no end date, and saveData then leaves out the "end_date" extra.
	 */
	Date endDate = null;
	TextView tvEndDate;
	
	ProgressBar progressBarTime;
	String current_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timepicker_activity);
		
		etLabel = (EditText)findViewById(R.id.et_label);
		timePickerStart = (TimePicker)findViewById(R.id.tp_start);
		timePickerEnd = (TimePicker)findViewById(R.id.tp_end);
		tvEndDate = (TextView)findViewById(R.id.tv_end_date);

		// Hides the soft keyboard when the start picker is first touched. Returning false lets the
		// picker still handle the touch itself.
		timePickerStart.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
				return false;
			}
		});
		
		startTimeListener = new StartTimeListener();
		timePickerStart.setOnTimeChangedListener(startTimeListener);
		endTimeListener = new EndTimeListener();
		timePickerEnd.setOnTimeChangedListener(endTimeListener);
		
		// Check request_code for edit_mode
		Intent intent = getIntent();
		// REQUEST_CODE_TIME_PICKER_ADD opens the screen in add mode and
		// REQUEST_CODE_TIME_PICKER_UPDATE in edit mode. Any other code, including a missing one,
		// falls through to edit mode.
		int requestCode = intent.getIntExtra("value_request_code", 0);
		
		// Starts as edit mode, so only REQUEST_CODE_TIME_PICKER_ADD switches to add mode.
		isAddEntry = false;
		switch(requestCode) {
		case ObdeTiaFragmentTimeSet.REQUEST_CODE_TIME_PICKER_ADD:
			isAddEntry = true;
			break;
		case ObdeTiaFragmentTimeSet.REQUEST_CODE_TIME_PICKER_UPDATE:
			isAddEntry = false;
			break;
		default:
			break;
		}
		
		buttonOK = (Button)findViewById(R.id.button_ok);
		buttonCancel = (Button)findViewById(R.id.button_cancel);
		
		buttonOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveData();
			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
				
		buttonColor = (ImageButton) findViewById(R.id.button_color);
		// Builds and shows the color dialog first, then wires its seven swatch buttons. Each tap
		// builds a new dialog from a freshly inflated layout.
		buttonColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	            LayoutInflater li = getLayoutInflater();
				View layoutView = li.inflate(R.layout.color_dialog, null);
				
	            final AlertDialog colorDialog = new AlertDialog.Builder(ObdeTiaTimePicker.this)
				.setTitle(R.string.dialog_select_color)
				.setView(layoutView)
				.setNegativeButton(R.string.button_cancel  , new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
				
				// Every swatch shares this listener. It stores the resolved color, shows the
				// matching swatch on buttonColor and closes the dialog. An unknown id changes
				// nothing but still closes the dialog.
				View.OnClickListener colorListener = new View.OnClickListener() {
					public void onClick(View v) {
						int id = v.getId();
						if(id==R.id.btn1) {
							mColor = getResources().getColor(R.color.red);
							buttonColor.setImageResource(R.drawable.shape_color_red);
						} else if(id==R.id.btn2) {
							mColor = getResources().getColor(R.color.orange);
							buttonColor.setImageResource(R.drawable.shape_color_orange);
						} else if(id==R.id.btn3) {
							mColor = getResources().getColor(R.color.yellow);
							buttonColor.setImageResource(R.drawable.shape_color_yellow);
						} else if(id==R.id.btn4) {
							mColor = getResources().getColor(R.color.green);
							buttonColor.setImageResource(R.drawable.shape_color_green);
						} else if(id==R.id.btn5) {
							mColor = getResources().getColor(R.color.blue);
							buttonColor.setImageResource(R.drawable.shape_color_blue);
						} else if(id==R.id.btn6) {
							mColor = getResources().getColor(R.color.indigo);
							buttonColor.setImageResource(R.drawable.shape_color_indigo);
						} else if(id==R.id.btn7) {
							mColor = getResources().getColor(R.color.violet);
							buttonColor.setImageResource(R.drawable.shape_color_violet);
						}
						colorDialog.dismiss();
					}
				};
				
				Button button;
				button = (Button) layoutView.findViewById(R.id.btn1);
				button.setOnClickListener(colorListener);
				button = (Button) layoutView.findViewById(R.id.btn2);
				button.setOnClickListener(colorListener);
				button = (Button) layoutView.findViewById(R.id.btn3);
				button.setOnClickListener(colorListener);
				button = (Button) layoutView.findViewById(R.id.btn4);
				button.setOnClickListener(colorListener);
				button = (Button) layoutView.findViewById(R.id.btn5);
				button.setOnClickListener(colorListener);
				button = (Button) layoutView.findViewById(R.id.btn6);
				button.setOnClickListener(colorListener);
				button = (Button) layoutView.findViewById(R.id.btn7);
				button.setOnClickListener(colorListener);
			}
		});
		
		
		// By default Monday to Friday are selected and the weekend is not. Edit mode overwrites
		// this from the extras.
		buttonDaysIsChecked = new boolean[]{true, true, true, true, true, false, false};
		
		buttonDays = new Button[]{(Button) findViewById(R.id.button_mon),
				(Button) findViewById(R.id.button_tue),
				(Button) findViewById(R.id.button_wed),
				(Button) findViewById(R.id.button_thu),
				(Button) findViewById(R.id.button_fri),
				(Button) findViewById(R.id.button_sat),
				(Button) findViewById(R.id.button_sun)
				};
		
		buttonSetDate = (Button)findViewById(R.id.button_set_date);
		buttonSetDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_ID_DATE_PICKER);
			}
		});
		
		horizontalGraphView = (ObdeTiaHorizontalGraphView)findViewById(R.id.horizontal_graph);
		
		// Add mode starts at the current full hour and ends one hour later. For example, at 14:37
		// the start is 14:00 and the end is 15:00.
		if(isAddEntry) { // isAddEntry
			int currHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			timePickerStart.setCurrentHour(currHour);
			timePickerStart.setCurrentMinute(0);
			
			// Adding 1 to 23 would give 24, which is not a valid hour, so from 23 o'clock the end
			// becomes 23:59.
			if(currHour >= 23) {
				timePickerEnd.setCurrentHour(currHour); // 최대 시간은 23시
				timePickerEnd.setCurrentMinute(59);  // 59 분
			} else {
				timePickerEnd.setCurrentHour(currHour+1);
				timePickerEnd.setCurrentMinute(0);
			}
			mColor = getResources().getColor(R.color.red);
		} else { // isAddEntry
			buttonOK.setText(R.string.dialog_modify);
			
			etLabel.setText(intent.getStringExtra("name"));
			
			// If the extras are missing, the times fall back to 8:00 and 9:00.
			startHour = intent.getIntExtra("start_hour", 8);
			startMin = intent.getIntExtra("start_min", 0);
			timePickerStart.setCurrentHour(startHour);
			timePickerStart.setCurrentMinute(startMin);
			
			endHour = intent.getIntExtra("end_hour", 9);
			endMin = intent.getIntExtra("end_min", 0);
			timePickerEnd.setCurrentHour(endHour);
			timePickerEnd.setCurrentMinute(endMin);
			
			// The days arrive as int extras, and any nonzero value counts as selected. Missing
			// extras default to weekdays on and weekend off.
			isDay[0] = intent.getIntExtra("is_monday", 1) != 0;
			isDay[1] = intent.getIntExtra("is_tuesday", 1) != 0;
			isDay[2] = intent.getIntExtra("is_wednesday", 1) != 0;
			isDay[3] = intent.getIntExtra("is_thursday", 1) != 0;
			isDay[4] = intent.getIntExtra("is_friday", 1) != 0;
			isDay[5] = intent.getIntExtra("is_saturday", 0) != 0;
			isDay[6] = intent.getIntExtra("is_sunday", 0) != 0;
			buttonDaysIsChecked[0] = isDay[0];
			buttonDaysIsChecked[1] = isDay[1];
			buttonDaysIsChecked[2] = isDay[2];
			buttonDaysIsChecked[3] = isDay[3];
			buttonDaysIsChecked[4] = isDay[4];
			buttonDaysIsChecked[5] = isDay[5];
			buttonDaysIsChecked[6] = isDay[6];
			
			// A stored color of 0, or a missing one, falls back to red. setCurrentColor then shows
			// the matching swatch.
			mColor = intent.getIntExtra("color", getResources().getColor(R.color.red));
			if(mColor == 0) {
				mColor = getResources().getColor(R.color.red);
			}
			setCurrentColor(mColor);
			
			// Stored dates use yyyyMMdd. A string that fails to parse leaves endDate null and the
			// label unchanged.
			String dateString = intent.getStringExtra("end_date");
			if(dateString!=null && !dateString.equals("")) {
				SimpleDateFormat sdfData = new SimpleDateFormat("yyyyMMdd");
				SimpleDateFormat sdfPrint = new SimpleDateFormat(getResources().getString(R.string.text_date_format));
				try {
					endDate = sdfData.parse(dateString);
					tvEndDate.setText(sdfPrint.format(endDate));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		
		// LightingColorFilter multiplies each channel and then adds a color. A black multiplier
		// plus COLOR_SELECTED paints the button in that solid color. A white multiplier leaves the
		// background as it is and adds COLOR_NORMAL.
		for (int i = 0; i < 7; i++) {
			if (buttonDaysIsChecked[i]) {
				buttonDays[i].getBackground().setColorFilter(
						new LightingColorFilter(0xFF000000, COLOR_SELECTED));
			} else {
				buttonDays[i].getBackground()
						.setColorFilter(
								new LightingColorFilter(0xFFFFFFFF, COLOR_NORMAL));
			}
		}
		
		// The graph gets the same array object that buttonToggle later changes.
		horizontalGraphView.setIsChecked(buttonDaysIsChecked);
		
		// If present, the parcel carries one list of existing entries per weekday. The loop hands
		// day i's list to the graph for each of the seven days.
		ParcelableTimeObjList parcel = intent.getParcelableExtra("intent_time_list"); 
		if (parcel != null) {
			for (int i = 0; i < 7; i++) {
				ArrayList<TimeObj>[] timeList = parcel.getTimeObjList();
				horizontalGraphView.addLastTime(i, timeList[i]);
			}
		}
		// Forces a redraw so the graph shows the loaded days and entries.
		horizontalGraphView.invalidate();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ID_DATE_PICKER:
			final Calendar calendar = Calendar.getInstance();
			dialog = new DatePickerDialog(this,
					// 설정버튼 눌렸을 때
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// If onDateSet runs after the "no set" button, cancelMode skips it
							// once and is then cleared; onPrepareDialog clears it where it does
							// not run. Without this, clearing the date could be undone straight
							// away.
							if (!cancelMode) {
								// Dates before today are refused with a toast, and endDate keeps
								// its old value. Today itself is accepted.
								if(isPast(year, monthOfYear, dayOfMonth)) {
									Toast.makeText(ObdeTiaTimePicker.this, R.string.toast_warn_past, Toast.LENGTH_SHORT).show();
								} else {
									String format = getResources().getString(R.string.text_date_format);
									SimpleDateFormat sdf = new SimpleDateFormat(format);
									// This Date constructor takes the year minus 1900 and a
									// zero-based month, which is the same form DatePicker delivers
									// the month in.
									endDate = new Date(year - 1900, monthOfYear, dayOfMonth);
									tvEndDate.setText(sdf.format(endDate));
								}
							}
							cancelMode = false;
						}
						// Compares year, then month, then day against now, so only a strictly
						// earlier date counts as past. For example, in the same year, a current
						// month of 5 and a chosen month of 4 returns true.
						private boolean isPast(int year, int month, int date) {
							boolean ret = false;
							Calendar calendar = Calendar.getInstance();
							int curYear = calendar.get(Calendar.YEAR);
							int curMonth = calendar.get(Calendar.MONTH);
							int curDate = calendar.get(Calendar.DATE);
							if(curYear > year) {
								ret = true;
							} else if(curYear == year){
								if(curMonth > month) {
									ret = true;
								} else if(curMonth == month) {
									if(curDate > date) {
										ret = true;
									}
								}
							}
							
							return ret;
						}
					},
					// set the current date into datepickerdialog
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DATE));
			// Null 버튼 눌렸을 때
		
			((DatePickerDialog)dialog).setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_no_set), new DialogInterface.OnClickListener() {
				// Clears the end date and shows the "no date" text. It sets cancelMode so that a
				// date callback following right after it is ignored.
				public void onClick(DialogInterface dialog, int which) {
					cancelMode = true;
					endDate = null;
					tvEndDate.setText(getResources().getString(R.string.text_no_date));
				}
			});
			
		// The date case falls through to here. An unknown id returns null.
		default:
			break;
		}
		return dialog;
	}

	// onPrepareDialog
	@Override
	public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case DIALOG_ID_DATE_PICKER:
			// Runs before each showing of the dialog. It clears a cancelMode left over from before
			// and resets the dialog to today's date.
			cancelMode = false;
			final Calendar calendar = Calendar.getInstance();
			((DatePickerDialog) dialog).updateDate(
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DATE));
		}
	}
	
	
	/**
	 * Stops ObdeTiaService when the entry being edited, as it was stored, covers the current
	 * moment today.
	 */
	private void confirmService() {
		Intent intent = new Intent(this, ObdeTiaService.class);
		
		boolean isToday = false;
		Calendar calendar = Calendar.getInstance();
		// Maps Calendar's day-of-week constants onto the Monday-first index used by isDay.
		switch(calendar.get(Calendar.DAY_OF_WEEK)){
		case Calendar.SUNDAY:
			isToday = isDay[6];
			break;
		case Calendar.MONDAY:
			isToday = isDay[0];
			break;
		case Calendar.TUESDAY:
			isToday = isDay[1];
			break;
		case Calendar.WEDNESDAY:
			isToday = isDay[2];
			break;
		case Calendar.THURSDAY:
			isToday = isDay[3];
			break;
		case Calendar.FRIDAY:
			isToday = isDay[4];
			break;
		case Calendar.SATURDAY:
			isToday = isDay[5];
			break;
		}
		
		// Stop service
		if(isToday) {
			Calendar startTime = Calendar.getInstance();
			startTime.set(Calendar.HOUR_OF_DAY, startHour);
			startTime.set(Calendar.MINUTE, startMin);
			startTime.set(Calendar.SECOND, 0);
			
			Calendar endTime = Calendar.getInstance();
			endTime.set(Calendar.HOUR_OF_DAY, endHour);
			endTime.set(Calendar.MINUTE, endMin);
			endTime.set(Calendar.SECOND, 0);
						
			Calendar current = Calendar.getInstance();
			// Both bounds are strict. For a stored 9:00–10:00, a time of 9:30 stops the service,
			// but exactly 9:00:00 or 10:00:00 does not.
			if(current.after(startTime) && current.before(endTime)) {
				stopService(intent);
			}
		}
	}
	
	class CustomTimeChangeListener implements TimePicker.OnTimeChangedListener {

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			updateTimeGraph();			
		}
	};
	
	/**
	 * Shows the swatch that matches one of the seven palette colors. Any other color leaves the
	 * image unchanged but is still stored in mColor.
	 */
	private void setCurrentColor(int color) {
		if (color == getResources().getColor(R.color.red)) {
			buttonColor.setImageResource(R.drawable.shape_color_red);
		} else if (color == getResources().getColor(R.color.orange)) {
			buttonColor.setImageResource(R.drawable.shape_color_orange);
		} else if (color == getResources().getColor(R.color.yellow)) {
			buttonColor.setImageResource(R.drawable.shape_color_yellow);
		} else if (color == getResources().getColor(R.color.green)) {
			buttonColor.setImageResource(R.drawable.shape_color_green);
		} else if (color == getResources().getColor(R.color.blue)) {
			buttonColor.setImageResource(R.drawable.shape_color_blue);
		} else if (color == getResources().getColor(R.color.indigo)) {
			buttonColor.setImageResource(R.drawable.shape_color_indigo);
		} else if (color == getResources().getColor(R.color.violet)) {
			buttonColor.setImageResource(R.drawable.shape_color_violet);
		}
		mColor = color;
	}
	
	public void colorSelected(View view){
		Log.d(TAG, "Pressed");
	}

	/**
	 * Clearing focus first commits any value still being typed into a picker's field before the
	 * values are read.
	 */
	public void saveData() {
		timePickerStart.clearFocus();
		timePickerEnd.clearFocus();
		
		// Times are compared as minutes since midnight. For example, 9:30 becomes 9 × 60 + 30 =
		// 570.
		int startTime = timePickerStart.getCurrentHour() * 60 + timePickerStart.getCurrentMinute();
		int endTime = timePickerEnd.getCurrentHour() * 60 + timePickerEnd.getCurrentMinute();
		String label = etLabel.getText().toString();
		
		
		// The checks run in this order and only the first failure shows a toast. The screen stays
		// open until all of them pass.
		if (startTime >= endTime) { // START TIME 가 END TIME 보다 크거나 같은 경우
			Toast.makeText(this, R.string.error_time_add, Toast.LENGTH_SHORT).show();
		} else if (horizontalGraphView.isError()) { // 시간이 겹치는 에러
			Toast.makeText(this, R.string.error_time_overlaped, Toast.LENGTH_SHORT).show();
		} else if(allDayFalse()) {
			Toast.makeText(this, R.string.error_all_day_false, Toast.LENGTH_SHORT).show();
		} else {
			// The entry's running session is stopped only once the edit passed the checks.
			if(!isAddEntry) {
				confirmService();
			}
			Intent intent = new Intent();
			
			// Passes back the caller's row id unchanged, or -1 if none was given. This tells add
			// and update apart for the receiver.
			intent.putExtra("_id", getIntent().getLongExtra("_id", -1));
			intent.putExtra("name", label);
			
			intent.putExtra("start_hour", timePickerStart.getCurrentHour());
			intent.putExtra("start_min", timePickerStart.getCurrentMinute());
			intent.putExtra("end_hour", timePickerEnd.getCurrentHour());
			intent.putExtra("end_min", timePickerEnd.getCurrentMinute());
			intent.putExtra("is_monday", buttonDaysIsChecked[0]);
			intent.putExtra("is_tuesday", buttonDaysIsChecked[1]);
			intent.putExtra("is_wednesday", buttonDaysIsChecked[2]);
			intent.putExtra("is_thursday", buttonDaysIsChecked[3]);
			intent.putExtra("is_friday", buttonDaysIsChecked[4]);
			intent.putExtra("is_saturday", buttonDaysIsChecked[5]);
			intent.putExtra("is_sunday", buttonDaysIsChecked[6]);
			
			intent.putExtra("color", mColor);

			// The date is written back in the same yyyyMMdd form that onCreate parses.
			if(endDate!=null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			
				intent.putExtra("end_date", sdf.format(endDate));
			}
			
			// The result carries the custom RESULT_OK code, so the caller has to check for this
			// value.
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * Returns true only when none of the seven days is selected.
	 */
	public boolean allDayFalse() {
		boolean b = true;
		for(int i=0; i<7; i++) {
			if(buttonDaysIsChecked[i]) {
				b = false;
				break;
			}
		}
		return b;
	}
	
	/**
	 * Shows the current span on the graph, or marks an error and clears the span when start is not
	 * before end. It returns true only when start is strictly after end. Equal times set the error
	 * but return false.
	 */
	public boolean updateTimeGraph() {
		boolean ret = false;
		int startTime = timePickerStart.getCurrentHour() * 60
				+ timePickerStart.getCurrentMinute();
		int endTime = timePickerEnd.getCurrentHour() * 60
				+ timePickerEnd.getCurrentMinute();

		if (startTime < endTime) {
			horizontalGraphView.setIsError(false);
			horizontalGraphView.setCurrentTime(startTime, endTime);
		} else if (startTime == endTime) {
			horizontalGraphView.setIsError(true);
			horizontalGraphView.setCurrentTime(0, 0);
		} else {
			horizontalGraphView.setIsError(true);
			horizontalGraphView.setCurrentTime(0, 0);
			ret = true;
		}
		horizontalGraphView.invalidate();
		return ret;
	}
	
	/**
	 * Maps the tapped button's id to its day index. Any other id changes nothing, though the graph
	 * is redrawn either way.
	 */
	public void dayButtonClick(View view) {
		if (view.getId() == R.id.button_mon) {
			buttonToggle(0);
		} else if (view.getId() == R.id.button_tue) {
			buttonToggle(1);
		} else if (view.getId() == R.id.button_wed) {
			buttonToggle(2);
		} else if (view.getId() == R.id.button_thu) {
			buttonToggle(3);
		} else if (view.getId() == R.id.button_fri) {
			buttonToggle(4);
		} else if (view.getId() == R.id.button_sat) {
			buttonToggle(5);
		} else if (view.getId() == R.id.button_sun) {
			buttonToggle(6);
		}
		horizontalGraphView.invalidate();
	}
	
	/**
	 * Flips the day's selection and its background filter together, so the color always matches
	 * buttonDaysIsChecked.
	 */
	public void buttonToggle(int index) {
		if(index <= 7 && index >= 0) {
			if(buttonDaysIsChecked[index]) {
				buttonDays[index].getBackground().setColorFilter(new LightingColorFilter(0xFFFFFFFF, COLOR_NORMAL));
				buttonDaysIsChecked[index] = false;
			} else {
				buttonDays[index].getBackground().setColorFilter(new LightingColorFilter(0xFF000000, COLOR_SELECTED));
				buttonDaysIsChecked[index] = true;
			}
		}
	}
	
	
	/**
	 * Both pickers' listeners do the same thing: any change to the start or the end redraws the
	 * whole span.
	 */
	public class StartTimeListener implements TimePicker.OnTimeChangedListener {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			updateTimeGraph();
		}
	}

	public class EndTimeListener implements TimePicker.OnTimeChangedListener {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			updateTimeGraph();
		}
	}
}
