/*
 * Carries optional filters and a page request for looking up Record rows. A null in any
 * wrapper-typed field means that filter is unset, while page and size are primitives that default
 * to 0 and 10. No query is built in this class.
 */
package com.dalrabex.interaction.repository.dxp;

/**
 * Search conditions and page of Record.
 */
public class RecordSearch {
    /**
     * Nothing here rejects a negative page or a size of 0.
     */
    private int page = 0;
    private int size = 10;
    private String sender;
    /**
     * A single receiver, whereas Record stores all receivers in one string of up to 4096
     * characters.
     */
    private String receiver;
    private String bizKey;
    /**
     * Integer and Long are used instead of int and long so that null can mean no filter; a
     * primitive 0 would look like a real direction or status.
     */
    private Integer direction;
    private Integer status;
    /**
     * from and to are longs like Record.timestamp; nothing checks that from is not after to.
     */
    private Long from;
    private Long to;
    private String id;
    private String copMsgId;
    private String msgtype;
    private String msg;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getBizKey() {
        return bizKey;
    }

    public void setBizKey(String bizKey) {
        this.bizKey = bizKey;
    }

    public Integer getDirection() {
        return direction;
    }

    public void setDirection(Integer direction) {
        this.direction = direction;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getFrom() {
        return from;
    }

    public void setFrom(Long from) {
        this.from = from;
    }

    public Long getTo() {
        return to;
    }

    public void setTo(Long to) {
        this.to = to;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCopMsgId() {
        return copMsgId;
    }

    public void setCopMsgId(String copMsgId) {
        this.copMsgId = copMsgId;
    }

    public String getMsgtype() {
        return msgtype;
    }

    public void setMsgtype(String msgtype) {
        this.msgtype = msgtype;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
