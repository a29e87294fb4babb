/*
 * Thrown by Block.get when a block's read mark is already set.
 */
package com.dalrabex.engine.dxp.impl.store.partition;

public class DuplicateReadException extends RuntimeException {

}
