/*
 * Pairs a status code with a user-facing message; both fields are mutable and can be replaced
 * after the object is built.
 */
package com.dalvivex.util.link;

/**
 * Outcome of a save task: a status code from Constants and the message shown to the user.
 */
public class StatusResult {

    /**
     * Boxed Integer, so the status may be null.
     */
    private Integer status;
    private String message;

    public StatusResult(Integer status, String message) {
        this.status = status;
        this.message = message;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
