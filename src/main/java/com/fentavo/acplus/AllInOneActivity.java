/*
 * Main screen hosting four tabs (alarm, time signal, timer and stopwatch) in a FragmentTabHost,
 * plus an optional ad banner, an options menu and a popup message that shows once. onCreate picks
 * the starting tab and alarm view from saved state, then the launching intent, then preferences.
 * configureTabHost then builds the tabs, each with a TabHelper kept in mTabHelperMap that sets all
 * four tab icons and the action bar title when its tab is selected. The alarm tab swaps between
 * list, calendar and daily fragments through switchAlarmFragment, and mAlarmFragment records which
 * one is shown. onResume and onPause tell the stopwatch service and timer receiver whether the app
 * is in front, and registered PageChangedListeners are told of each tab change.
 */
package com.fentavo.acplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.google.android.gms.ads.AdView;
import com.fentavo.acplus.alarm.AlarmCalendarFragment;
import com.fentavo.acplus.alarm.AlarmDailyFragment;
import com.fentavo.acplus.alarm.AlarmListFragment;
import com.fentavo.acplus.specifiyday.SpecificDayGroupsActivity;
import com.fentavo.acplus.stopwatch.StopwatchFragment;
import com.fentavo.acplus.stopwatch.StopwatchService;
import com.fentavo.acplus.theme.ActivityTheme;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.timer.TimerFragment;
import com.fentavo.acplus.timer.TimerReceiver;
import com.fentavo.acplus.timesignal.TimeSignalFragment;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.ToastMaster;
import com.fentavo.acplus.utils.Utils;
import com.fentavo.acplus.utils.WidgetUtils;
import com.fentavo.acplus.widget.FragmentTabHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AllInOneActivity extends Activity implements
        TabHost.OnTabChangeListener
{
    /**
     * Key for the selected tab tag, used both in intent extras and in the saved instance state.
     */
    public static final String CURRENT_TAB_TAG = "current_tab_tag";

    /**
     * Key for the alarm view mode (ALARM_LIST, ALARM_CALENDAR or ALARM_DAILY), shared by intent
     * extras, saved instance state and the default preferences.
     */
    public static final String CURRENT_ALARM_FRAGMENT = "current_alarm_fragment";

    //
    // Tab Tags
    //
    public static final String TAB_ALARM = "Alarm";

    public static final String TAB_TIMESIGNAL = "TimeSignal";

    public static final String TAB_TIMER = "Timer";

    public static final String TAB_STOPWATCH = "StopWatch";

    /**
     * Tag of the selected tab, set in onCreate and updated by onTabChanged; refreshTab looks it up
     * in mTabHelperMap, so it must be one of the four tab tags.
     */
    private String mCurrentTab = null;

    private FragmentTabHost mTabHost;

    /**
     * Maps each tab tag to its helper; configureTabHost fills it with one entry per tab.
     */
    private Map<String, TabHelper> mTabHelperMap;

    /**
     * Listeners keyed by a caller-chosen string; registering again under the same key replaces the
     * earlier listener.
     */
    private Map<String, PageChangedListener> mPageChangedListenerMap;

    /**
     * The four icon views are shared by every helper, because each helper's refreshTabImageView
     * sets all four at once.
     */
    private ImageView mAlarmTabImageView;

    private ImageView mTimeSignalTabImageView;

    private ImageView mTimerTabImageView;

    private ImageView mStopWatchTabImageView;

    private VersionUtils mVersionUtils;

    //
    // Below instance variables are used to manage if the Alarm is displayed as
    // list, calendar or daily view
    //

    public static final int ALARM_LIST = 0;

    public static final int ALARM_CALENDAR = 1;

    public static final int ALARM_DAILY = 2;

    /**
     * Which fragment the alarm tab shows; it is written to preferences in onPause and to the
     * bundle in onSaveInstanceState.
     */
    private int mAlarmFragment = ALARM_LIST;

    /**
     * Implemented by components that must track the selected tab; see registerPageChangedListener.
     */
    public interface PageChangedListener
    {
        public void onPageChanged( final String tabTag );
    }

    @Override
    public void onNewIntent( Intent intent )
    {
        super.onNewIntent( intent );
        // Replaces the stored intent so later getIntent calls see the new extras.
        setIntent( intent );

        String targetTab = intent.getStringExtra( CURRENT_TAB_TAG );

        // mTabHost is null until configureTabHost has run; an intent without a tag leaves the
        // current tab unchanged.
        if ( targetTab != null && mTabHost != null )
        {
            mTabHost.setCurrentTabByTag( targetTab );
        }

    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        //
        // Make sure setTheme is called before onCreate
        //
        super.setTheme( ThemeUtils.getCurrentThemeFactory( this )
                .getActivityTheme()
                .getThemeResId() );

        super.onCreate( savedInstanceState );
        setContentView( R.layout.all_in_one );

        mVersionUtils = new VersionUtils( this );
        // The banner is created only when the feature set allows ads, otherwise the layout is
        // collapsed; a layout missing from the view tree skips both.
        mADLayout = (LinearLayout) findViewById( R.id.layout_ad );
        if ( mADLayout != null )
        {
            if ( VersionUtils.getAppFeatures( this ).isShowAD() )
            {
                mADView = Utils.getAppAdView( this, mADLayout );
            }
            else
            {
                // Hide AD layout
                mADLayout.setVisibility( View.GONE );
            }
        }

        mCurrentTab = null;
        // Saved state takes priority over the intent, so a recreated activity keeps its own tab
        // and alarm view rather than the ones it was launched with.
        if ( savedInstanceState != null )
        {
            mCurrentTab = savedInstanceState.getString( CURRENT_TAB_TAG );
            mAlarmFragment = savedInstanceState.getInt( CURRENT_ALARM_FRAGMENT );
        }

        Intent intent = getIntent();

        if ( mCurrentTab == null && intent != null )
        {
            mCurrentTab = intent.getStringExtra( CURRENT_TAB_TAG );
            // With no extra, the alarm view falls back to the mode that onPause last stored in
            // preferences, and to ALARM_LIST if none was stored.
            mAlarmFragment = intent.getIntExtra( CURRENT_ALARM_FRAGMENT,
                    PreferenceManager.getDefaultSharedPreferences( this )
                            .getInt( CURRENT_ALARM_FRAGMENT, ALARM_LIST ) );
        }
        // Without saved state no daily fragment is restored, and the daily view has no saved date,
        // so it reopens as the calendar view.
        if ( savedInstanceState == null && mAlarmFragment == ALARM_DAILY )
        {
            mAlarmFragment = ALARM_CALENDAR;
        }

        // Alarm is the default tab when neither saved state nor the intent names one.
        if ( mCurrentTab == null )
        {
            mCurrentTab = TAB_ALARM;
        }

        // Must exist before any registerPageChangedListener call, which writes into it.
        mPageChangedListenerMap = new HashMap<String, PageChangedListener>();

        configureTabHost();

        // Called only from onCreate; onNewIntent switches tabs but does not show a message.
        showPopupMessage();
    }

    /**
     * Intent extra whose text is shown in a dialog when the activity is created.
     */
    public static final String POPUP_MESSAGE_EXTRA = "popup.message.extra";

    private void showPopupMessage()
    {
        Intent intent = getIntent();
        if ( intent == null )
        {
            return;
        }

        String msg = intent.getStringExtra( POPUP_MESSAGE_EXTRA );
        // A null or empty message shows nothing.
        if ( msg == null || msg.length() <= 0 )
        {
            return;
        }

        // Remove the popup msg extra so that the next time with the same intent
        // the popup
        // wouldn't occur again.
        intent.removeExtra( POPUP_MESSAGE_EXTRA );

        // The positive 'done' button has no listener and only dismisses; the negative 'rate now'
        // button calls Utils.favoriteApp. The body is the given text, a blank line, then the
        // rate-now request.
        AlertDialog.Builder builder = new AlertDialog.Builder( this );

        builder = builder.setTitle( getString( R.string.show_message_title ) )
                .setIcon( R.drawable.ic_launcher )
                .setPositiveButton( R.string.done, null )
                .setNegativeButton( R.string.rate_now,
                        new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick( DialogInterface dialog,
                                    int which )
                            {
                                Utils.favoriteApp( AllInOneActivity.this );
                            }

                        } )
                .setMessage(
                        msg + "\n\n" + getString( R.string.rate_now_to_support_us ) );

        WidgetUtils.brandAlertDialog( builder.show() );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if ( mADView != null )
        {
            mADView.resume();
        }

        // Tell service to hide notification since user has returned to the app
        Intent startIntent = new Intent( getApplicationContext(),
                StopwatchService.class );
        // Asks StopwatchService to drop its notification now that the app is in front; any
        // exception from startService is ignored so resuming carries on.
        startIntent.setAction( "kill_notification" );

        try
        {
            startService( startIntent );
        }
        catch ( Exception ignored )
        {
        }

        // Save global state
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences( this );
        SharedPreferences.Editor editor = prefs.edit();
        // onPause sets this flag back to false, so it reflects whether the activity is in the
        // foreground.
        editor.putBoolean( "notif_app_open", true );
        editor.apply();

        // Broadcast with the cancel action; it is the foreground counterpart of
        // Utils.showInUseNotifications in onPause.
        Intent notifIntent = new Intent( this, TimerReceiver.class );
        notifIntent.setAction( "notif_in_use_cancel" );
        this.sendBroadcast( notifIntent );
    }

    @Override
    protected void onPause()
    {
        if ( mADView != null )
        {
            mADView.pause();
        }

        // Tell service to display notification once the user has exited the app
        Intent startIntent = new Intent( getApplicationContext(),
                StopwatchService.class );
        // Mirrors onResume: the stopwatch service shows its notification while the app is away.
        startIntent.setAction( "show_notification" );

        try
        {
            startService( startIntent );
        }
        catch ( Exception ignored )
        {
        }

        // Save variables to shared prefs
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences( this );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean( "notif_app_open", false );
        // Storing the mode lets the next cold start reopen the same alarm view; onCreate turns a
        // stored ALARM_DAILY into ALARM_CALENDAR.
        editor.putInt( CURRENT_ALARM_FRAGMENT, mAlarmFragment );
        editor.apply();

        Utils.showInUseNotifications( this );
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Releases the ad view, the version helper and any visible toast before the activity is
        // torn down.
        destoryADView();
        mVersionUtils.dispose();
        ToastMaster.cancelToast();

        super.onDestroy();
    }

    /**
     * Destroys the ad view if there is one and clears the field, so repeated calls do nothing; a
     * failure is logged and the field is still cleared.
     */
    private void destoryADView()
    {
        if ( mADView != null )
        {
            try
            {
                mADView.destroy();
            }
            catch ( Exception e )
            {
                Log.e( "Failed to destory AD view.", e );
            }
            mADView = null;
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // Relies on mTabHost, which onCreate builds before state can be saved.
        outState.putString( CURRENT_TAB_TAG, mTabHost.getCurrentTabTag() );
        outState.putInt( CURRENT_ALARM_FRAGMENT, mAlarmFragment );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        getMenuInflater().inflate( R.menu.all_in_one, menu );
        // Hides the upgrade item when the feature set offers no upgrade.
        if ( !VersionUtils.getAppFeatures( this ).isShowUpgrade() )
        {
            MenuItem item = menu.findItem( R.id.action_premium_upgrade );
            item.setVisible( false );
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId();
        if ( id == R.id.action_settings )
        {
            launchSettings();
            return true;
        }
        else if ( id == R.id.action_holidays_specificdays )
        {
            launchSpecificDays();
            return true;
        }
        else if ( id == R.id.action_app_about )
        {
            launchAboutApp();
            return true;
        }
        else if ( id == R.id.action_premium_upgrade )
        {
            premiumUpgrade();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode,
            Intent data )
    {
        // Results that the version helper recognizes are consumed there; all others go to the
        // default handling.
        if ( mVersionUtils.handleActivityResult( requestCode, resultCode, data ) )
        {
            // NO OP
        }
        else
        {
            super.onActivityResult( requestCode, resultCode, data );
        }
    }

    public void premiumUpgrade()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        // One listener serves both buttons; only the positive button starts the purchase, and the
        // dialog is dismissed either way.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                if ( which == AlertDialog.BUTTON_POSITIVE )
                {
                    mVersionUtils.startSetupWithPurchase(
                            AllInOneActivity.this,
                            new Runnable()
                            {
                                // Given to the purchase flow; when run it removes the ad view and
                                // collapses its layout.
                                @Override
                                public void run()
                                {
                                    destoryADView();
                                    if ( mADLayout != null )
                                    {
                                        mADLayout
                                                .setVisibility( View.GONE );
                                    }
                                }
                            } );
                }

                dialog.dismiss();

            }
        };

        builder = builder.setCancelable( true )
                .setTitle( R.string.title_upgrade )
                .setMessage( R.string.msg_upgrade )
                .setNegativeButton(
                        getString( android.R.string.cancel ),
                        clickListener )
                .setPositiveButton(
                        getString( android.R.string.ok ),
                        clickListener );

        WidgetUtils.brandAlertDialog( builder.show() );
    }

    private LinearLayout mADLayout;

    private AdView mADView;

    /**
     * Sets up the tab host with R.id.main_pane as the fragment container and adds the four tabs in
     * a fixed order, each with an indicator inflated from the same layout and a helper stored
     * under its tag. The current tab is selected and refreshed before the change listener is
     * attached, so this first selection never reaches onTabChanged or the page listeners.
     */
    private void configureTabHost()
    {
        mTabHelperMap = new HashMap<String, TabHelper>();
        mTabHost = (FragmentTabHost) findViewById( android.R.id.tabhost );
        mTabHost.setup(
                this,
                getFragmentManager(),
                R.id.main_pane );

        LayoutInflater inflater = LayoutInflater.from( this );
        TabWidget tabWidget = mTabHost.getTabWidget();
        TabHost.TabSpec tabSpec = null;
        TabHelper helper = null;

        // Alarm Tab
        tabSpec = mTabHost.newTabSpec( TAB_ALARM );
        helper = new AlarmTabHelper( inflater.inflate(
                R.layout.tab_indicator,
                tabWidget,
                false ) );
        tabSpec.setIndicator( helper.getTabIndicator() );
        mAlarmTabImageView = helper.getTabImageView();
        // Only ALARM_LIST registers the list class; any other value registers the calendar class,
        // and the daily view is reached only through switchAlarmFragment.
        mTabHost.addTab( tabSpec, mAlarmFragment == ALARM_LIST ? AlarmListFragment.class
                : AlarmCalendarFragment.class, null );
        mTabHelperMap.put( TAB_ALARM, helper );

        // TimeSignal Tab
        tabSpec = mTabHost.newTabSpec( TAB_TIMESIGNAL );
        helper = new TimeSignalTabHelper( inflater.inflate(
                R.layout.tab_indicator,
                tabWidget,
                false ) );
        tabSpec.setIndicator( helper.getTabIndicator() );
        mTimeSignalTabImageView = helper.getTabImageView();
        mTabHost.addTab( tabSpec, TimeSignalFragment.class, null );
        mTabHelperMap.put( TAB_TIMESIGNAL, helper );

        // Timer Tab
        tabSpec = mTabHost.newTabSpec( TAB_TIMER );
        helper = new TimerTabHelper( inflater.inflate(
                R.layout.tab_indicator,
                tabWidget,
                false ) );
        tabSpec.setIndicator( helper.getTabIndicator() );
        mTimerTabImageView = helper.getTabImageView();
        mTabHost.addTab( tabSpec, TimerFragment.class, null );
        mTabHelperMap.put( TAB_TIMER, helper );

        // StopWatch Tab
        tabSpec = mTabHost.newTabSpec( TAB_STOPWATCH );
        helper = new StopWatchTabHelper( inflater.inflate(
                R.layout.tab_indicator,
                tabWidget,
                false ) );
        tabSpec.setIndicator( helper.getTabIndicator() );
        mStopWatchTabImageView = helper.getTabImageView();
        mTabHost.addTab( tabSpec, StopwatchFragment.class, null );
        mTabHelperMap.put( TAB_STOPWATCH, helper );

        mTabHost.setCurrentTabByTag( mCurrentTab );
        // Needs all four icon fields to be set, so it runs only after every tab has been added.
        refreshTab();
        mTabHost.setOnTabChangedListener( this );
    }

    @Override
    public void onBackPressed()
    {
        // In the daily view, back returns to the calendar at that view's date instead of leaving
        // the app.
        if ( TAB_ALARM.equals( mCurrentTab ) && mAlarmFragment == ALARM_DAILY )
        {
            Fragment fragment = mTabHost.getCurrentFragment();
            if ( fragment != null && fragment instanceof AlarmDailyFragment )
            {
                // Takes the date from the daily fragment; if the shown fragment is not a daily
                // fragment, the calendar opens at the current time.
                long dateInLong = ( (AlarmDailyFragment) fragment ).getDate()
                        .getTimeInMillis();
                switchAlarmFragment( ALARM_CALENDAR, dateInLong );
            }
            else
            {
                // Default switch to current date
                switchAlarmFragment( ALARM_CALENDAR,
                        System.currentTimeMillis() );
            }
        }
        else
        {
            // In any other case, app state is cleared through Utils and the activity closes.
            Utils.clearAppState();
            finish();
        }
    }

    //
    // Replaces the fragment shown in the Alarm tab
    //
    public void switchAlarmFragment( int targetFragment, long dateInLong )
    {
        // Each case replaces the alarm tab's fragment. The calendar and daily cases pass
        // dateInLong in milliseconds under 'daily.date.extras', while the list case ignores it.
        // For example, pressing back in a daily view for day D calls this with ALARM_CALENDAR and
        // D, so the calendar receives D in its args.
        mAlarmFragment = targetFragment;

        switch ( mAlarmFragment )
        {
        case ALARM_LIST:
            mTabHost.switchCurrentTabFragment(
                    TAB_ALARM,
                    AlarmListFragment.class,
                    null );

            // Only the list case resets the action bar title and subtitle here.
            getActionBar().setTitle( mTabHelperMap.get( mCurrentTab )
                    .getTitleResId() );
            getActionBar().setSubtitle( null );
            break;

        case ALARM_CALENDAR:
            Bundle args = new Bundle();
            args.putLong( "daily.date.extras", dateInLong );

            // Load AlarmCalendarFragment
            mTabHost.switchCurrentTabFragment(
                    TAB_ALARM,
                    AlarmCalendarFragment.class,
                    args );
            break;

        case ALARM_DAILY:
            args = new Bundle();
            args.putLong( "daily.date.extras", dateInLong );

            // Load AlarmDailyFragment
            mTabHost.switchCurrentTabFragment(
                    TAB_ALARM,
                    AlarmDailyFragment.class,
                    args );
            break;

        default:
            // Any value other than the three modes throws; mAlarmFragment has already been set to
            // that value by then.
            throw new IllegalArgumentException( "Unknown Alarm Fragment: "
                    + targetFragment );
        }
    }

    /**
     * Updates the icons and title for mCurrentTab: the selected tab's helper sets its own icon to
     * the on image and the other three to off.
     */
    private void refreshTab()
    {
        if ( mCurrentTab != null )
        {
            mTabHelperMap.get( mCurrentTab ).refreshTabImageView();
            getActionBar().setTitle( mTabHelperMap.get( mCurrentTab )
                    .getTitleResId() );
            getActionBar().setSubtitle( null );
        }
    }

    @Override
    public void onTabChanged( String tabId )
    {
        // The tag is stored first so that refreshTab and the listeners see the new tab.
        mCurrentTab = tabId;
        refreshTab();

        // Notify page changed listeners.
        notifyPageChanged( tabId );
    }

    /**
     * Calls each registered listener with the new tag, in HashMap iteration order, which has no
     * fixed sequence.
     */
    private void notifyPageChanged( String tabTag )
    {
        Iterator<PageChangedListener> iter = mPageChangedListenerMap.values()
                .iterator();
        while ( iter.hasNext() )
        {
            PageChangedListener pcl = iter.next();
            pcl.onPageChanged( tabTag );
        }
    }

    /**
     * The new listener is called at once with the current tab, so it does not have to wait for the
     * next change.
     */
    public void registerPageChangedListener( String key,
            PageChangedListener pageChangedListener )
    {
        mPageChangedListenerMap.put( key, pageChangedListener );
        pageChangedListener.onPageChanged( mCurrentTab );
    }

    public void unregisterPageChangedListener( String key )
    {
        mPageChangedListenerMap.remove( key );
    }

    private void launchSettings()
    {
        Intent intent = new Intent( Intent.ACTION_VIEW );
        intent.setClass( this, SettingsActivity.class );
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one, and
        // SINGLE_TOP reuses the instance if it is already on top; the other two launch methods use
        // the same flags.
        intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        startActivity( intent );
    }

    private void launchSpecificDays()
    {
        Intent intent = new Intent( Intent.ACTION_VIEW );
        intent.setClass( this, SpecificDayGroupsActivity.class );
        intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        startActivity( intent );
    }

    private void launchAboutApp()
    {
        Intent intent = new Intent( Intent.ACTION_VIEW );
        intent.setClass( this, AboutActivity.class );
        intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        startActivity( intent );
    }

    /**
     * Per-tab helper that owns the tab's indicator view and its icon (the child with
     * android.R.id.icon); subclasses decide which icon is on and which title resource is shown.
     */
    private abstract class TabHelper
    {
        protected View mTabIndicator;

        protected ImageView mTabImageView;

        protected ActivityTheme mActivityTheme;

        protected TabHelper( View view )
        {
            mTabIndicator = view;
            mTabImageView = (ImageView) mTabIndicator.findViewById( android.R.id.icon );
            // The theme is read once here, and refreshTabImageView uses this copy.
            mActivityTheme = ThemeUtils.getCurrentThemeFactory( AllInOneActivity.this )
                    .getActivityTheme();

            // Gives the indicator its background from the current theme as soon as the helper is
            // built.
            refreshTabIndicator();
        }

        public View getTabIndicator()
        {
            return mTabIndicator;
        }

        public ImageView getTabImageView()
        {
            return mTabImageView;
        }

        private void refreshTabIndicator()
        {
            mTabIndicator.setBackgroundResource( ThemeUtils.getCurrentThemeFactory( AllInOneActivity.this )
                    .getActivityTheme()
                    .getTabIndicatorResId() );
        }

        public abstract void refreshTabImageView();

        public abstract int getTitleResId();
    }

    /**
     * Alarm tab: the alarm icon is on, the other three are off, and the title is the alarm string.
     */
    private class AlarmTabHelper extends TabHelper
    {
        protected AlarmTabHelper( View view )
        {
            super( view );
        }

        @Override
        public void refreshTabImageView()
        {
            mAlarmTabImageView.setImageResource( mActivityTheme.getAlarmTabOnResId() );
            mTimeSignalTabImageView.setImageResource( mActivityTheme.getTimeSignalTabOffResId() );
            mTimerTabImageView.setImageResource( mActivityTheme.getTimerTabOffResId() );
            mStopWatchTabImageView.setImageResource( mActivityTheme.getStopWatchTabOffResId() );
        }

        @Override
        public int getTitleResId()
        {
            return R.string.title_alarm;
        }
    }

    /**
     * Time signal tab: only the time signal icon is on.
     */
    private class TimeSignalTabHelper extends TabHelper
    {
        protected TimeSignalTabHelper( View view )
        {
            super( view );
        }

        @Override
        public void refreshTabImageView()
        {
            mAlarmTabImageView.setImageResource( mActivityTheme.getAlarmTabOffResId() );
            mTimeSignalTabImageView.setImageResource( mActivityTheme.getTimeSignalTabOnResId() );
            mTimerTabImageView.setImageResource( mActivityTheme.getTimerTabOffResId() );
            mStopWatchTabImageView.setImageResource( mActivityTheme.getStopWatchTabOffResId() );
        }

        @Override
        public int getTitleResId()
        {
            return R.string.title_timesignal;
        }
    }

    /**
     * Timer tab: only the timer icon is on.
     */
    private class TimerTabHelper extends TabHelper
    {
        protected TimerTabHelper( View view )
        {
            super( view );
        }

        @Override
        public void refreshTabImageView()
        {
            mAlarmTabImageView.setImageResource( mActivityTheme.getAlarmTabOffResId() );
            mTimeSignalTabImageView.setImageResource( mActivityTheme.getTimeSignalTabOffResId() );
            mTimerTabImageView.setImageResource( mActivityTheme.getTimerTabOnResId() );
            mStopWatchTabImageView.setImageResource( mActivityTheme.getStopWatchTabOffResId() );
        }

        @Override
        public int getTitleResId()
        {
            return R.string.title_timer;
        }
    }

    /**
     * Stopwatch tab: only the stopwatch icon is on.
     */
    private class StopWatchTabHelper extends TabHelper
    {
        protected StopWatchTabHelper( View view )
        {
            super( view );
        }

        @Override
        public void refreshTabImageView()
        {
            mAlarmTabImageView.setImageResource( mActivityTheme.getAlarmTabOffResId() );
            mTimeSignalTabImageView.setImageResource( mActivityTheme.getTimeSignalTabOffResId() );
            mTimerTabImageView.setImageResource( mActivityTheme.getTimerTabOffResId() );
            mStopWatchTabImageView.setImageResource( mActivityTheme.getStopWatchTabOnResId() );
        }

        @Override
        public int getTitleResId()
        {
            return R.string.title_stopwatch;
        }
    }

}
