/*
 * Checkbox preference that behaves like its parent, except that after binding its title TextView
 * may wrap onto several lines instead of being held to one. The constructors only pass their
 * arguments through.
 */
package com.lanmelix.animemusic;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    // Public constructors

    public CustomCheckboxPreference(final Context context) {
        super(context);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // Tweaks to the view that is created

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Looked up by the platform title id; a layout without that view is left unchanged.
        final TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
