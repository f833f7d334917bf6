package com.lx.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The JSON body of a refusal or an error: a code and its message.
 */
@Getter
@AllArgsConstructor
public class Result {

    private Integer code;

    private String message;

    /**
     * Same as the constructor, under a shorter name for the places that refuse.
     */
    public static Result err(Integer code, String message) {
        return new Result(code, message);
    }
}
