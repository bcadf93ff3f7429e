/*
 * Filled in by a blocking call and read by the caller afterwards; until it is set, success is
 * false and reason and result are null.
 */
package com.velteno.liboffers.model;

/**
 * The outcome of a blocking call: whether it succeeded, its result and, on failure, the reason.
 */
public class CallbackContainer<T> {

    private boolean success;
    private String reason;
    private T result;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
