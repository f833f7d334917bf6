package com.lx.entity;

import lombok.Data;

/**
 * The logged-in user, stored by AuthUtil.createToken.
 */
@Data
public class UserInfo {

    private String userId;

    private String userType;
}
