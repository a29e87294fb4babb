/*
 * Thrown on a read before any unread data has been written.
 */
package com.dalrabex.engine.dxp.impl.store.partition;

public class NotReadyException extends RuntimeException {
}
