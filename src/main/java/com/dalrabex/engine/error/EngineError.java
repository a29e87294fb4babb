/*
 * Checked exception that carries an EngineErrorCode along with the usual message and cause; code()
 * returns whatever code was passed to the constructor.
 */
package com.dalrabex.engine.error;

public class EngineError extends Exception {
    private final EngineErrorCode code;

    public EngineError(EngineErrorCode code) {
        this.code = code;
    }

    public EngineError(EngineErrorCode code, String message) {
        super(message);

        this.code = code;
    }

    public EngineError(EngineErrorCode code, String message, Throwable cause) {
        super(message, cause);

        this.code = code;
    }

    public EngineErrorCode code() {
        return code;
    }
}
