/*
 * Holds the shared string keys used across the web layer: request attribute names, header names,
 * configuration property keys read through OS.getProperty, and default path patterns that exempt
 * Swagger, webjars, error, favicon and serverlog paths from checks. DefaultSecurityInterceptor
 * reads SERVER_NOTAUTH, SERVER_NOTAUTHANDENCRYPTION and AUTHORIZATION from here. Every String
 * field here is a compile-time constant, so its value is inlined into the classes that use it, and
 * those classes must be recompiled when a value changes.
 */
package com.lx.utils.constant;

public class DefaultBaseConstant {

    /**
     * 请求认证串
     */
    public final static String REQAUTHSTRING = "REQAUTHSTRING";

    /**
     * 用户登录信息
     */
    public final static String USER_INFO = "USER_INFO";

    /**
     * 用户id
     */
    public final static String USER_ID = "USER_ID";

    /**
     * 用户认证信息
     */
    public static final String AUTH_INFO = "AuthInfo";

    /**
     * 企业id
     */
    public final static String FIRM_ID = "firmId";

    /**
     * 版本
     */
    public final static String VERSION = "version";

    /**
     * 客户端类型
     */
    public final static String CLIENT_TYPE = "clientType";

    /**
     * 自定义操作数据库信息
     */
    public final static String CUSTOM_DB_INFO = "CUSTOM_DB_INFO";

    /**
     * 服务端接口验证是否使用验签
     */
    public final static String SERVEANR_ENCRYPTION_AUTHENTICATION = "serveanr.encryptionAuthentication";

    /**
     * 服务端接口不需要认证的地址匹配规则
     */
    public final static String SERVER_NOTAUTH = "server.notAuth.url.pattern";

    /**
     * 不需要认证和加解密的地址配置
     */
    public final static String SERVER_NOTAUTHANDENCRYPTION = "server.notAuthAndEncryption.url.pattern";

    /**
     * 不需要认证和加解密的默认地址(swagger使用)
     */
    public final static String DEFAULT_SERVER_NOTAUTHANDENCRYPTION_URL = "^((.*/swagger-resources.*)|(.*/webjars/.*)|(.*/v2/.*)|(.*/doc.html.*)|(/error)|(.*/favicon.ico)|(.*/serverlog/.*))$";
    /**
     * The same exempt paths in wildcard form, where ** spans any remaining segments. Unlike the
     * regex above, it also lists /swagger-ui.html. Its entries are rooted at the start of the
     * path, while the regex accepts any prefix before segments such as /v2/.
     */
    public final static String[] DEFAULT_SERVER_NOTAUTHANDENCRYPTION_URLS = new String[]{"/swagger-resources/**", "/webjars/**", "/v2/**", "/swagger-ui.html/**", "/doc.html/**", "/serverlog/**", "/error", "/favicon.ico"};


    /**
     * 服务端接口是否允许同一时间的用户会话
     */
    public final static String SERVER_AT_SAME_TIME_LOGIN = "server.atSameTimeLogin";

    /**
     * 服务端接口会话过期时间
     */
    public final static String SERVER_TOKEN_TIMEOUT_MINUTES = "server.token.timeout.minutes";

    /**
     * 服务端接口操作日志用户key
     */
    public final static String SERVER_LOG_USER_KEY = "server.log.user.key";

    /**
     * 服务端接口操作日志用户key默认值
     */
    public final static String DEFAULT_SERVER_LOG_USER_KEY = "<DEFAULT_SERVER_LOG_USER_KEY>";


    /**
     * 请求头认证信息
     */
    public final static String AUTHORIZATION = "Authorization";

    /**
     * Inside DefaultBaseConstant, the simple name Boolean refers to this interface rather than
     * java.lang.Boolean. Its fields are implicitly public static final.
     */
    public interface Boolean {
        /**
         * These are text forms meant for comparison with string property values, not boolean
         * values.
         */
        String YES = "true";
        String NO = "false";
    }

    /**
     * Flags stored as the strings "1" and "0" rather than as numbers.
     */
    public interface Enabled {
        String YES = "1";
        String NO = "0";
    }


}
