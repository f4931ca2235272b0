/*
 * Binds CustomCheckboxPreference to a hand-built row holding a TextView and a CheckBox under the
 * ids the preference library looks up. The test expects binding to set the title text and the
 * checked state, and to turn a title that was single-line into a multi-line one.
 */
package com.lanmelix.animemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void bindingLeavesASingleLineTitleMultiLine() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout view = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // Set before binding so the test can see binding undo it.
        title.setSingleLine(true);
        view.addView(title);
        CheckBox checkBox = new CheckBox(context);
        checkBox.setId(android.R.id.checkbox);
        view.addView(checkBox);

        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Keep downloaded songs when the cache is full");
        preference.setChecked(true);
        // createInstanceForTests wraps the row so onBindViewHolder finds its children by id.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        assertEquals("Keep downloaded songs when the cache is full", title.getText().toString());
        assertFalse(title.isSingleLine());
        assertTrue(checkBox.isChecked());
    }
}
