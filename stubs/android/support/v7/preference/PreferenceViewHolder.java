/*
 * Stand-in for the support library's preference-v7 PreferenceViewHolder, which no registry serves
 * here: a holder of a preference's view, whose findViewById looks in that view.
 */
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {

    public PreferenceViewHolder(View itemView) {
        super(itemView);
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
