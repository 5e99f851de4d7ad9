/*
 * Hosts the app's four tabs and keeps shared static state that the static helpers read. A battery
 * receiver records in typeOfConnection whether the device is on USB, AC or no power. At creation
 * checkIsStudyTime queries today's checked schedule rows, sets isStudyTime and starts the service
 * for the first row covering the current minute. As the settings tab's preference listener, the
 * activity keeps summaries in sync and routes the exception setting through a time-list dialog and
 * a confirm dialog that end in setExceptionTime. isRunningAndExceptionState combines those
 * preferences, the current hour and the static flags to decide whether a settings change is
 * refused.
 */
package com.obdetia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;

import com.obdetia.db.TimeObjDataHelper;
import com.obdetia.service.ObdeTiaService;

import java.util.Calendar;

public class ObdeTiaMain extends FragmentActivity implements ObdeTiaFragmentSetting.OnPreferenceAttachedListener,
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private static final String TAG = "ObdeTiaMain";
    TabHost mTabHost;
    ObdeTiaMainTabManager mTabManager;
    String TAB_TIME_SET = "tab_time_set";
    String TAB_EXCEPTION = "tab_exception";
    String TAB_SETTING = "tab_setting";
    String TAB_GRAPH = "tab_graph";
    Intent serviceIntent;

    /**
     * Connection types stored in typeOfConnection; they share numeric values with the dialog ids
     * below, which are only passed to showDialog and never compared with these.
     */
    public static final int CONNECTION_TYPE_USB = 0x1000;
    public static final int CONNECTION_TYPE_AC = 0x1001;
    public static final int CONNECTION_TYPE_NONE = 0x1002;
    /**
     * Static so isException can read it without an instance; in this code only BatteryInfoReceiver
     * writes it.
     */
    public static int typeOfConnection = CONNECTION_TYPE_NONE;
    /**
     * Reset and recomputed by checkIsStudyTime on each onCreate, and read by
     * isRunningAndExceptionState.
     */
    public static boolean isStudyTime = false;

    private static final String PREF_NOTI_START = "pref_noti_start";
    private static final String PREF_NOTI_END = "pref_noti_end";
    private static final String PREF_EXCEPTION = "pref_exception_state";
    private static final String PREF_TIME_EXCEPTION = "pref_time_exception";
    private static final String PREF_NO_HOME = "pref_no_home";

    /**
     * Value of the exception list preference that means an hour-based exception; the chosen list
     * position is kept separately under PREF_TIME_EXCEPTION.
     */
    private static final String EXCEPTION_TIME = "exception_time";

    private static final String BUNDLE_ID_INDEX = "bundle_id_index";

    private static final int DIALOG_ID_EXCEPT_TIME_LIST = 0x1000;
    private static final int DIALOG_ID_EXCEPT_TIME_WARN = 0x1001;
    /**
     * List position picked in the time dialog, carried over to the confirm dialog and set back to
     * -1 after confirming.
     */
    static int current_index = -1;
    ListPreference currListPreference;
    CheckBoxPreference prefNoEmergency;

    /**
     * Registered for three actions in onCreate and unregistered once in onDestroy, which removes
     * all three registrations.
     */
    private BroadcastReceiver BatteryInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_POWER_CONNECTED carries no "plugged" extra, so the battery broadcast tells the
            // type. On the others a missing extra gives 0, which maps to CONNECTION_TYPE_NONE.
            if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()) && !intent.hasExtra("plugged")) {
                return;
            }
            int plugType = intent.getIntExtra("plugged", 0);
            switch (plugType) {
            case BatteryManager.BATTERY_PLUGGED_USB:
                typeOfConnection = CONNECTION_TYPE_USB;
                break;
            case BatteryManager.BATTERY_PLUGGED_AC:
                typeOfConnection = CONNECTION_TYPE_AC;
                break;
            default:
                typeOfConnection = CONNECTION_TYPE_NONE;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();

        mTabManager = new ObdeTiaMainTabManager(this, mTabHost, R.id.realtabcontent);

        mTabManager.addTab(
                mTabHost.newTabSpec(TAB_TIME_SET).setIndicator(getResources().getString(R.string.tab_time_set),
                        getResources().getDrawable(R.drawable.ic_tab_add)), ObdeTiaFragmentTimeSet.class, null);

        mTabManager.addTab(
                mTabHost.newTabSpec(TAB_EXCEPTION).setIndicator(getResources().getString(R.string.tab_exception),
                        getResources().getDrawable(R.drawable.ic_tab_except)), ObdeTiaFragmentException.class, null);

        mTabManager.addTab(
                mTabHost.newTabSpec(TAB_GRAPH).setIndicator(getResources().getString(R.string.tab_graph),
                        getResources().getDrawable(R.drawable.ic_tab_time)), ObdeTiaFragmentGraph.class, null);

        mTabManager.addTab(
                mTabHost.newTabSpec(TAB_SETTING).setIndicator(getResources().getString(R.string.tab_setting),
                        getResources().getDrawable(R.drawable.ic_tab_settings)), ObdeTiaFragmentSetting.class, null);

        // Restores the tab tag that onSaveInstanceState stored under "tab".
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }

        // ACTION_BATTERY_CHANGED is sticky, so this registration also delivers the current plug
        // state at once, before any change happens.
        registerReceiver(BatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(BatteryInfoReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        registerReceiver(BatteryInfoReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));

        // 현재 시간이 study time인지 체크
        checkIsStudyTime();
    }

    /**
     * Start is inclusive and end exclusive at minute precision: for a 9:00–10:30 row, 10:29 counts
     * and 10:30 does not. A row whose end is earlier than its start cannot pass both tests. Only
     * the first matching row starts the service.
     */
    private void checkIsStudyTime() {
        Log.d(TAG, "checkIsStudyTime");
        isStudyTime = false;
        Calendar cal = Calendar.getInstance();
        TimeObjDataHelper helper = new TimeObjDataHelper(this);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor;
        String compareStr;

        // check day
        int current_Day = cal.get(Calendar.DAY_OF_WEEK);
        // Calendar's weekday constant picks the column to filter on, e.g. Tuesday gives
        // is_tuesday.
        switch (current_Day) {
        case Calendar.MONDAY:
            compareStr = "is_monday" + "=?";
            break;
        case Calendar.TUESDAY:
            compareStr = "is_tuesday" + "=?";
            break;
        case Calendar.WEDNESDAY:
            compareStr = "is_wednesday" + "=?";
            break;
        case Calendar.THURSDAY:
            compareStr = "is_thursday" + "=?";
            break;
        case Calendar.FRIDAY:
            compareStr = "is_friday" + "=?";
            break;
        case Calendar.SATURDAY:
            compareStr = "is_saturday" + "=?";
            break;
        case Calendar.SUNDAY:
            compareStr = "is_sunday" + "=?";
            break;
        default:
            return;
        }
        // Builds a selection such as is_tuesday=?AND checked=?; both placeholders are bound to "1"
        // below, so only rows enabled for today and marked checked come back.
        compareStr = compareStr + "AND" + " " + "checked" + "=?";

        cursor = db.query("timeobj", new String[] { "_id", "name", "start_hour", "start_min", "end_hour",
                "end_min", "is_monday", "is_tuesday", "is_wednesday", "is_thursday", "is_friday", "is_saturday",
                "is_sunday" }, compareStr, new String[] { "1", "1" }, null, null, null);
        int cur_time = cal.get(Calendar.HOUR_OF_DAY);
        int cur_min = cal.get(Calendar.MINUTE);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body is
        // skipped.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int start_hour = getCursorIntByColumn(cursor, "start_hour");
            int start_min = getCursorIntByColumn(cursor, "start_min");
            int end_hour = getCursorIntByColumn(cursor, "end_hour");
            int end_min = getCursorIntByColumn(cursor, "end_min");
            if ((cur_time > start_hour || (cur_time == start_hour && cur_min >= start_min))
                    && (cur_time < end_hour || (cur_time == end_hour && cur_min < end_min))) {
                isStudyTime = true;
                startObdeTiaService(cursor, start_hour, start_min, end_hour, end_min);
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        helper.close();

        // Checked after the query so a pending run-now time sets isStudyTime even when no row
        // covers the current minute.
        if (isRunNow(this)) {
        	isStudyTime = true;
        }
    }

    /**
     * Copies the matched row into service extras; the cursor must still point at that row, which
     * holds because the loop breaks right after this call.
     */
    private void startObdeTiaService(Cursor cursor, int start_hour, int start_min, int end_hour, int end_min) {
        Intent i = new Intent(this, ObdeTiaService.class);

        // index 0 is Monday, 6 is Sunday
        boolean[] isDay = new boolean[7];
        isDay[0] = cursor.getInt(cursor.getColumnIndex("is_monday")) != 0;
        isDay[1] = cursor.getInt(cursor.getColumnIndex("is_tuesday")) != 0;
        isDay[2] = cursor.getInt(cursor.getColumnIndex("is_wednesday")) != 0;
        isDay[3] = cursor.getInt(cursor.getColumnIndex("is_thursday")) != 0;
        isDay[4] = cursor.getInt(cursor.getColumnIndex("is_friday")) != 0;
        isDay[5] = cursor.getInt(cursor.getColumnIndex("is_saturday")) != 0;
        isDay[6] = cursor.getInt(cursor.getColumnIndex("is_sunday")) != 0;

        i.putExtra("id", cursor.getLong(cursor.getColumnIndex("_id")));
        i.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
        i.putExtra("start_hour", start_hour);
        i.putExtra("start_min", start_min);
        i.putExtra("end_hour", end_hour);
        i.putExtra("end_min", end_min);
        i.putExtra("is_day", isDay);

        // The service's static running flag keeps a second start from being sent while it runs.
        if (!ObdeTiaService.isRunning) {
            startService(i);
        }

    }

    /**
     * pref_run_now holds an epoch-millisecond time and the result stays true until that moment
     * passes; the default 0 lies in the past, so an unset preference gives false.
     */
    public static boolean isRunNow(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Calendar cal = Calendar.getInstance();
        Calendar settingCal = Calendar.getInstance();
        settingCal.setTimeInMillis(sharedPref.getLong("pref_run_now", 0));
        return cal.before(settingCal);
    }
    public int getCursorIntByColumn(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndex(column));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current tab tag that onCreate restores.
        outState.putString("tab", mTabHost.getCurrentTabTag());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(BatteryInfoReceiver);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = getWindow();
        // Requests a 32-bit window format and turns on dithering.
        window.setFormat(PixelFormat.RGBA_8888);
        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    }

    /**
     * Called when the settings screen loads; fills each summary from the stored entry so summaries
     * are correct before any change.
     */
    @Override
    public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
        if (root == null)
            return;

        ListPreference lpStart = (ListPreference) root.findPreference(PREF_NOTI_START);
        lpStart.setSummary(lpStart.getEntry());
        lpStart.setOnPreferenceChangeListener(this);

        ListPreference lpEnd = (ListPreference) root.findPreference(PREF_NOTI_END);
        lpEnd.setSummary(lpEnd.getEntry());
        lpEnd.setOnPreferenceChangeListener(this);

        ListPreference lpException = (ListPreference) root.findPreference(PREF_EXCEPTION);
        // For the hour-based exception the summary appends the chosen list item after " : "; with
        // no stored index (-1) that suffix is empty.
        if (lpException.getValue().equals(EXCEPTION_TIME)) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            int index = sharedPref.getInt(PREF_TIME_EXCEPTION, -1);
            String entry = lpException.getEntry() + " : " + getTimeStringFromIndex(index);
            lpException.setSummary(entry);
        } else {
            lpException.setSummary(lpException.getEntry());
        }
        lpException.setOnPreferenceChangeListener(this);
        // A warning dialog restored with a recreated screen confirms into this preference.
        currListPreference = lpException;

        root.findPreference(PREF_NO_HOME).setOnPreferenceChangeListener(this);
    }

    /**
     * Returning false rejects the new value and leaves the stored preference as it was.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference instanceof ListPreference) {

            if (preference.getKey().equals(PREF_EXCEPTION)) {
                // While a schedule is enforced and no exception applies, any change to the
                // exception setting is refused and the ban dialog is shown.
                if (isRunningAndExceptionState(this)) {
                    ObdeTiaFragmentTimeSet.showBanDialog(this);
                    return false;
                }
                // Choosing the hour-based option is not stored here: the list dialog opens with
                // the stored index and setExceptionTime stores the choice after confirmation.
                if (newValue.equals(EXCEPTION_TIME)) {
                    currListPreference = (ListPreference) preference;
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                    int index = sharedPref.getInt(PREF_TIME_EXCEPTION, -1);
                    Bundle b = new Bundle();
                    b.putInt(BUNDLE_ID_INDEX, index);

                    showDialog(DIALOG_ID_EXCEPT_TIME_LIST, b);
                    return false;
                } else {
                    // Any other exception option clears the stored hour index back to -1.
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt(PREF_TIME_EXCEPTION, -1);
                    editor.commit();
                }
            }

            // Reached for the notification lists and accepted exception changes; the summary shows
            // the label that matches the new value, and an unknown value leaves it unchanged.
            ListPreference lp = (ListPreference) preference;
            int index = lp.findIndexOfValue(newValue.toString());
            if (index >= 0) {
                lp.setSummary(lp.getEntries()[index]);
            }
        } else if (preference.getKey().equals(PREF_NO_HOME)) {
            // Only switching PREF_NO_HOME off is guarded; switching it on is always accepted.
            if ((Boolean) newValue == false && isRunningAndExceptionState(this)) {
                ObdeTiaFragmentTimeSet.showBanDialog(this);
                return false;
            }
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // showDialog builds each id once through here and then reuses it; onPrepareDialog runs on
        // every showing, so content that changes per showing is set there.
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ID_EXCEPT_TIME_LIST:
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.text_select_time)
                    .setSingleChoiceItems(R.array.list_time_exception_value, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            current_index = which;
                            // The chosen position is kept in current_index because the warning
                            // dialog reads it in onPrepareDialog.
                            showDialog(DIALOG_ID_EXCEPT_TIME_WARN);
                            dialog.dismiss();
                        }
                    }).create();
            break;
        case DIALOG_ID_EXCEPT_TIME_WARN:
            // An empty message is set at build time so the dialog has a message view that
            // onPrepareDialog can fill in later.
            dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.text_warning).setMessage("").setNegativeButton(R.string.button_cancel, null)
                    .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            /* User clicked OK so do some stuff */
                            setExceptionTime(current_index);
                            dialog.dismiss();
                            current_index = -1;
                        }
                    }).create();
            break;
        }
        return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
        case DIALOG_ID_EXCEPT_TIME_LIST:
            // Marks the stored hour index so the list reopens on the previous choice.
            int index_prev = args.getInt(BUNDLE_ID_INDEX);
            ((AlertDialog) dialog).getListView().setItemChecked(index_prev, true);
            break;
        case DIALOG_ID_EXCEPT_TIME_WARN:
            String[] except_time = getResources().getStringArray(R.array.list_time_exception_value);
            Log.d(TAG, "current_index : " + current_index);
            // The message names the chosen item; an out-of-range index keeps whatever message the
            // dialog already had.
            if (current_index >= 0 && current_index < except_time.length) {
                String message = getResources().getString(R.string.dialog_warn_except_time,
                        except_time[current_index]);
                ((AlertDialog) dialog).setMessage(message);
            }
            break;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return true;
    }

    /**
     * Writes both preferences, then updates currListPreference, which onPreferenceAttached and
     * onPreferenceChange set.
     */
    public void setExceptionTime(int index) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_EXCEPTION, EXCEPTION_TIME);
        editor.putInt(PREF_TIME_EXCEPTION, index);
        editor.commit();
        currListPreference.setValue(EXCEPTION_TIME);

        String entry = currListPreference.getEntry() + " : " + getTimeStringFromIndex(index);
        currListPreference.setSummary(entry);
    }

    public String getTimeStringFromIndex(int index) {
        String text;
        // A negative index, the stored default, yields an empty label.
        if (index < 0) {
            text = "";
        } else {
            String[] array = getResources().getStringArray(R.array.list_time_exception_value);
            text = array[index];
        }
        return text;
    }

    /**
     * With the hour-based exception and a stored index, changes are refused except during the hour
     * equal to the index, e.g. index 14 allows them only from 14:00 to 14:59. Otherwise changes
     * are refused while isStudyTime holds and isException is false, and allowed in every other
     * case.
     */
    public static boolean isRunningAndExceptionState(Context context) {

        boolean result = true;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int index = sharedPref.getInt(PREF_TIME_EXCEPTION, -1);
        if (sharedPref.getString(PREF_EXCEPTION, "").equals(EXCEPTION_TIME) && index >= 0) {
            Calendar cal = Calendar.getInstance();
            if (cal.get(Calendar.HOUR_OF_DAY) == index) {
                result = false;
            } else {
                result = true;
            }
        } else if (isStudyTime && !isException(context)) {

        } else {
            result = false;
        }
        return result;
    }

    public static boolean isException(Context context) {
        boolean result = false;
        // An unset preference counts as the USB exception.
        String state = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_EXCEPTION,
                "exception_usb");
        if (state.equals("exception_none")) {
            result = false;
        } else if (state.equals("exception_usb") && typeOfConnection == CONNECTION_TYPE_USB) {
            result = true;
        } else if (state.equals("exception_ac") && typeOfConnection == CONNECTION_TYPE_AC) {
            result = true;
        }
        return result;
    }
    
    /**
     * Sends three widget update broadcasts only when the named provider class loads; when it is
     * absent Class.forName throws and the catch prints the stack trace instead.
     */
    public static void updateWidget(Context context) {
        try {
            String className = "com.renvotor.selfcontrolplus.appwidget.DayWidgetProvider";
            Class<?> clazz = Class.forName(className);

            if (clazz != null) {

                Intent small_update_intent_for_paid = new Intent("com.selfcontrolplus.action.WIDGET_UPDATE");
                context.sendBroadcast(small_update_intent_for_paid);

                Intent big_update_intent_for_paid = new Intent("com.selfcontrolplus.action.big.WIDGET_UPDATE");
                context.sendBroadcast(big_update_intent_for_paid);

                Intent weekly_update_intent_for_paid = new Intent("com.selfcontrolplus.action.WIDGET_UPDATE_WEEK");
                context.sendBroadcast(weekly_update_intent_for_paid);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
