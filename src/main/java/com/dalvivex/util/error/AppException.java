/*
 * Checked exception carrying a message, which getErrorMessage returns exactly as getMessage does.
 */
package com.dalvivex.util.error;

public class AppException extends Exception {

    public AppException(String message) {
        super(message);
    }

    public String getErrorMessage() {
        return super.getMessage();
    }

}
