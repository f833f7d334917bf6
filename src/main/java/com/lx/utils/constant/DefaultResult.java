/*
 * Defines the fixed error catalogue, with 2000x codes for access and session failures and 5000x
 * codes for request and business failures. Each constant turns its code and message into a Result
 * through Result.err. Declaration order does not follow code order: LOGINERROR (20002) comes after
 * ACCESSERROR (20003), so ordinal() cannot stand in for the code.
 */
package com.lx.utils.constant;

import com.lx.entity.Result;

public enum DefaultResult {
    /**
     * 异常
     */
    ERROR(20001, "接口异常"),

    /**
     * 权限不足
     */
    ACCESSERROR(20003, "权限不足"),

    /**
     * 用户名或密码错误
     */
    LOGINERROR(20002, "用户名或密码错误"),

    /**
     * 远程调用失败
     */
    REMOTEERROR(20004, "远程调用失败"),

    /**
     * 重复操作
     */
    REPERROR(20005, "重复操作"),

    /**
     * token过期
     */
    TOKERPAST(20006, "token过期"),

    //---------------------------------------------------------------------------------------- 业务异常

    /**
     * 自定义业务异常
     */
    RESULT_SERVICE_ERR(50000, "自定义业务异常"),

    /**
     * 业务异常
     */
    SERVICE_ERR(50001, "业务异常"),
    /**
     * 参数验证异常
     */
    VIOLATION_ERR(50002, "参数验证异常"),
    /**
     * 缺少参数异常
     */
    MISS_ERR(50003, "缺少参数异常"),
    /**
     * 参数解析异常
     */
    PARS_ERR(50004, "参数解析异常"),
    /**
     * 接口不存在
     */
    NO_HADNLER_ERR(50005, "接口不存在"),
    /**
     * 接口调用次数到达上限
     */
    CALL_LIMIT(50006, "接口调用次数到达上限"),
    /**
     * 客户端与服务版本不一致
     */
    VERSION_ERR(50007, "客户端与服务版本不一致"),
    /**
     * IP访问受限
     */
    IP_LIMIT(50008, "IP访问受限");


    /**
     * These fields are set once by the constructor and never reassigned by the methods shown.
     */
    private String message;
    private Integer code;

    DefaultResult(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Each call creates a new error Result from this constant's code and default message.
     */
    public Result getResult() {
        return Result.err(code, message);
    }

    public Result setMessage(String message) {
        return Result.err(code, message);
    }
}
