/*
 * Pairs a result code with a message for the game; IsSuccess is true only for code 0, so every
 * other code, including negative ones, counts as failure.
 */
package com.dalvidor.worldwarfare.channels;

/**
 * A result sent to the game as JSON. Code 0 is success, as the store's OK code.
 */
public class CommonResult {
    private int code;
    private String msg;

    public CommonResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public boolean IsSuccess() {
        return code == 0;
    }
}
