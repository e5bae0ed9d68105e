package com.galrevex.sdk;

/**
 * The result that every callback carries: category 900 is an error, 901 a success or event.
 */
public class VPError {

    public int code;
    public String message;
    public int category;

    public VPError(int _code, String _message, int _category) {
        this.code = _code;
        this.message = _message;
        this.category = _category;
    }

    @Override
    public String toString() {
        return "VPError{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", category=" + category +
                '}';
    }
}
