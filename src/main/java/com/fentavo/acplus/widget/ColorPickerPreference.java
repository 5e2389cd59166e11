package com.fentavo.acplus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ThemeUtils;

/**
 * The theme colour list. Instead of a text summary it shows a chip of the chosen colour. The
 * entry values are colour indexes: 0 green, 1 blue, 2 purple, 3 orange, 4 red, 5 pink.
 */
public class ColorPickerPreference extends ThemeListPreference {

    private int mPreviewColor;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_color_picker);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ColorChipView preview = (ColorChipView) view.findViewById(R.id.color_preview);
        if (preview != null) {
            preview.setColor(mPreviewColor);
        }
    }

    /**
     * Takes the value as a string, so the pending value of a change can be previewed before it is
     * stored.
     */
    public void setPreviewColor(String value) {
        mPreviewColor = getContext().getResources().getColor(
                ThemeUtils.getThemeColor(Integer.parseInt(value)));
        notifyChanged();
    }
}
