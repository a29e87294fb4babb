package com.dalrabex.engine.dxp.impl.core;

/**
 * Header keys/Bean configuration
 */
public interface DxpConstant {

    /**
     * Header keys read from and written to the message context; the values are the map keys, so
     * changing one breaks every reader of it.
     */
    String H_BizKey = "dxp.bizKey";     // BizKey
    String H_BizKeyDefinitions = "dxp.bizKey.definitions"; // bizKey definitions
    String H_OriginalId = "dxp.originalId";
    String H_CopMsgId = "dxp.CopMsgId";
    String H_SenderId = "dxp.senderid";
    String H_ReceiverIds = "dxp.receiverIds";
    String H_MsgType = "dxp.msgType";
    String H_IsText = "dxp.file.isText";
    String H_Encoding = "dxp.file.encoding";
    String H_FileName = "dxp.file.name";
    String H_FileModifiedTime = "dxp.file.modifiedTime";
    String H_FileSize = "dxp.file.size";

    /**
     * Used to store ConfigurationBean for DxpParty.
     */
    String H_PartyBean = "dxp.party.bean";
    /**
     * Used to indicate the file should be backed up.
     */
    String H_BackupFile = "dxp.backup.file";

    // AS protocol.
    String H_AS_FileName = "as.file.name";
    /**
     * The MDN header keys all share the H_AS_HEADER prefix.
     */
    String H_AS_MDN_HEADER_Disposition = "as.header.Disposition";
    String H_AS_MDN_HEADER_Preamble = "as.header.Preamble";
    String H_AS_MDN_HEADER_Reporting_UA = "as.header.Reporting_UA";
    String H_AS_MDN_HEADER_Original_Recipient = "as.header.Original_Recipient";
    String H_AS_MDN_HEADER_Final_Recipient = "as.header.Final_Recipient";
    String H_AS_MDN_HEADER_Received_Content_MIC = "as.header.Received_Content_MIC";
    String H_AS_MDN_HEADER_Calculated_Content_MIC = "as.header.Calculated_Content_MIC";
    String H_AS_MDN_HEADER_Original_Message_Id = "as.header.Original_Message_Id";
    String H_AS_HEADER = "as.header.";

    /**
     * The path of certificate stored in file system.
     */
    String B_CertFile = "dxp.cert.file";
    /**
     * Party id of the DXP system.
     */
    String B_DxpParty = "dxpsystem";
}
