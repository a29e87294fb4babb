/*
 * Holds the fields of one attachment document as strings that start as the empty string rather
 * than null. AttachedDocumentParser fills every field from the element of the same name, and
 * AttachedDocumentBulder.formatXML writes all of them except BinaryData back out as child
 * elements. The setters store whatever they are given, including null, so the empty default lasts
 * only until a setter is called.
 */
package com.dalrabex.engine.dxp.impl.plugins.attachment;

/**
 * An attachment document; each field holds the text of the element of the same name, "" when absent.
 */
public class AttachedDocument {

    /**
     * With empty-string defaults, formatXML can write each element without a null check; a field
     * left untouched becomes an element with no text.
     */
    private String taskNote = "";
    /**
     * formatXML leaves this field out of its output; AttachedDocumentBulder.addBinaryData puts the
     * data into an existing file instead.
     */
    private String binaryData = "";
    private String messageType = "";
    private String masterCustomsCode = "";
    private String preEntryId = "";
    private String entryId = "";
    private String fileName = "";
    private String formatType = "";
    private String tradeCode = "";
    private String groupId = "";
    private String tradeFileName = "";
    private String declType = "";
    /**
     * Kept as raw text; no date format is parsed or checked.
     */
    private String declTime = "";
    private String declCode = "";
    private String declName = "";
    private String fileType = "";
    private String fileSource = "";
    private String opNote = "";

    public String getTaskNote() {
        return taskNote;
    }

    /**
     * Passing null replaces the empty default; formatXML then writes TaskNote with no text,
     * because setting null text content on a DOM element leaves it empty.
     */
    public void setTaskNote(String taskNote) {
        this.taskNote = taskNote;
    }

    public String getBinaryData() {
        return binaryData;
    }

    /**
     * The parser passes the whole text content of the BinaryData element here, so this string can
     * be much larger than the other fields.
     */
    public void setBinaryData(String binaryData) {
        this.binaryData = binaryData;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMasterCustomsCode() {
        return masterCustomsCode;
    }

    public void setMasterCustomsCode(String masterCustomsCode) {
        this.masterCustomsCode = masterCustomsCode;
    }

    public String getPreEntryId() {
        return preEntryId;
    }

    public void setPreEntryId(String preEntryId) {
        this.preEntryId = preEntryId;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFormatType() {
        return formatType;
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }

    public String getTradeCode() {
        return tradeCode;
    }

    public void setTradeCode(String tradeCode) {
        this.tradeCode = tradeCode;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getTradeFileName() {
        return tradeFileName;
    }

    public void setTradeFileName(String tradeFileName) {
        this.tradeFileName = tradeFileName;
    }

    public String getDeclType() {
        return declType;
    }

    public void setDeclType(String declType) {
        this.declType = declType;
    }

    public String getDeclTime() {
        return declTime;
    }

    public void setDeclTime(String declTime) {
        this.declTime = declTime;
    }

    public String getDeclCode() {
        return declCode;
    }

    public void setDeclCode(String declCode) {
        this.declCode = declCode;
    }

    public String getDeclName() {
        return declName;
    }

    public void setDeclName(String declName) {
        this.declName = declName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileSource() {
        return fileSource;
    }

    public void setFileSource(String fileSource) {
        this.fileSource = fileSource;
    }

    public String getOpNote() {
        return opNote;
    }

    public void setOpNote(String opNote) {
        this.opNote = opNote;
    }
}
