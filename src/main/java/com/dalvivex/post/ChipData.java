/*
 * Adapts a label and an attached object to the ChipView Chip interface, so a click handler can
 * read the object back through getData.
 */
package com.dalvivex.post;

import com.plumillonforge.android.chipview.Chip;

/**
 * One chip: its label and the object it stands for (a SuggestionItem in the post screens, a
 * post_offer in the user profile). The int the callers pass is the picked suggestion's position
 * in the dropdown, or 0; nothing reads it back, so it is not kept.
 */
public class ChipData implements Chip {

    private final String text;
    private Object data;

    public ChipData(String text) {
        // Label only, with no attached object: getData returns null until setData is called.
        this(text, 0, null);
    }

    public ChipData(String text, int position) {
        this(text, position, null);
    }

    public ChipData(String text, int position, Object data) {
        this.text = text;
        this.data = data;
    }

    @Override
    public String getText() {
        return text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
