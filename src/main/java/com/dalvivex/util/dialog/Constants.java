/*
 * Holds shared string keys for post and console ids, plus a few generic integer values.
 */
package com.dalvivex.util.dialog;

public class Constants {

    public static String postIdKey = "post_id";

    // Generic constants
    public static final Integer ONE = 1;
    public static final Integer NONE = -1;
    public static final Integer LIMIT = 10;

    public static String consoleIdKey = "id_console";

}
