/*
 * Holds ready-made suggestions for an AutoCompleteTextView and swaps in a filter that never
 * narrows them, so the dropdown lists exactly the items the adapter was built with.
 */
package com.dalvivex.post;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.dalvivex.R;

import java.util.List;

/**
 * Dropdown adapter for suggestions the server has already matched. Its filter keeps every item,
 * so the text typed never hides a suggestion.
 * Callers pass their activity layout as layoutRes; each row would then be a whole screen, so rows
 * use R.layout.auto_complete_option_layout instead, a TextView with the id textViewResourceId.
 */
public class AutoCompleteAdapter extends ArrayAdapter<SuggestionItem> {

    public AutoCompleteAdapter(Context context, int layoutRes, int textViewResourceId,
                               List<SuggestionItem> items) {
        super(context, R.layout.auto_complete_option_layout, textViewResourceId, items);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Only the count is set and values stays null; publishResults ignores both, so the
                // underlying list is never replaced.
                results.count = getCount();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Redrawing with the unchanged list keeps every suggestion visible, whatever
                // constraint was typed.
                notifyDataSetChanged();
            }
        };
    }
}
