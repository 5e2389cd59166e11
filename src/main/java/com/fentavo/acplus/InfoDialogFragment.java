/*
 * Shows a dialog of help or notice text chosen by a location key, built by joining one or more
 * string resources from a static table. Callers go through showTip or showInfo. For the once-only
 * and tip types, these skip the dialog when the key is already marked as shown. Otherwise they
 * remove any dialog still under the shared tag and show a new instance whose key, title and type
 * travel in its argument Bundle. When the user presses the button, the once and tip types can
 * record the key as a true boolean in the general shared preferences. The optional listener's
 * onClose runs after dismissal, or right away when the dialog is skipped.
 */
package com.fentavo.acplus;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fentavo.acplus.theme.ThemeFactory;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.utils.WidgetUtils;

import java.util.HashMap;
import java.util.Map;

public class InfoDialogFragment extends DialogFragment {
    
    /**
     * One tag for every instance, so showInfo can find the previous dialog and remove it in the
     * same transaction that shows the next one.
     */
    private static final String FRAGMENT_TAG = "InfoDialogFragment";
    
    /**
     * Argument Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String KEY_LOCATION = "location";
    private static final String KEY_TYPE = "tyoe";
    private static final String KEY_TITLE = "title";
    
    /**
     * Maps each location key to the string resources shown, in order, as paragraphs; a key not in
     * this table shows its own text instead. The same keys name the preference flags that
     * clearShowHistory removes.
     */
    private static final Map<String, int[]> INFO_MAP = new HashMap<String, int[]>();
    
    public static final String LOC_ADD_CALENDAR_GROUP = "add_calendar_group";
    public static final String LOC_SPD_GROUP = "spd_group";
    public static final String LOC_ALLDAY_SPD_GROUP = "allday_spd_group";
    public static final String LOC_SPD_NOT_PERSONAL = "spd_group_not_personal";
    public static final String LOC_MAX_TS_INS = "max_timesignal_instance";
    public static final String LOC_MAX_TS_GROUP = "max_timesignal_group";
    public static final String LOC_MAX_TS_ITEM = "max_timesignal_item";
    public static final String LOC_MAX_ALARM_INS = "max_alarm_instance";
    public static final String LOC_MAX_ALARM_GROUP = "max_alarm_group";
    public static final String LOC_MAX_ALARM_ITEM = "max_alarm_item";
    public static final String LOC_MAX_SPD_GROUP = "max_spd_group";
    public static final String LOC_THANKS_PURCHASE = "thanks_purchase";
    public static final String LOC_ALREADY_PURCHASED = "already_purchased";
    public static final String LOC_LOCK_SCREEN = "lock_screen";
    public static final String LOC_TTS_TIME = "tts_time";
    public static final String LOC_ADD_EVENT = "add_calendar_event";
    public static final String LOC_TTS_NOT_AVAILABLE = "tts_not_available";
    public static final String LOC_ALARM_REMINDER = "alarm_reminder";
    public static final String LOC_TS_MUSIC = "ts_music";
    public static final String LOC_TTS_24_HOUR = "tts_24_hour";
    public static final String LOC_LEAVE_HINT = "leave_hint";
    public static final String LOC_WAKEUP = "info_wakeup";
    
    /**
     * Types are compared with >= TYPE_INFO_ONCE, so both TYPE_INFO_ONCE and TYPE_TIP get the "not
     * show" checkbox and the stored-flag check, while TYPE_INFO shows every time; keep this
     * ordering if types are added.
     */
    public static final int TYPE_INFO = 0;
    public static final int TYPE_INFO_ONCE = 1;
    public static final int TYPE_TIP = 2;
    
    /**
     * Called when the user closes the dialog with its button, or at once from showInfo when the
     * dialog is skipped, so a caller can continue its flow in either case.
     */
    public interface InfoDialogListener {
        void onClose();
    }
    
    /**
     * Set only through newInstance and held in this field, not in the argument Bundle.
     */
    private InfoDialogListener mListener;
    private String mLocationKey;
    private int mType;
    private String mTitle;
    
