package com.dalrabex.engine.store;

/**
 * Returning true makes listen() exit for good, and false keeps it reading.
 */
public interface MessageRecordHandler {
    /**
     * 处理记录
     *
     * @param record 读取到的记录
     * @return 是否已经处理完成 {true}
     */
    boolean process(Object record);
}
