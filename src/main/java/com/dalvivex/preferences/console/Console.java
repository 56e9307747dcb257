package com.dalvivex.preferences.console;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

/**
 * Parse object of the "console" class, holding a thumbnail file.
 */
@ParseClassName("console")
public class Console extends ParseObject {

    /**
     * Reads the "thumb" column; null when no file is stored there.
     */
    public ParseFile getThumb() {
        return getParseFile("thumb");
    }

}
