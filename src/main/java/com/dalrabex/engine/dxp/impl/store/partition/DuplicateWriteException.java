/*
 * Thrown by Block.put when the block's writer mark is not FREE.
 */
package com.dalrabex.engine.dxp.impl.store.partition;

public class DuplicateWriteException extends RuntimeException {
}
