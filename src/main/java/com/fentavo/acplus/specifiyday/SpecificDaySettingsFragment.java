/*
 * Shows a dialog where the user ticks specific-day groups and, in the plain mode, chooses whether
 * those days are included or excluded, then reports the choice to the hosting activity.
 * newInstance packs a type, a serialized value string and a select mode into the arguments.
 * onCreateView restores those values, preferring saved state, builds the themed view, and binds a
 * list adapter that edits the shared mValues set in place. The Set button passes getType() and
 * getValues() to set(), which notifies the activity and dismisses the dialog, and
 * onSaveInstanceState writes the three values back under the same keys.
 */
package com.fentavo.acplus.specifiyday;

import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fentavo.acplus.R;
import com.fentavo.acplus.core.SpecificDayBaseCategory;
import com.fentavo.acplus.theme.ThemeFactory;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.utils.WidgetUtils;

import java.util.List;
import java.util.Set;

public class SpecificDaySettingsFragment extends DialogFragment {
    /**
     * In SELECT_MODE_NONE the include/exclude radios can be shown. In any other mode they are
     * hidden, getType() returns 0 and the listener receives isSelectMode true. SELECT_MODE_ONE
     * also keeps Set disabled while no group is ticked.
     */
    public static final int SELECT_MODE_NONE = 0;
    public static final int SELECT_MODE_ONE = 1;
    public static final int SELECT_MODE_ZERO = 2;

    /**
     * These keys are shared by the arguments bundle and the saved state, so onCreateView reads
     * either source in the same way.
     */
    private static final String TYPE_KEY = "spd.type";
    private static final String VALUE_KEY = "spd.value";
    private static final String SELECT_MODE_KEY = "select.mode";

    private Button mSetButton;

    /**
     * 1 means include and 2 means exclude; 0 leaves both radios unchecked.
     */
    private int mType;
    /**
     * This is the same set object handed to the adapter, so checkbox toggles land here directly
     * and are what getValues() returns.
     */
    private Set<Long> mValues;
    private int mSelectMode;

    /**
     * values is the string form that SpecificDayBaseCategory.getSPDValueSet parses; storing it in
     * the arguments lets it survive fragment recreation.
     */
    public static SpecificDaySettingsFragment newInstance(int type, String values, int selectMode) {
        SpecificDaySettingsFragment f = new SpecificDaySettingsFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE_KEY, type);
        args.putString(VALUE_KEY, values);
        args.putInt(SELECT_MODE_KEY, selectMode);
        f.setArguments(args);

        return f;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so all state must
     * come from the arguments or the saved bundle.
     */
    public SpecificDaySettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WidgetUtils.brandDialog(getDialog());
        ThemeFactory themeFactory = ThemeUtils.getCurrentThemeFactory(getActivity());
        Resources resources = getActivity().getResources();

        // Saved state wins so ticks and radio changes made before recreation survive. Both keys
        // must be present, otherwise the original arguments are read again.
        if (savedInstanceState != null && savedInstanceState.containsKey(TYPE_KEY) &&
                savedInstanceState.containsKey(VALUE_KEY)) {
            mType = savedInstanceState.getInt(TYPE_KEY, 0);
            mValues = SpecificDayBaseCategory.getSPDValueSet(savedInstanceState
                    .getString(VALUE_KEY));
            mSelectMode = savedInstanceState.getInt(SELECT_MODE_KEY, SELECT_MODE_NONE);
        } else {
            Bundle args = getArguments();
            mType = args.getInt(TYPE_KEY, 0);
            mValues = SpecificDayBaseCategory.getSPDValueSet(args.getString(VALUE_KEY));
            mSelectMode = args.getInt(SELECT_MODE_KEY, SELECT_MODE_NONE);
        }

        // The inflater is cloned with the activity theme so theme attributes in the layout resolve
        // against the app's current theme rather than the dialog's default.
        LayoutInflater dialogInflater = inflater.cloneInContext(new ContextThemeWrapper(
                getActivity(), themeFactory.getActivityTheme().getThemeResId()));
        View content = dialogInflater.inflate(R.layout.specific_day_selector_dialog, container,
                false);
        content.setBackgroundColor(resources.getColor(themeFactory.getDialogTheme()
                .getBackgroundColorId()));
        content.findViewById(R.id.spd_list).setBackgroundColor(resources.getColor(themeFactory
                .getDialogTheme().getContentBackgroundColorId()));

        SpecificDayMgr mgr = new SpecificDayMgr(getActivity());
        List<SpecificDayGroup> groups = mgr.getSpecificDayGroups();

