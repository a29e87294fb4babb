/*
 * Fixed catalogue of engine error codes, each a public static constant that pairs a code string
 * with a readable message. Codes starting with E cover startup, configuration, license and version
 * events. Codes starting with M cover message handling (M0 range), engine setup (M1 range) and the
 * update center (M2 range). The constructor is private, so these constants are the only instances.
 * Since equals is not overridden, two codes are equal only when they are the same constant.
 */
package com.dalrabex.engine.error;

/**
 * 错误标准模型
 */
public class EngineErrorCode {
    /**
     * Letter prefix followed by six digits. The numbering has gaps: M000002, M000003 and M000023
     * are not defined here.
     */
    private final String code;
    /**
     * Some messages, such as those of E_LicenseExpired, E_TemporaryLicense and
     * E_NewVersionRestart, end mid-phrase (the last one with a colon), so any text appended after
     * them reads as their continuation.
     */
    private final String message;

    /**
     * Stores both arguments exactly as given, with no validation or trimming.
     */
    private EngineErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * 运行主引擎缺少必要的资源
     */
    public final static EngineErrorCode E_Configuration = new EngineErrorCode("E000001", "配置无效");

    /**
     * E000002 to E000005 pair start and stop failures, first for the service and then for the
     * protocol adapter.
     */
    public final static EngineErrorCode E_ServerStart = new EngineErrorCode("E000002", "无法启动服务");
    public final static EngineErrorCode E_ServerStop = new EngineErrorCode("E000003", "无法停止服务");

    public final static EngineErrorCode E_AdapterStart = new EngineErrorCode("E000004", "无法启动协议适配器");
    public final static EngineErrorCode E_AdapterStop = new EngineErrorCode("E000005", "无法停止协议适配器");
    /**
     * 无法找到一个映射配置项级
     */
    public final static EngineErrorCode E_ProducerNotFound = new EngineErrorCode("E000006", "无法找到用于报文发出的配置");

    public final static EngineErrorCode E_LicenseExpired = new EngineErrorCode("E000007", "授权文件过期，有效期");
    public final static EngineErrorCode E_LicenseIsInvalid = new EngineErrorCode("E000008", "授权文件无效");
    public final static EngineErrorCode E_TemporaryLicense = new EngineErrorCode("E000009", "临时授权文件，有效期");

    public final static EngineErrorCode E_NewVersionRestart = new EngineErrorCode("E000010", "新版本已经准备好，需要重启并安装，版本：");

    /**
     * 引擎处理接收到的报文的过程中遇到的异常
     */
    public static final EngineErrorCode M_OK = new EngineErrorCode("M999999", "OK");

    public static final EngineErrorCode M_UnknownException = new EngineErrorCode("M000000", "未知错误类型");

    public final static EngineErrorCode M_FinalMessageStatus = new EngineErrorCode("M000001", "报文已经处理完毕");

    public static final EngineErrorCode M_ProcessingOtherMessage = new EngineErrorCode("M000004", "正在处理其他报文，请检查日志。");

    public static final EngineErrorCode M_IOError = new EngineErrorCode("M000005", "系统读写错误");

    public static final EngineErrorCode M_XmlParseError = new EngineErrorCode("M000006", "XML解析错误");

    public static final EngineErrorCode M_XmlBuildError = new EngineErrorCode("M000007", "XML组建错误");

    public final static EngineErrorCode M_ICCardDeviceGetCardNO = new EngineErrorCode("M000008", "IC卡访问错误");

    public final static EngineErrorCode M_ICCardDeviceChanged = new EngineErrorCode("M000009", "IC卡与启动时不匹配，请检查是否已经换卡");

    public static final EngineErrorCode M_ICCardDeviceSignature = new EngineErrorCode("M000010", "IC卡签名失败");

    public static final EngineErrorCode M_ICCardDevicePassword = new EngineErrorCode("M000011", "IC卡密码校验失败");

    public static final EngineErrorCode M_MessageContentAccessError = new EngineErrorCode("M000012", "无法访问报文上下文的内容");

    public static final EngineErrorCode M_AS_ResponseCode = new EngineErrorCode("M000013", "AS协议返回回执错误，HTTP CODE错误");

    public static final EngineErrorCode M_AS_NetworkConnection = new EngineErrorCode("M000014", "AS协议网络错误");

    public static final EngineErrorCode M_AS_ExchangeURI = new EngineErrorCode("M000015", "AS协议地址解析错误（URI）");

    public static final EngineErrorCode M_AS_MDN_Parsing = new EngineErrorCode("M000016", "无法解析AS协议回执");

    public static final EngineErrorCode M_AS_HttpClient = new EngineErrorCode("M000017", "无法关闭HTTP客户端实例");

    public static final EngineErrorCode M_AS_CalculateMIC = new EngineErrorCode("M000018", "无法计算报文完整性特征码");

    public static final EngineErrorCode M_AS_NotMatchMIC = new EngineErrorCode("M000019", "报文完整性特征码不匹配");

    public static final EngineErrorCode M_AS_FTPClient = new EngineErrorCode("M000020", "无法访问FTP服务");

    public static final EngineErrorCode M_AS_MessageFormat = new EngineErrorCode("M000021", "无法解析AS报文，格式错误");

    public final static EngineErrorCode M_ICCardVerifyFailed = new EngineErrorCode("M000022", "XML签名校验失败");

    public static final EngineErrorCode M_AS_MDN_Error = new EngineErrorCode("M000024", "AS协议回执（回执内容为：错误）");

    public static final EngineErrorCode M_JSON_Stringify = new EngineErrorCode("M000025", "JSON序列化错误");

    public static final EngineErrorCode M_JSON_Parse = new EngineErrorCode("M000026", "JSON解析错误");

    public static final EngineErrorCode M_FailedToReschedule = new EngineErrorCode("M000027", "无法重新处理报文");

    public static final EngineErrorCode M_MQAccessError = new EngineErrorCode("M000028", "访问MQ服务错误");

    public final static EngineErrorCode M_FatalMessage = new EngineErrorCode("M000029", "报文处理失败");

    public final static EngineErrorCode M_AMQPAccessError = new EngineErrorCode("M000030", "访问AMQP服务错误");

    /**
     * 引擎错误
     */
    public static final EngineErrorCode M_ProcessorNotFound = new EngineErrorCode("M100001", "无法找到报文处理线程池");

    public final static EngineErrorCode M_HandlerConstructorNotFound = new EngineErrorCode("M100002", "MessageHandler实例化，类编译错误");

    public final static EngineErrorCode M_ContextInitializerNotFound = new EngineErrorCode("M100003", "无法找到报文上下文对象构建器");

    public final static EngineErrorCode M_MissedContextHeader = new EngineErrorCode("M100004", "报文上下文对象头不包含相应项");

    public final static EngineErrorCode M_NotMatchReceiver = new EngineErrorCode("M100005", "接收者不匹配");

    /**
     * 更新中心产生的异常
     */
    public final static EngineErrorCode M_UpdateCenter_URI = new EngineErrorCode("M200001", "升级服务器URI不可用");

    public final static EngineErrorCode M_UpdateCenter_Download = new EngineErrorCode("M200002", "无法正确访问升级服务器");

    public final static EngineErrorCode M_UpdateCenter_ClientInformation_Stringify = new EngineErrorCode("M200003", "无法正确序列化客户端信息");

    /**
     * Output takes the form CODE: [code], MSG: [message]; for example, E_ServerStart prints as
     * CODE: [E000002] followed by its message in the second brackets.
     */
    @Override
    public String toString() {
        return "CODE: [" + code + "], MSG: [" + message + "]";
    }
}
