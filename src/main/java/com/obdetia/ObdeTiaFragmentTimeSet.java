/*
 * Lets the user keep a list of weekly time ranges in the SQLite table "timeobj" and keeps one
 * repeating AlarmManager alarm per checked row that starts ObdeTiaService, plus a 'run now' button
 * that starts or stops the service for a chosen duration. onCreateView opens the database, builds
 * the list, the all-check toggle and the quick-action popup, and every change funnels through
 * checkStatusChangeById, itemRemove, itemModify or onActivityResult, which write the row, set or
 * cancel that row's alarm and requery the list. The database handle is shared state: it is closed
 * in onStop and reopened in onStart or onActivityResult. isSettingChanged is raised by every write
 * and triggers a widget update when the fragment stops.
 */
package com.obdetia;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obdetia.db.TimeObjDataHelper;
import com.obdetia.quickaction.ActionItem;
import com.obdetia.quickaction.QuickAction;
import com.obdetia.service.ObdeTiaService;
import com.obdetia.timeobj.ParcelableTimeObjList;
import com.obdetia.timeobj.TimeObj;
import com.obdetia.timeobj.TimeObjCursorAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Rows are addressed by their database _id, which also fixes each row's alarm request code, so
 * list positions are always turned into ids before any change.
 */
public class ObdeTiaFragmentTimeSet extends Fragment {
	
	/**
	 * Log tag, used only by the debug line in the update branch of onActivityResult.
	 */
	private static final String TAG = "ObdeTiaFragmentTimeSet";
	
	/** listView */
	ListView timeObjListView;
	/** listAdapter */
	TimeObjCursorAdapter timeObjCursorAdapter;
	/** DB Helper */
	TimeObjDataHelper timeObjDataHelper;
	/** DB */
	SQLiteDatabase db;
	
	/** request code */
	public static final int REQUEST_CODE_TIME_PICKER_UPDATE = 0x1000;
	/**
	 * Both request codes go to startActivityForResult and also into the VALUE_REQUEST_CODE extra,
	 * so the picker screen knows whether it is adding or editing.
	 */
	public static final int REQUEST_CODE_TIME_PICKER_ADD = 0x1001;
	/** intent */
	public static final String VALUE_REQUEST_CODE = "value_request_code"; 
	/**
	 * Extra key under which pubTimeObjList puts the seven per-weekday lists of existing time
	 * ranges.
	 */
	public static final String INTENT_TIME_LIST = "intent_time_list";
	/**
	 * A row's alarm uses this base plus its _id as the PendingIntent request code, e.g. _id 5
	 * gives 0x105 (261), so setAlarm and removeAlarm find the same alarm for the same row.
	 */
	public static final int ALARM_REQUEST_CODE_INIT_NUM = 0x100;	// alarm intent PendingIntent는 항목 추가시 각각의 인덱스로 사용됨
	
	/**
	 * Mirrors whether every row is checked; it is unchecked whenever a row is unchecked or the
	 * table becomes empty.
	 */
	ToggleButton tbAll;
	Button buttonAdd;	
	/**
	 * Static so that the static setButtonRunNow can change its label from elsewhere; it is cleared
	 * in onDestroy so a dead view is not touched.
	 */
	public static Button buttonRunNow = null;
	
	/** 퀵액션 */
	QuickAction mQuickAction = null;
	/**
	 * Their order of adding sets the positions 0 (delete), 1 (edit) and 2 (active) that the
	 * quick-action listener switches on.
	 */
	ActionItem deleteAction, editAction, activeAction;	
	
	//---------------------------------------------------------------------------------------------
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// Views are wired in a fixed order: the database must be open before tbAll and the list
		// read from it, and the quick action is created after the item listener only because that
		// listener runs later, on a click.
		View v = inflater.inflate(R.layout.fragment_time_set, container, false);
		
