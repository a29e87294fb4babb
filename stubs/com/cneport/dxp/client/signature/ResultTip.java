// Stand-in for the IC-card reader's signing SDK (com.cneport.dxp.client.signature): outcome of a card call.
package com.cneport.dxp.client.signature;

public class ResultTip {
    private final boolean success;
    private final String message;
    private final Object result;

    ResultTip(boolean success, String message, Object result) {
        this.success = success;
        this.message = message;
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getResult() {
        return result;
    }
}
