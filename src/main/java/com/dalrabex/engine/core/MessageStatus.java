/*
 * States of a message; isProcessing is true only for Processing, which keeps MessageHandlerTask
 * calling fireHandle.
 */
package com.dalrabex.engine.core;

public enum MessageStatus {
    Fatal,
    Exception,
    Processing,
    Processed,
    Produced,
    AcknowledgedFatal,
    AcknowledgedSucceed,
    Rescheduled;

    public static boolean isProcessing(MessageStatus status) {
        return status == Processing;
    }
}