		/** 시간 추가 버튼 */		
		buttonAdd = (Button)v.findViewById(R.id.button_time_add);
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ObdeTiaTimePicker.class);
				// Id -1 is passed so that no row is left out of the existing ranges sent to the
				// picker for a new item.
				pubTimeObjList(intent, -1);
				intent.putExtra(VALUE_REQUEST_CODE, REQUEST_CODE_TIME_PICKER_ADD);
				startActivityForResult(intent, REQUEST_CODE_TIME_PICKER_ADD);				
			}
		});
		// Multiplying by white and adding a grey tint lightens the button background.
		buttonAdd.getBackground().setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0xAAAAAAAA));	

		/** '지금 시작' 버튼 */		
		buttonRunNow = (Button)v.findViewById(R.id.button_run_now);
		// The label shows 'stop' while a run-now session is active and 'run now' otherwise.
		if(ObdeTiaMain.isRunNow(getActivity())){	// 이미 작동하는 경우
			setButtonRunNow(false);
		} else{
			setButtonRunNow(true);
		}
		buttonRunNow.getBackground().setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0xAAAAAAAA));	
		buttonRunNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ObdeTiaMain.isRunNow(getActivity())){	// 이미 작동하는 경우				
					// While a running session is in the exception state, stopping is refused with
					// the ban dialog.
					if(ObdeTiaMain.isRunningAndExceptionState(getActivity())) showBanDialog(getActivity());
					else stopRunNow(getActivity());
				} else {
					// The picked time is used as a duration, not a clock time: the dialog opens at
					// 0:30 in 24-hour mode and a 0:00 choice is rejected with a toast.
					new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {							
							if(minute<=0 && hourOfDay<=0) Toast.makeText(getActivity(), R.string.toast_input_number, Toast.LENGTH_SHORT).show();
							else startNow(hourOfDay, minute);							
						}
					}, 0, 30, true).show();
				}
			}
		});
		
		/** 전체허용 토글버튼 */
		timeObjDataHelper = new TimeObjDataHelper(getActivity());
		// Opened here and replaced in onStart or onActivityResult after onStop closes it.
		db = timeObjDataHelper.getReadableDatabase();
				
		tbAll = (ToggleButton) v.findViewById(R.id.tb_all);
		// isAllChecked returns false for an empty table, so the toggle starts unchecked when there
		// are no rows.
		if(isAllChecked()) // 만일 모든 항목이 체크되어 있다면 해당 버튼을 체크해줌
			tbAll.setChecked(true);
		
		tbAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// By the time onClick runs the toggle has already flipped, so isChecked is the
				// requested new state.
				boolean isChecked =  tbAll.isChecked();
				if(isListNull()) // 아무것도 없는 경우 체크되지 않음
					tbAll.setChecked(false);	
				else {
					// Turning all rows off is blocked during the exception state; turning them on
					// is still allowed.
					if(!isChecked && ObdeTiaMain.isRunningAndExceptionState(getActivity())) {
						tbAll.setChecked(true);
						showBanDialog(getActivity());
					} else {				
						updateAllCheckState(isChecked);
						listRefresh();
					}
				}
			}
		});
		
		/** ListView */		
		timeObjListView = (ListView)v.findViewById(R.id.time_list);
		initList(); // 리스트뷰 초기 설정
		timeObjListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// Any tap on a row is refused with the ban dialog while changes are banned;
				// otherwise the row position is stored for the popup.
				if(ObdeTiaMain.isRunningAndExceptionState(getActivity())) showBanDialog(getActivity()); // 변경 금지 상태일 때
				else {
					quickActionPosition = position;		//퀵액션
					mQuickAction.show(v);
				}
			}
		});
		// Long presses open the context menu built in onCreateContextMenu, which offers edit and
		// delete.
		registerForContextMenu(timeObjListView);	// context menu
		
		/** QuickAction */
		mQuickAction = new QuickAction(getActivity());
		// delete
		deleteAction = new ActionItem();
		deleteAction.setTitle(getResources().getString(R.string.qa_delete));
		deleteAction.setIcon(getResources().getDrawable(R.drawable.ic_qa_delete));
		// edit
		editAction = new ActionItem();
		editAction.setTitle(getResources().getString(R.string.qa_edit));
		editAction.setIcon(getResources().getDrawable(R.drawable.ic_qa_edit));
		// active
		activeAction = new ActionItem();
		activeAction.setTitle(getResources().getString(R.string.qa_active));
		activeAction.setIcon(getResources().getDrawable(R.drawable.ic_qa_check));
		
		mQuickAction.addActionItem(deleteAction, getActivity());
		mQuickAction.addActionItem(editAction, getActivity());
		mQuickAction.addActionItem(activeAction, getActivity());
				
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// The guard and the reset to -1 below make each stored position serve only one
				// action.
				if(quickActionPosition>=0) {
					switch(pos) {
					case 0 : // delete
						itemRemove(timeObjListView.getItemIdAtPosition(quickActionPosition));
						break;
					case 1 : // edit
						itemModify(timeObjListView.getItemIdAtPosition(quickActionPosition));
						break;
					case 2 : // active
						// The active action flips the row's stored checked flag, read from the
						// adapter's cursor at that position.
						Cursor cursor = (Cursor)timeObjCursorAdapter.getItem(quickActionPosition);
						boolean isActive = cursor.getInt(cursor.getColumnIndex("checked")) != 0;
						checkStatusChange(quickActionPosition, !isActive);
						
						break;
					}
					quickActionPosition = -1;
				}
			}			
		});
		
		//////////////////////////////////////////////////////////////////////////////////////////////////
		
		isSettingChanged = false;		
		return v;	
	}
	
	/**
	 * Row position last tapped for the quick action, or -1 when none is pending.
	 */
	int quickActionPosition = -1;
	
	/** '지금 시작' 버튼 클릭시(중지) */
	public void stopRunNow(Context context) {
		// A stored run-now time of 0 is what marks the session as off; it is committed before the
		// service is stopped.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit(); 
		edit.putLong("pref_run_now", 0);
		edit.commit();	// 작동시간을 0으로 (즉 꺼짐)
		
		Intent intent = new Intent(getActivity(), ObdeTiaService.class);
		getActivity().stopService(intent);
		setButtonRunNow(true);
	}
	
	/** public methods ///////////////////////////////////////////////////////////////////////////// */
	
	public boolean isListNull() {
		// When the database is closed this reports the list as not empty.
		if (db==null) return false;
		
		// Only the count matters, so just the _id column is read.
		Cursor cursor = db.query("timeobj", new String[]{"_id"}, 
        		null, null, null, null, null);
				
		boolean ret = false;
		if(cursor.getCount() == 0) ret = true;
		
		cursor.close();
		
		return ret;
	}
	
	/** 모든 목록 체크되어있는지 조회 */
	public boolean isAllChecked(){
		
		// Returns true only when at least one row exists and every row has checked not 0; an empty
		// table or a closed database gives false.
		if(db==null) return false;
		
		Cursor cursor = db.query("timeobj", new String[]{"checked"}, 
        		null, null, null, null, null);
		
		if(cursor.getCount() != 0) {
			cursor.moveToFirst();
			
			while(!cursor.isAfterLast()) {
				if(cursor.getInt(cursor.getColumnIndex("checked")) == 0) { // false
					cursor.close();
					return false;
				}				
				cursor.moveToNext();
			}			
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}
	
	/** 체크상태 변경 (position 사용) */	
	public void checkStatusChange(int position, boolean isChecked) {
		// The adapter item id is the row's _id, so position 0 maps to whatever _id the first
		// cursor row holds.
		long dbId = timeObjListView.getItemIdAtPosition(position);
		checkStatusChangeById(dbId, isChecked);
	}
	
	/** 체크상태 변경 (db Id 사용) */
	public void checkStatusChangeById(long dbId, boolean isChecked) {		
		// The flag is written before the alarm is changed, so a missing row still gets its (no-op)
		// update and then returns early.
		updateCheckState(isChecked, dbId); // 항목 체크 상태 변경
		if(isChecked){
			
			Cursor cursor = db.query("timeobj", new String[]{"name", "start_hour", 
												"start_min", "end_hour", "end_min",
												"is_monday", "is_tuesday", "is_wednesday",
												"is_thursday", "is_friday", "is_saturday",
												"is_sunday"}, 
												"_id=?" , new String[]{String.valueOf(dbId)}, null, null, null);
			if(cursor.getCount() <= 0) { // 해당 항목이 DB에 없을 경우
				//비정상 케이스
				cursor.close();
				return;
			}
			
			cursor.moveToFirst();
		
			// Index 0 is Monday through 6 for Sunday, the same order used by onActivityResult and
			// createPrevTimeList.
			boolean[] isDay = new boolean[7];	// 요일 설정
			isDay[0] = cursor.getInt(cursor.getColumnIndex("is_monday")) != 0;
			isDay[1] = cursor.getInt(cursor.getColumnIndex("is_tuesday")) != 0;
			isDay[2] = cursor.getInt(cursor.getColumnIndex("is_wednesday")) != 0;			
			isDay[3] = cursor.getInt(cursor.getColumnIndex("is_thursday")) != 0;
			isDay[4] = cursor.getInt(cursor.getColumnIndex("is_friday")) != 0;
			isDay[5] = cursor.getInt(cursor.getColumnIndex("is_saturday")) != 0;			
			isDay[6] = cursor.getInt(cursor.getColumnIndex("is_sunday")) != 0;
						
			setAlarm(getActivity(), isDay, cursor.getString(cursor.getColumnIndex("name")), cursor.getInt(cursor.getColumnIndex("start_hour")), 
					cursor.getInt(cursor.getColumnIndex("start_min")), cursor.getInt(cursor.getColumnIndex("end_hour")),
					cursor.getInt(cursor.getColumnIndex("end_min")), dbId);
			cursor.close();
			
			// Checking one row can complete the set, so the all toggle is rechecked; unchecking
			// always clears it below.
			if(isAllChecked()) tbAll.setChecked(true);
			
		} else { // 항목을 체크 해제했을 경우
			// true also stops the service if this row's window is running right now.
			removeAlarm(dbId, true);
			tbAll.setChecked(false);
		}
		listRefresh();
	}
	
	/** 리스트뷰 초기 설정 (CursorAdapter) */
	public void initList() {
		// The cursor of the adapter being replaced is closed, so none is left open.
		if(timeObjCursorAdapter != null) timeObjCursorAdapter.getCursor().close();
		// The adapter receives this fragment and the list view, and its cursor is the one
		// listRefresh requeries.
		timeObjCursorAdapter = new TimeObjCursorAdapter(
				getActivity(),
				db.query("timeobj", 
						new String[]{"_id", "name", 
						"start_hour", "start_min", "end_hour", "end_min",
						"is_monday", "is_tuesday", "is_wednesday", "is_thursday",
						"is_friday","is_saturday", "is_sunday", 
						"checked", "color", "end_date"}, 
						null, null, null, null, null), timeObjListView, this);
		
		timeObjListView.setAdapter(timeObjCursorAdapter);
	}
	
	/** ### 공용 메소드 */
	/** TimeObjList Publish */
	public void pubTimeObjList(Intent intent, long id) {		
		// Index i holds the merged busy ranges for weekday i, Monday first, built by
		// createPrevTimeList.
		ArrayList<TimeObj>[] timeObjList = new ArrayList[7];
		
		for(int i=0; i<7; i++) {
			timeObjList[i] = createPrevTimeList(i, id);
		}		
		ParcelableTimeObjList parcel = new ParcelableTimeObjList(timeObjList);
		intent.putExtra(INTENT_TIME_LIST, parcel);		
	}
	
	/** ### private 메소드 */
	
	/** 모든 항목 체크 상태 업데이트 */
	private void updateAllCheckState(boolean checked) {
		// Only rows whose flag differs go through checkStatusChangeById, so each of them gets its
		// alarm set or cancelled; the bulk update after the loop then writes the flag for every
		// row.
		if(db!=null) {
			Cursor cursor = db.query("timeobj", new String[]{"_id", "checked"}, 
						null, null, null, null, null);
			
			if(cursor.getCount() == 0) {
				cursor.close();
				return;
			}			
			// SQLite stores the boolean as 1 or 0, so the comparison is made against an int.
			int checkState = (checked)? 1:0;
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				if(cursor.getInt(cursor.getColumnIndex("checked")) != checkState) {
					checkStatusChangeById(cursor.getLong(cursor.getColumnIndex("_id")), checked);					
				}
				cursor.moveToNext();
			}
			
			cursor.close();
			
			ContentValues values = new ContentValues();
			values.put("checked", checked);
			
			db.update("timeobj", values, null, null);
			isSettingChanged = true;
		}
	}
	
	/** 항목 체크 상태 업데이트 */
	private void updateCheckState(boolean checked, long id) {
		ContentValues values = new ContentValues();
		// ContentValues stores the boolean, which SQLite keeps as 1 or 0.
		values.put("checked", checked);
		
		db.update("timeobj", values, "_id=?", new String[]{String.valueOf(id)});
		isSettingChanged = true;
	}
	
	/* ListView private methods /////////////////////////////////*/
	
	/** 롱클릭 시 리스트 항목 컨텍스트 메뉴 생성 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The ban dialog replaces the menu, so no items are inflated while changes are banned.
		if(ObdeTiaMain.isRunningAndExceptionState(getActivity())) showBanDialog(getActivity());
		else {
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.menu_list, menu);
			
			AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
			int position = adapterMenuInfo.position;
			long id = timeObjListView.getItemIdAtPosition(position);
			// The header shows the row name in quotes followed by a localized word, e.g. 'Work'
			// plus the item text.
			Cursor cursor = db.query("timeobj", new String[]{"name"}, 
						"_id=?", new String[]{String.valueOf(id)}, null, null, null);		
			cursor.moveToFirst();
			String title = cursor.getString(cursor.getColumnIndex("name"));		
			menu.setHeaderTitle("'" + title + "' " + getResources().getString(R.string.text_item));
			cursor.close();
		}
	}
	
	/** 리스트 항목 클릭 항목 설정 */
	public boolean onContextItemSelected(MenuItem item) {		
		// Both choices work on the row _id taken from the long-pressed position; the event is
		// reported as handled for any item.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		int position = menuInfo.position;
		long id = timeObjListView.getItemIdAtPosition(position);
		
		if (item.getItemId() == R.id.item_modify) {	//수정
			itemModify(id);
        } else if(item.getItemId() == R.id.item_delete) {	//삭제
        	itemRemove(id);
        }        
        return true;	
	}
	
	/** 항목 삭제 */
	public void itemRemove(long id) {
		// getCursorById has already moved to the first row, so the checked column can be read
		// directly.
		Cursor cursor = getCursorById(id);
		
		if(cursor != null) {
			boolean checkState = getCursorIntByColumn(cursor, "checked") != 0;
			cursor.close();
			// Only checked rows have an alarm, so only they need it cancelled and their running
			// service stopped.
			if(checkState) removeAlarm(id, true);	// 기존에 설정된 알람이 있을 경우 일단 제거
			
			db.delete("timeobj", "_id=?", new String[]{String.valueOf(id)}); // 데이터 베이스 업데이트
			isSettingChanged = true; // 설정 바뀜
			
			// Removing the last row leaves the all toggle unchecked.
			if(isListNull()) tbAll.setChecked(false);	// 비어있다면 tbAll 버튼 체크 끄기
			listRefresh();
		}
	}
	
	/** 항목 수정 */
	public void itemModify(long id) {
		Cursor cursor = getCursorById(id);
		
		if(cursor != null) {
			// The extras below carry the current row so the picker can start from it; day flags go
			// as ints, as stored.
			Intent intent = new Intent(getActivity(), ObdeTiaTimePicker.class);	// 시간 설정 화면
			cursor.moveToFirst();
			
			// 번들 작성
			intent.putExtra("_id", id);	// 결과 처리를 위한 id값 설정
			intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
			intent.putExtra("start_hour", cursor.getInt(cursor.getColumnIndex("start_hour")));
			intent.putExtra("start_min", cursor.getInt(cursor.getColumnIndex("start_min")));
			intent.putExtra("end_hour", cursor.getInt(cursor.getColumnIndex("end_hour")));
			intent.putExtra("end_min", cursor.getInt(cursor.getColumnIndex("end_min")));
			
			intent.putExtra("is_monday", cursor.getInt(cursor.getColumnIndex("is_monday")));
			intent.putExtra("is_tuesday", cursor.getInt(cursor.getColumnIndex("is_tuesday")));
			intent.putExtra("is_wednesday", cursor.getInt(cursor.getColumnIndex("is_wednesday")));
			intent.putExtra("is_thursday", cursor.getInt(cursor.getColumnIndex("is_thursday")));
			intent.putExtra("is_friday", cursor.getInt(cursor.getColumnIndex("is_friday")));
			intent.putExtra("is_saturday", cursor.getInt(cursor.getColumnIndex("is_saturday")));
			intent.putExtra("is_sunday", cursor.getInt(cursor.getColumnIndex("is_sunday")));
			
			intent.putExtra("color", cursor.getInt(cursor.getColumnIndex("color")));
			intent.putExtra("end_date", cursor.getString(cursor.getColumnIndex("end_date")));
			
			cursor.close();			
			// Passing the row's own id leaves it out of the busy ranges, so an edit is not
			// compared with its old self.
			pubTimeObjList(intent, id);	// 수정일 경우 본 항목은 검색 조건에서 제거
			intent.putExtra(VALUE_REQUEST_CODE, REQUEST_CODE_TIME_PICKER_UPDATE);
			startActivityForResult(intent, REQUEST_CODE_TIME_PICKER_UPDATE);
		}
	}
	
	/* Methods /////////////////////////////////*/
	
	/** Id에 따른 Cursor 조회 */
	public Cursor getCursorById(long id) {
		// The caller owns the returned cursor and must close it.
		Cursor cursor = db.query("timeobj", 
				new String[]{"_id", "name", 
				"start_hour", "start_min", "end_hour", "end_min",
				"is_monday", "is_tuesday", "is_wednesday", "is_thursday",
				"is_friday","is_saturday", "is_sunday", 
				"checked", "color", "end_date"}, 
				"_id=?", new String[]{String.valueOf(id)}, null, null, null);
		cursor.moveToFirst();
		return cursor;
	}
	
	/** cursor에서 int타입 가져오기 */
	public int getCursorIntByColumn(Cursor cursor, String column) {
		// Throws if the column is not in the cursor's projection or the cursor has no current row.
		return cursor.getInt(cursor.getColumnIndex(column));
	}
	
	/**
	 * The picked hour and minute go to the service as a duration together with the is_run_now
	 * flag.
	 */
	public void startNow(int duringHour, int duringMin) {
		Intent intent = new Intent(getActivity(), ObdeTiaService.class);
		intent.putExtra("is_run_now", true);
		intent.putExtra("during_hour", duringHour);
		intent.putExtra("during_min", duringMin);
		
		// A running service is stopped first so that the new start is handled with the new
		// duration.
		if(ObdeTiaService.isRunning) getActivity().stopService(intent);		
		getActivity().startService(intent);		
	}
	
	/** 알람 설정 (정적:static) */
	public static void setAlarm(Context context, boolean[] isDay, String name, int startHour, int startMin, int endHour, int endMin, long id) {				
		Intent intent = new Intent(context, ObdeTiaService.class); // 인텐트 설정(service)
		
		/** 추가 설정 정보 */
		intent.putExtra("id", id);
		intent.putExtra("name", name);

		intent.putExtra("start_hour", startHour);
		intent.putExtra("start_min", startMin);
		intent.putExtra("end_hour", endHour);
		intent.putExtra("end_min", endMin);
		intent.putExtra("is_day", isDay);
		
		// The request code must match the one removeAlarm rebuilds, or the old alarm cannot be
		// cancelled.
		PendingIntent pending = PendingIntent.getService(context, ALARM_REQUEST_CODE_INIT_NUM + (int)id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar calendar = Calendar.getInstance();		
		calendar.set(Calendar.SECOND, 0);	// 초는 0으로 설정함
		
		// When today's start has already passed, the first alarm moves to tomorrow; e.g. now 14:20
		// with 13:00 to 15:00: 13 is before 14, so the date moves a day, 15:00 is still ahead, and
		// the service starts now unless it already runs.
		if(startHour < calendar.get(Calendar.HOUR_OF_DAY) || 
				(startHour == calendar.get(Calendar.HOUR_OF_DAY) && startMin < calendar.get(Calendar.MINUTE))){	// 이미 지난 시간대일 경우
			calendar.add(Calendar.HOUR_OF_DAY, 24);																	// 시간을 하루 뒤로 돌려줌 (calendar값만)
			if((endHour > calendar.get(Calendar.HOUR_OF_DAY) || (endHour == calendar.get(Calendar.HOUR_OF_DAY) && endMin > calendar.get(Calendar.MINUTE))) &&	// 아직 종료 시간 전이면 바로 실행
					!ObdeTiaService.isRunning) {
				context.startService(intent);				
			}
		}
		
		// The date is today or tomorrow from the step above; only the clock fields are set here,
		// giving the first firing time.
		calendar.set(Calendar.HOUR_OF_DAY, startHour);
		calendar.set(Calendar.MINUTE, startMin);
		
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    // RTC_WAKEUP wakes the device and the alarm repeats every 24 hours from that first time.
	    am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pending);	    
	}
	
	/** 저장된 알람 제거, isStopService가 true이면 현재 실행 중인 해당 서비스도 중지 */
	public void removeAlarm(long id, boolean isStopService) {		
		Intent intent = new Intent(getActivity(), ObdeTiaService.class); // 예정된 알람
		// The same component and request code as setAlarm match the existing PendingIntent, since
		// extras are not part of intent matching.
		PendingIntent pending = PendingIntent.getService(getActivity(), ALARM_REQUEST_CODE_INIT_NUM + (int)id, intent, 0); // 이전 설정에 해당하는 requestCode PendingIntent로 해당 설정에 따른 알람을 검색
		AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);

		am.cancel(pending); // 예정된 알람 취소
		
		// The stop check reads the row again, so it must run before the row is deleted.
		if(isStopService){	// 서비스 중지 여부 조사
			int dayFlag = 0;
			
			Cursor cursor = getCursorById(id);	// 이전 설정 가져옴
			
			Calendar calendar = Calendar.getInstance(); // 현재 요일
			
			// Calendar.DAY_OF_WEEK is mapped to the row's own flag for today.
			switch(calendar.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY :
				dayFlag = getCursorIntByColumn(cursor, "is_sunday");
				break;
			case Calendar.MONDAY :
				dayFlag = getCursorIntByColumn(cursor, "is_monday");
				break;
			case Calendar.TUESDAY :
				dayFlag = getCursorIntByColumn(cursor, "is_tuesday");
				break;
			case Calendar.WEDNESDAY :
				dayFlag = getCursorIntByColumn(cursor, "is_wednesday");
				break;
			case Calendar.THURSDAY :
				dayFlag = getCursorIntByColumn(cursor, "is_thursday");
				break;
			case Calendar.FRIDAY :
				dayFlag = getCursorIntByColumn(cursor, "is_friday");
				break;
			case Calendar.SATURDAY : 
				dayFlag = getCursorIntByColumn(cursor, "is_saturday");
				break;
			}
			// If the row is not active today its service cannot be inside this row's window, so
			// nothing is stopped.
			if(dayFlag == 0) {
				cursor.close();
				return;
			}
			
			int startHour = getCursorIntByColumn(cursor, "start_hour");
			int startMin = getCursorIntByColumn(cursor, "start_min");
			int endHour = getCursorIntByColumn(cursor, "end_hour");
			int endMin = getCursorIntByColumn(cursor, "end_min");
			
			Calendar startTime = Calendar.getInstance(); // 시작 시간
			startTime.set(Calendar.HOUR_OF_DAY, startHour);
			startTime.set(Calendar.MINUTE, startMin);
			startTime.set(Calendar.SECOND, 0);
			
			Calendar endTime = Calendar.getInstance();	// 끝나야할 시간
			endTime.set(Calendar.HOUR_OF_DAY, endHour);
			endTime.set(Calendar.MINUTE, endMin);
			// Start is at second 0 and end at second 59, so with 9:00 to 17:30 a time of 17:30:20
			// still counts as inside and stops the service.
			endTime.set(Calendar.SECOND, 59);	// 종료시간과 같은 경우까지 포함되어야 하기 때문에 seconds 59 설정
			
			Calendar current = Calendar.getInstance(); // 현재시간
			if(current.after(startTime) && current.before(endTime)) // 현재 시간이 시작시간과 끝 시간 사이에 포함되는 경우 서비스 종료
				getActivity().stopService(intent);			
			
			cursor.close();
		}
	}
	
	/**
	 * Re-runs the adapter cursor's query so the list shows the current rows.
	 */
	public void listRefresh() {
		timeObjCursorAdapter.getCursor().requery();
	}
	
	//////////////////////// 결과 처리	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the presence of result data is checked; the database is reopened because onStop may
		// have closed it while the picker was shown.
		if(intent !=  null) {			
			db = timeObjDataHelper.getReadableDatabase();
			ContentValues values = new ContentValues();
			
			String name;
			int startHour, startMin, endHour, endMin;
			boolean[] isDay;
			
			/**  항목추가  및 수정에서 공통적으로 필요한 값들 */					
			name = intent.getStringExtra("name");
			values.put("name", name);
			
			startHour = intent.getIntExtra("start_hour", 0);
			values.put("start_hour", startHour);
			startMin = intent.getIntExtra("start_min", 0);
			values.put("start_min", startMin);
			endHour = intent.getIntExtra("end_hour", 0);
			values.put("end_hour", endHour);
			endMin = intent.getIntExtra("end_min", 0);
			values.put("end_min", endMin);
			
			// day
			isDay = new boolean[7];	
			// The picker returns day flags as booleans, Monday first, filling the same array later
			// handed to setAlarm.
			isDay[0] = intent.getBooleanExtra("is_monday", false);
			isDay[1] = intent.getBooleanExtra("is_tuesday", false);
			isDay[2] = intent.getBooleanExtra("is_wednesday", false);
			isDay[3] = intent.getBooleanExtra("is_thursday", false);
			isDay[4] = intent.getBooleanExtra("is_friday", false);
			isDay[5] = intent.getBooleanExtra("is_saturday", false);
			isDay[6] = intent.getBooleanExtra("is_sunday", false);
			values.put("is_monday", isDay[0]);
			values.put("is_tuesday", isDay[1]);
			values.put("is_wednesday", isDay[2]);
			values.put("is_thursday", isDay[3]);
			values.put("is_friday", isDay[4]);
			values.put("is_saturday", isDay[5]);
			values.put("is_sunday", isDay[6]);
					
			values.put("color", intent.getIntExtra("color", 0));
			values.put("end_date", intent.getStringExtra("end_date"));	
			
			switch(requestCode) {
			case REQUEST_CODE_TIME_PICKER_UPDATE :	// 수정
				long id = intent.getLongExtra("_id", -1);
				// A missing _id gives -1, and then no row is touched.
				if(id >= 0) { // 해당 id가 있다면
					db.update("timeobj", values, "_id=?", new String[]{String.valueOf(id)});
					isSettingChanged = true; // 설정 바뀜
					
					Cursor cursor = getCursorById(id);
					
					// Only a checked row gets a new alarm; removeAlarm is given false so a window
					// already running is left alone.
					if(getCursorIntByColumn(cursor, "checked") != 0) {
						// 기존 알람제거 -> 새 알람 설정
						Log.d(TAG, "REQUEST_CODE_TIME_PICKER_UPDATE");
						removeAlarm(id, false);		
						setAlarm(getActivity(), isDay, name, startHour, startMin, endHour, endMin, id);
					}
					
					cursor.close();
				}
				break;
			case REQUEST_CODE_TIME_PICKER_ADD : // 새 항목 추가
				// New rows start checked, so an alarm is set for them at once with the id from the
				// insert.
				values.put("checked", true);
				long newId = db.insert("timeobj", null, values); // 데이터 베이스 업데이트
				isSettingChanged = true; // 설정 바뀜
				if(isAllChecked()) tbAll.setChecked(true);
				
				setAlarm(getActivity(), isDay, name, startHour, startMin, endHour, endMin, newId);	// 새로 입력한 데이터를 알람에 등록							
				break;
			}
			// The adapter is rebuilt because the database handle may have been replaced above.
			initList();
			listRefresh();			
		}
	}	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
		
	/** Prev TimeList 생성 */
	public ArrayList<TimeObj> createPrevTimeList(int day, long id) {
		// Returns the day's ranges in minutes since midnight, e.g. 9:30 to 11:00 becomes 570 to
		// 660, merged by addTimeObj; a day outside 0 to 6 gives null.
		ArrayList<TimeObj> timeList = new ArrayList<TimeObj>();
		
		String compareStr;
		
		switch(day) {
			case 0 : // monday
				compareStr = "is_monday" + "=?" +  " AND ";
				break;
			case 1 : // tuesday
				compareStr = "is_tuesday" + "=?" +  " AND ";
				break;
			case 2 : // wednesday
				compareStr = "is_wednesday" + "=?" +  " AND ";
				break;	
			case 3 : // thursday
				compareStr = "is_thursday" + "=?" +  " AND ";
				break;	
			case 4 : // friday
				compareStr = "is_friday" + "=?" +  " AND ";
				break;	
			case 5 : // saturday
				compareStr = "is_saturday" + "=?" +  " AND ";
				break;	
			case 6 : // sunday
				compareStr = "is_sunday" + "=?" +  " AND ";
				break;	
			default : 
				return null;
		}
		// The id is written into the SQL text while the day flag is bound through the single "1"
		// argument.
		compareStr += "_id" + "!=" + String.valueOf(id);
		
		Cursor cursor = db.query("timeobj", new String[]{"start_hour", 
				"start_min",
				"end_hour", "end_min"}, 
				compareStr , new String[]{"1"}, null, null, null);
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			int startTime = cursor.getInt(cursor.getColumnIndex("start_hour"))*60 + cursor.getInt(cursor.getColumnIndex("start_min"));
			int endTime = cursor.getInt(cursor.getColumnIndex("end_hour"))*60 + cursor.getInt(cursor.getColumnIndex("end_min"));
			
			addTimeObj(timeList, new TimeObj(startTime, endTime));			
			cursor.moveToNext();
		}
		
		cursor.close();
		return timeList;
	}
	
	/** Prev Time 작성 중복되면 하나로 읽기 쉽게 작성함 */
	public void addTimeObj(ArrayList<TimeObj> timeList, TimeObj timeObj) {			
		// Keeps the list sorted by start and free of overlap: e.g. with 60-120 and 300-360, adding
		// 100-200 merges the first into 60-200, removes it, then goes in before 300-360.
		Iterator<TimeObj> it = timeList.iterator();
						
		while(it.hasNext()) {
			TimeObj listObj = it.next();			
			// The new range lies wholly before this one, so it is inserted at that spot and the
			// walk stops.
			if(timeObj.getEnd() < listObj.getStart()) {	// 추가하려는 시간이 리스트의 시간보다 빠를경우(겹치지 않는 문제 해결)
				timeList.add(timeList.indexOf(listObj), timeObj);
				
				return;
			}			
			else if(timeObj.getStart() < listObj.getEnd()) {	// 겹치는 문제 해결
				timeObj.setStart(Math.min(timeObj.getStart(), listObj.getStart()));// 시작시간은 둘 중 작은것
				timeObj.setEnd(Math.max(timeObj.getEnd(), listObj.getEnd()));
				
				it.remove();				
			}
		}
		// Reached when no later range was found; the possibly merged range goes at the end.
		timeList.add(timeObj);
	}
	
	/** 변경 금지 상태에서 안내 다이얼로그 표시 */
	public static void showBanDialog(Context context) {		
		new AlertDialog.Builder(context)
        .setMessage(R.string.dialog_ban_modify)
        .setPositiveButton(R.string.button_confirm, null)
        .show();		
	}
	
	public static void showRunningDialog(Context context) {		
		new AlertDialog.Builder(context)
        .setMessage(R.string.dialog_excuting)
        .setPositiveButton(R.string.button_confirm, null)
        .show();		
	}
	
	/** 위젯 업데이트 브로드캐스트 */
	public static void updateWidget(Context context) {		
		try {
			// Class.forName throws when the widget provider class cannot be loaded, so the
			// broadcast is sent only when it exists.
			Class<?> proClass = Class.forName("com.renvotor.selfcontrolplus.appwidget.DayWidgetProvider"); // 위젯 클래스가 없으면 예외 처리
			if(proClass != null) {
				Intent updateIntent = new Intent("com.selfcontrolplus.action.WIDGET_UPDATE"); 
				context.sendBroadcast(updateIntent);
			}
		} catch(Exception e){
			e.printStackTrace();
		} 
	}
	
	////////////////////// setting
	boolean isSettingChanged = false; // 설정이 바뀐지 판별
	
	@Override
	public void onStart() {
		super.onStart();
		// After onStop the handle is null, so it is reopened and the adapter rebuilt on a new
		// cursor.
		if(db == null){
			db = timeObjDataHelper.getReadableDatabase();
			initList();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// The widget is refreshed once per visible period rather than after each change.
		if(isSettingChanged)
			ObdeTiaMain.updateWidget(getActivity()); // 설정이 바뀐 경우 위젯 업데이트
		
		isSettingChanged = false;
		
		// Setting the field to null is what tells onStart and the query helpers that the database
		// is closed.
		if(db != null) {
			db.close();
			db = null;
		}
	}
	
	/** isRunNow에 따라 ButtonRunNow 버튼 글씨 설정 - 다른곳과 로직 동기화*/
	public static void setButtonRunNow(boolean isAble) {		
		// Safe to call before any view exists, because nothing happens while the button is null.
		if(buttonRunNow != null) {
			if(isAble) buttonRunNow.setText(R.string.button_run_now);
			else buttonRunNow.setText(R.string.button_stop_now);
		}		
	}	
	
	public void onDestroy() {
		super.onDestroy();
		// Clears the static reference so that later setButtonRunNow calls skip the destroyed
		// button.
		buttonRunNow = null;		// isRunNow와 해당 버튼의 리소스 동기화
	}
}
