/*
 * Immutable pair of a numeric code and its message, both fixed at construction and read through
 * getters only.
 */
package net.zenretia.communication.error;

/**
 * 错误码与错误信息。
 */
public class ErrorCode {

    private int errorCode;

    private String errorMessage;

    public ErrorCode(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
