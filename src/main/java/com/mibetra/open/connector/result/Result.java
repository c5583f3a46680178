/*
 * Holds one response outcome: a numeric code, a short message, an optional description and a
 * payload. Static factories fill it either from a ResultCode constant or from a raw code and
 * message, and isSuccess compares the stored code with the SUCCESS code. An instance from the
 * no-argument constructor starts with the SUCCESS code and message and a null description and
 * data.
 */
package com.mibetra.open.connector.result;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@ToString
public class Result<T> implements Serializable {

    /**
     * Starts at the SUCCESS code (0), so an instance built with no arguments reads as a success
     * until something replaces the code.
     */
    @Getter
    private int errorCode = ResultCode.SUCCESS.getErrorCode();

    @Getter
    private String errorMessage = ResultCode.SUCCESS.getErrorMessage();

    @Getter
    @Setter
    private String errorDescription;

    @Getter
    private T data;

    /**
     * Copies all three parts of the constant, including its description, which the raw-code
     * constructors leave null.
     */
    private Result(ResultCode resultCode, T data) {
        this.errorCode = resultCode.getErrorCode();
        this.errorMessage = resultCode.getErrorMessage();
        this.errorDescription = resultCode.getDescription();
        this.data = data;
    }

    /**
     * Shared by newError(int, String) and newSuccess(int, String, R); errorDescription stays null
     * here.
     */
    private Result(int errorCode, String errorMessage, T data) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.data = data;
    }

    private Result(ResultCode resultCode) {
        this.errorCode = resultCode.getErrorCode();
        this.errorMessage = resultCode.getErrorMessage();
        this.errorDescription = resultCode.getDescription();
    }

    /**
     * The only form that sets a description without data, so data stays null.
     */
    private Result(int errorCode,String errorMessage,String errorDescription) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDescription=errorDescription;
    }

    public static <R> Result<R> newError(ResultCode resultCode, R data) {
        return new Result<>(resultCode, data);
    }

    public static <R> Result<R> newError(ResultCode resultCode) {
        return new Result<>(resultCode);
    }

    public static <R> Result<R> newError(int errorCode, String errorMessage) {
        return new Result<>(errorCode, errorMessage, null);
    }

    public static <R> Result<R> newError(int errorCode,String errorMessage,String errorDescription) {
        return new Result<>(errorCode,errorMessage,errorDescription);
    }

    public static <R> Result<R> newSuccess(R data) {
        return new Result<>(ResultCode.SUCCESS, data);
    }

    /**
     * The result is named a success, but isSuccess checks only the code: newSuccess(-1, "x",
     * d).isSuccess() is false.
     */
    public static <R> Result<R> newSuccess(int errorCode, String errorMessage, R data) {
        return new Result<>(errorCode, errorMessage, data);
    }

    public static <R> Result<R> newSuccess() {
        return newSuccess(null);
    }

    /**
     * Judged by the code alone, so code 0 is a success whatever message, description or data the
     * instance holds.
     */
    public boolean isSuccess() {
        return ResultCode.SUCCESS.getErrorCode() == this.errorCode;
    }

    /**
     * errorMessage keeps the constant's own message, and the argument lands only in the
     * description, after a fixed separator; PARAMS_ERROR with "id empty" gives "参数错误，原因：id empty".
     */
    public Result(ResultCode resultCode, String errorMessage) {
        this.errorCode = resultCode.getErrorCode();
        this.errorMessage = resultCode.getErrorMessage();
        this.errorDescription = resultCode.getDescription()+"，原因："+errorMessage;
    }
}
