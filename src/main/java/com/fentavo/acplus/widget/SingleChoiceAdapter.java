/*
 * Supplies list rows for a single-choice menu, inflating them through a layout inflater tied to
 * the current activity theme so each row takes its look from that theme.
 */
package com.fentavo.acplus.widget;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ThemeUtils;

/**
 * Custom adapter for single choice menu, to change text color by theme specification.
 */
public class SingleChoiceAdapter extends ArrayAdapter<CharSequence> {

    private LayoutInflater mInflater;
    
    public SingleChoiceAdapter(Context context, CharSequence[] menuItems) {
        super(context, R.layout.dialog_singlechoice, menuItems);
        ContextThemeWrapper themeContext = new ContextThemeWrapper(context, ThemeUtils
                .getCurrentThemeFactory(context).getActivityTheme().getThemeResId());
        // Cloning the inflater into the theme wrapper makes the rows inflated in getView resolve
        // theme attributes against that theme rather than the caller's context.
        mInflater = LayoutInflater.from(context).cloneInContext(themeContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused as it is; only a missing one is inflated, and only its
        // text is rebound.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.dialog_singlechoice, parent, false);
            
        }
        TextView textView = (TextView) convertView.findViewById(R.id.singleChoiceText);
        textView.setText(getItem(position));
        return convertView;
    }

}
