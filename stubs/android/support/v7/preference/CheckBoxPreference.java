/*
 * Stand-in for the support library's preference-v7 CheckBoxPreference, which no registry serves
 * here: only the members that CustomCheckboxPreference calls. Binding hands on to the framework's
 * own android.preference.CheckBoxPreference, which binds the title and checkbox of the view.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void onBindViewHolder(PreferenceViewHolder holder) {
        onBindView(holder.itemView);
    }
}
