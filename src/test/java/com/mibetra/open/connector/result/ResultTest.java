/*
 * Pins down how Result and ResultCode turn codes into text. A ResultCode supplies the code and
 * English message and puts its Chinese description in front of a given reason. newError and
 * newSuccess take the code and texts directly. isSuccess depends on the code alone.
 */
package com.mibetra.open.connector.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultTest {

    @Test
    public void reasonGoesIntoDescription() {
        Result<Object> result = new Result<>(ResultCode.PARAMS_ERROR, "id is empty");
        assertEquals(-101, result.getErrorCode());
        assertEquals("params error", result.getErrorMessage());
        // The reason follows PARAMS_ERROR's Chinese description after "，原因：", so "id is empty"
        // ends up at the end of the description.
        assertEquals("参数错误，原因：id is empty", result.getErrorDescription());
    }

    @Test
    public void errorWithDescriptionHasNoData() {
        Result<String> result = Result.newError(-2, "system error", "系统错误");
        assertEquals(-2, result.getErrorCode());
        assertEquals("system error", result.getErrorMessage());
        assertEquals("系统错误", result.getErrorDescription());
        assertNull(result.getData());
    }

    @Test
    public void successFollowsTheCodeOnly() {
        assertTrue(Result.newError(0, "ok").isSuccess());
        // -1 is not success even when built by newSuccess, and 0 is success even when built by
        // newError.
        assertFalse(Result.newSuccess(-1, "busy", "data").isSuccess());
        Result<String> success = Result.newSuccess("data");
        assertTrue(success.isSuccess());
        assertEquals("data", success.getData());
    }

    @Test
    public void lookUpByErrorCode() {
        assertSame(ResultCode.PARAMS_ERROR, ResultCode.getEnumsByErrorCode(-101));
        // An unknown code such as 12345 gives null rather than throwing, so callers must check the
        // lookup.
        assertNull(ResultCode.getEnumsByErrorCode(12345));
    }
}
