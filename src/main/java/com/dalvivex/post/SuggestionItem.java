/*
 * Pairs the label shown in the suggestion dropdown and on the chips with the Item ParseObject
 * picked through it. Both stay null until they are set.
 */
package com.dalvivex.post;

import com.parse.ParseObject;

/**
 * One autocomplete suggestion: the text shown and the Item it stands for.
 */
public class SuggestionItem {

    private String text;
    /**
     * Read back by CreateAlertActivity, which stores it as a pointer when the alert is saved.
     */
    private ParseObject parseObject;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public ParseObject getParseObject() {
        return parseObject;
    }

    public void setParseObject(ParseObject parseObject) {
        this.parseObject = parseObject;
    }

    // AutoCompleteTextView shows and completes with toString().
    @Override
    public String toString() {
        return text;
    }
}
