package com.fentavo.acplus.widget;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * A TabHost whose tabs show framework Fragments in a container of their own, after the support
 * library's FragmentTabHost. The tab content itself is an empty view. A tab's fragment is detached
 * while another tab is shown and attached again when its tab comes back.
 */
public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
    private Context mContext;
    private FragmentManager mFragmentManager;
    private int mContainerId;
    private TabHost.OnTabChangeListener mOnTabChangeListener;
    private TabInfo mLastTab;
    private boolean mAttached;

    private static final class TabInfo {
        private final String tag;
        private Class<?> clss;
        private Bundle args;
        private Fragment fragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }

    private static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public DummyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    public FragmentTabHost(Context context) {
        super(context, null);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        super.setup();
        mContext = context;
        mFragmentManager = manager;
        mContainerId = containerId;
        super.setOnTabChangedListener(this);
    }

    /**
     * The outside listener is called from this host's own onTabChanged, after the fragments have
     * been switched.
     */
    @Override
    public void setOnTabChangedListener(OnTabChangeListener l) {
        mOnTabChangeListener = l;
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new DummyTabFactory(mContext));
        String tag = tabSpec.getTag();
        TabInfo info = new TabInfo(tag, clss, args);

        if (mAttached) {
            // A fragment left over under this tag stays inactive until its tab is selected.
            info.fragment = mFragmentManager.findFragmentByTag(tag);
            if (info.fragment != null && !info.fragment.isDetached()) {
                mFragmentManager.beginTransaction().detach(info.fragment).commit();
            }
        }

        mTabs.add(info);
        addTab(tabSpec);
    }

    /**
     * The fragment shown for the current tab. After a restore this is the restored fragment,
     * which may be of another class than the one the tab was added with.
     */
    public Fragment getCurrentFragment() {
        TabInfo tab = getTabInfoForTag(getCurrentTabTag());
        return tab == null ? null : tab.fragment;
    }

    /**
     * Replaces the fragment of a tab. The current tab shows the new fragment at once, under the
     * same tag; any other tab creates it when it is next selected.
     */
    public void switchCurrentTabFragment(String tag, Class<?> clss, Bundle args) {
        TabInfo tab = getTabInfoForTag(tag);
        if (tab == null) {
            return;
        }
        tab.clss = clss;
        tab.args = args;
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        if (tab.fragment != null) {
            ft.remove(tab.fragment);
            tab.fragment = null;
        }
        if (mAttached && tab == mLastTab) {
            tab.fragment = Fragment.instantiate(mContext, clss.getName(), args);
            ft.add(mContainerId, tab.fragment, tag);
        }
        ft.commit();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        String currentTag = getCurrentTabTag();

        // Fragments restored by the FragmentManager are taken over; all but the current tab's are
        // detached.
        FragmentTransaction ft = null;
        for (TabInfo tab : mTabs) {
            tab.fragment = mFragmentManager.findFragmentByTag(tab.tag);
            if (tab.fragment != null && !tab.fragment.isDetached()) {
                if (tab.tag.equals(currentTag)) {
                    mLastTab = tab;
                } else {
                    if (ft == null) {
                        ft = mFragmentManager.beginTransaction();
                    }
                    ft.detach(tab.fragment);
                }
            }
        }

        mAttached = true;
        ft = doTabChanged(currentTag, ft);
        if (ft != null) {
            ft.commit();
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttached = false;
    }

    @Override
    public void onTabChanged(String tabId) {
        if (mAttached) {
            FragmentTransaction ft = doTabChanged(tabId, null);
            if (ft != null) {
                ft.commit();
            }
        }
        if (mOnTabChangeListener != null) {
            mOnTabChangeListener.onTabChanged(tabId);
        }
    }

    private FragmentTransaction doTabChanged(String tabId, FragmentTransaction ft) {
        TabInfo newTab = getTabInfoForTag(tabId);
        if (mLastTab != newTab) {
            if (ft == null) {
                ft = mFragmentManager.beginTransaction();
            }
            if (mLastTab != null && mLastTab.fragment != null) {
                ft.detach(mLastTab.fragment);
            }
            if (newTab != null) {
                if (newTab.fragment == null) {
                    newTab.fragment = Fragment.instantiate(mContext, newTab.clss.getName(), newTab.args);
                    ft.add(mContainerId, newTab.fragment, newTab.tag);
                } else {
                    ft.attach(newTab.fragment);
                }
            }
            mLastTab = newTab;
        }
        return ft;
    }

    private TabInfo getTabInfoForTag(String tabId) {
        for (TabInfo tab : mTabs) {
            if (tab.tag.equals(tabId)) {
                return tab;
            }
        }
        return null;
    }
}