    static {
        INFO_MAP.put(LOC_ADD_CALENDAR_GROUP, new int[] {
                R.string.info_add_calendar_group_1, 
                R.string.info_add_calendar_group_2, 
                R.string.info_add_calendar_group_3});
        INFO_MAP.put(LOC_SPD_GROUP, new int[] {
                R.string.info_slide_delete,
                R.string.info_spd_group});
        INFO_MAP.put(LOC_ALLDAY_SPD_GROUP, new int[] {
                R.string.info_allday_spd_group});
        INFO_MAP.put(LOC_SPD_NOT_PERSONAL, new int[] {
                R.string.info_slide_disable});
        INFO_MAP.put(LOC_MAX_TS_INS, new int[] {
                R.string.info_max_ts_ins,
                R.string.info_request_upgrade});
        INFO_MAP.put(LOC_MAX_TS_GROUP, new int[] {
                R.string.info_max_ts_group,
                R.string.info_request_upgrade});
        INFO_MAP.put(LOC_MAX_TS_ITEM, new int[] {
                R.string.info_max_ts_item,
                R.string.info_request_upgrade});
        INFO_MAP.put(LOC_MAX_ALARM_INS, new int[] {
                R.string.info_max_alarm_ins,
                R.string.info_request_upgrade});
        INFO_MAP.put(LOC_MAX_ALARM_GROUP, new int[] {
                R.string.info_max_alarm_group,
                R.string.info_request_upgrade});
        INFO_MAP.put(LOC_MAX_ALARM_ITEM, new int[] {
                R.string.info_max_alarm_item,
                R.string.info_request_upgrade});
        INFO_MAP.put(LOC_MAX_SPD_GROUP, new int[] {
                R.string.info_max_spd_group,
                R.string.info_request_upgrade});
        INFO_MAP.put(LOC_ALREADY_PURCHASED, new int[] {
                R.string.info_already_owned});
        INFO_MAP.put(LOC_THANKS_PURCHASE, new int[] {
                R.string.info_thanks_purchase});
        INFO_MAP.put(LOC_LOCK_SCREEN, new int[] {
                R.string.info_lock_screen_1, R.string.info_lock_screen_2});
        INFO_MAP.put(LOC_TTS_TIME, new int[] {
                R.string.info_tts_time});
        INFO_MAP.put(LOC_ADD_EVENT, new int[] {
                R.string.info_need_calendar_app});
        INFO_MAP.put(LOC_TTS_NOT_AVAILABLE, new int[] {
                R.string.info_tts_not_available});
        INFO_MAP.put(LOC_ALARM_REMINDER, new int[] {
                R.string.info_alarm_reminder_1,
                R.string.info_alarm_reminder_2,
                R.string.info_alarm_reminder_3,
                R.string.info_alarm_reminder_4
        });
        INFO_MAP.put(LOC_TS_MUSIC, new int[] {
                R.string.info_ts_music
        });
        INFO_MAP.put(LOC_TTS_24_HOUR, new int[] {
                R.string.info_tts_24_hour
        });
        INFO_MAP.put(LOC_LEAVE_HINT, new int[] {
                R.string.info_leave_hint
        });
        INFO_MAP.put(LOC_WAKEUP, new int[] {
                R.string.info_wakeup_1, R.string.info_wakeup_2, R.string.info_wakeup_3
        });
    }
    
    /**
     * A tip has no caller title; onCreateView fills in the tip title resource instead.
     */
    public static void showTip(Context context,
            FragmentManager fragmentManager, String locationKey,
            InfoDialogListener listener) {
        showInfo(context, fragmentManager, locationKey, null, TYPE_TIP, listener);
    }
    
    /**
     * Example: after the user has checked the box once for LOC_TTS_TIME, a TYPE_TIP call finds
     * true under "tts_time", calls listener.onClose and returns without starting a transaction.
     * Otherwise the transaction removes an earlier dialog with the same tag and is added to the
     * back stack before show commits it.
     */
    public static void showInfo(Context context, 
            FragmentManager fragmentManager, String locationKey,
            String title, int type, InfoDialogListener listener) {
        // Only once-type and tip-type dialogs consult the flag; the listener still gets onClose so
        // the caller goes on as if the dialog had been closed.
        if (type >= TYPE_INFO_ONCE && isAlreadyShowed(context, locationKey)) {
            if (listener != null) {
                listener.onClose();
            }
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment prevFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (prevFragment != null) {
            transaction.remove(prevFragment);
        }
        
        transaction.addToBackStack(null);
        InfoDialogFragment fragment = newInstance(locationKey, title, type, listener);
        fragment.show(transaction, FRAGMENT_TAG);
    }
    
    /**
     * Removes the shown flag for every key in INFO_MAP, so all once and tip dialogs for those keys
     * appear again; a flag stored under a key outside the table stays. apply writes
     * asynchronously.
     */
    public static void clearShowHistory(Context context) {
        SharedPreferences prefs = GeneralPreferences.getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : INFO_MAP.keySet()) {
            editor.remove(key);
        }
        editor.apply();
    }
    
