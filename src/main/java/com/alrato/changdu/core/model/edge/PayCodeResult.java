/*
 * Holds a result made of a code, a message, a request-out time kept as text and a timeout in
 * seconds, with plain getters and setters and a toString for logging.
 */
package com.alrato.changdu.core.model.edge;

public class PayCodeResult {
    private String code;
    private String message;
    private String requestOutTime;
    /**
     * A primitive int, so it reads as 0 until it is set, while the three String fields stay null.
     */
    private int timeOutSec;

    @Override
    public String toString() {
        // String fields are quoted and a null one prints as the text null inside the quotes, for
        // example code='null'.
        return "PayCodeResult{" +
                "code='" + code + '\'' +
                ", message='" + message + '\'' +
                ", requestOutTime='" + requestOutTime + '\'' +
                ", timeOutSec=" + timeOutSec +
                '}';
    }

    public int getTimeOutSec() {
        return timeOutSec;
    }

    public void setTimeOutSec(int timeOutSec) {
        this.timeOutSec = timeOutSec;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRequestOutTime() {
        return requestOutTime;
    }

    public void setRequestOutTime(String requestOutTime) {
        this.requestOutTime = requestOutTime;
    }
}