        // The do/while(false) lets break skip the radio setup while execution still continues to
        // the list setup below.
        do {
            // set method: mSelectMode==NONE &&availableGroups.size() > 0
            if (mSelectMode != SELECT_MODE_NONE || groups == null || groups.size() <= 0) {
                content.findViewById(R.id.includeExclude).setVisibility(View.GONE);
                break;
            }

            RadioButton includeRadioButton = (RadioButton) content.findViewById(R.id.include);
            RadioButton excludeRadioButton = (RadioButton) content.findViewById(R.id.exclude);

            // type 1 = include, type 2 = exclude
            includeRadioButton.setChecked(1 == mType);
            excludeRadioButton.setChecked(2 == mType);

            // Only the checked transition updates mType; the other button's unchecked callback is
            // ignored, so mType follows whichever radio was turned on.
            includeRadioButton
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                mType = 1;
                            }
                        }

                    });
            excludeRadioButton
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                mType = 2;
                            }
                        }

                    });
        } while (false);

        ListView availableGroupListView = (ListView) content.findViewById(R.id.specificDaygroups);
        View noneGroup = content.findViewById(R.id.none_group_msg);
        Button cancelButton = (Button) content.findViewById(R.id.cancelButton);
        mSetButton = (Button) content.findViewById(R.id.setButton);

        // With no groups the message is shown and Set stays disabled, so the listener can't be
        // called; Cancel still dismisses.
        if (groups == null || groups.size() <= 0) {
            noneGroup.setVisibility(View.VISIBLE);
            availableGroupListView.setVisibility(View.GONE);
            mSetButton.setEnabled(false);
        } else {
            noneGroup.setVisibility(View.GONE);
            availableGroupListView.setVisibility(View.VISIBLE);

            // The adapter receives mValues itself, so its checkboxes and getValues() share one
            // selection.
            availableGroupListView.setAdapter(new SpecificDayGroupAdapter(getActivity(), mValues,
                    groups));

            mSetButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    set(getType(), getValues());
                }
            });
            // Sets the initial enabled state; after this the checkbox listener calls it on every
            // toggle.
            updateSetButton();
        }

        cancelButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        getDialog().setTitle(R.string.label_specificday_settings);
        return content;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TYPE_KEY, mType);
        // getSPDValueFromSet is the reverse of the getSPDValueSet call used on restore.
        outState.putString(VALUE_KEY, SpecificDayBaseCategory.getSPDValueFromSet(mValues));
        outState.putInt(SELECT_MODE_KEY, mSelectMode);
    }

    /**
     * Returns 0 when nothing is selected or in any select mode. For example, mType 2 with an empty
     * set gives 0.
     */
    public int getType() {
        if (mValues.size() == 0 ||
                mSelectMode != SELECT_MODE_NONE) {
            return 0;
        }

        return mType;
    }

    /**
     * In plain mode with no radio chosen, the selection is cleared in place, which also empties
     * the set the adapter shows. For example, mType 0 with {3, 5} returns an empty set.
     */
    public Set<Long> getValues() {
        if (mType == 0 && mSelectMode == SELECT_MODE_NONE)
            mValues.clear();
        return mValues;
    }

    /**
     * Set is disabled only in SELECT_MODE_ONE with a non-null empty set. Mode ONE with {} gives
     * false, while mode NONE with {} gives true.
     */
    private void updateSetButton() {
        mSetButton.setEnabled((SELECT_MODE_ONE != mSelectMode || null == mValues ||
                mValues.size() != 0));
    }

    /**
     * isSelectMode is true for every mode except NONE. If the activity doesn't implement the
     * listener, the dialog just closes.
     */
    private void set(int type, Set<Long> values) {
        if (getActivity() instanceof SpecificDaySettingsListener) {
            ((SpecificDaySettingsListener) getActivity()).onSpecificDaySet(type, values,
                    mSelectMode != SELECT_MODE_NONE);
        }

        dismiss();
    }

    private class SpecificDayGroupAdapter extends BaseAdapter {
        private final LayoutInflater mFactory;
        private Set<Long> mSelectedGroupIds;
        private List<SpecificDayGroup> mGroups;
        private final String[] mTypeTitles;

        public SpecificDayGroupAdapter(Context context,
                Set<Long> selectedGroupIds, List<SpecificDayGroup> Groups) {
            mSelectedGroupIds = selectedGroupIds;
            mFactory = LayoutInflater.from(context);
            mGroups = Groups;
            // Each row indexes this array with group.getType(), so that type must be a valid index
            // into the string array.
            mTypeTitles = context.getResources().getStringArray(R.array.specificday_group_types);
        }

        public int getCount() {
            return mGroups.size();
        }

        public Object getItem(int position) {
            return mGroups.get(position);
        }

        public long getItemId(int position) {
            return mGroups.get(position).getId();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, which is why the checkbox listener is reset below.
            if (null == convertView) {
                convertView = mFactory.inflate(R.layout.specific_day_selector_item, parent, false);
            }

            final SpecificDayGroup group = mGroups.get(position);

            TextView labelTextView = (TextView) convertView.findViewById(R.id.groupName);
            TextView typeTextView = (TextView) convertView.findViewById(R.id.groupInfo);
            CheckBox availableCheckBox = (CheckBox) convertView.findViewById(R.id.groupAvailable);

            labelTextView.setText(group.getLabel());
            typeTextView.setText(mTypeTitles[group.getType()]);

            // Need to remove Listener first.
            availableCheckBox.setOnCheckedChangeListener(null);
            availableCheckBox.setChecked(mSelectedGroupIds.contains(group.getId()));
            availableCheckBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                mSelectedGroupIds.add(group.getId());
                            } else {
                                mSelectedGroupIds.remove(group.getId());
                            }
                            // The Set button state is re-evaluated after every toggle because in
                            // SELECT_MODE_ONE it depends on the set being non-empty.
                            updateSetButton();
                        }
                    });

            return convertView;
        }
    }

    /**
     * specificDayMode receives the getType() result and specificDayValues the getValues() set.
     */
    public interface SpecificDaySettingsListener {
        public void onSpecificDaySet(int specificDayMode, Set<Long> specificDayValues,
                boolean isSelectMode);
    }

}