    /**
     * The flag is absent, and so reads as false, until setAlreadyShowed has run for this key.
     */
    private static boolean isAlreadyShowed(Context context, String locationKey) {
        SharedPreferences prefs = GeneralPreferences.getSharedPreferences(context);
        return prefs.getBoolean(locationKey, false);
    }
    
    private static void setAlreadyShowed(Context context, String locationKey) {
        SharedPreferences prefs = GeneralPreferences.getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(locationKey, true);
        editor.apply();
    }
    
    /**
     * The title is stored only when non-null, so onCreate reads null for it otherwise.
     */
    private static InfoDialogFragment newInstance(String location, String title, 
            int type, InfoDialogListener listener) {
        InfoDialogFragment f = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_LOCATION, location);
        if (title != null) {
            args.putString(KEY_TITLE, title);
        }
        args.putInt(KEY_TYPE, type);
        f.setArguments(args);
        f.setListener(listener);
        return f;
    }
    
    private void setListener(InfoDialogListener listener) {
        mListener = listener;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mLocationKey = args.getString(KEY_LOCATION);
        mType = args.getInt(KEY_TYPE);
        mTitle = args.getString(KEY_TITLE);
        
        // Without a title, and outside the tip type, the dialog gets no title bar; a tip always
        // keeps one, which onCreateView fills.
        if ((mTitle == null || mTitle.length() == 0) && mType != TYPE_TIP) {
            setStyle(STYLE_NO_TITLE, 0);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        WidgetUtils.brandDialog(getDialog());
        ThemeFactory factory = ThemeUtils.getCurrentThemeFactory(getActivity());
        // Inflates with the app's current theme wrapped around the activity, so themed attributes
        // in the layout resolve against that theme.
        inflater = inflater.cloneInContext(
                new ContextThemeWrapper(getActivity(), 
                        factory.getActivityTheme().getThemeResId()));
        final View view = inflater.inflate(R.layout.info_dialog, container, false);
        TextView textview = (TextView) view.findViewById(R.id.info_text);
        // Joins the resources with a blank line between them; for example, LOC_SPD_GROUP gives the
        // info_slide_delete text, "\n\n", then the info_spd_group text. A key missing from the
        // table is shown as raw text.
        if (INFO_MAP.containsKey(mLocationKey)) {
            StringBuilder sb = new StringBuilder();
            int[] resourceIds = INFO_MAP.get(mLocationKey);
            boolean isFirst = true;
            for (int resId : resourceIds) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    sb.append("\n");
                    sb.append("\n");
                }
                sb.append(getActivity().getString(resId));
            }
            textview.setText(sb.toString());
        } else {
            textview.setText(mLocationKey);
        }
        
        final CheckBox notShowNext = (CheckBox) view.findViewById(R.id.not_show);
        // TYPE_INFO shows every time, so its checkbox is hidden; the other types tint the checkbox
        // with the theme color.
        if (mType == TYPE_INFO) {
            notShowNext.setVisibility(View.GONE);
        } else {
            notShowNext.setTextColor(getActivity().getResources().getColor(factory.getThemeColor()));
        }
        
        Button button = (Button) view.findViewById(R.id.setButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before dismiss and the callback, so a listener that calls
                // showInfo again for the same key already sees it as shown.
                if (mType >= TYPE_INFO_ONCE && notShowNext.isChecked()) {
                    setAlreadyShowed(getActivity(), mLocationKey);
                }
                dismiss();
                
                if (mListener != null) {
                    mListener.onClose();
                }
            }
        });
        // A non-empty title takes precedence; an empty or missing one falls through to the tip
        // title for tips, and to no title otherwise.
        if (mTitle != null && mTitle.length() > 0) {
            getDialog().setTitle(mTitle);
        } else if (mType == TYPE_TIP) {
            getDialog().setTitle(R.string.title_tip);
        }
        return view;
    }
}
