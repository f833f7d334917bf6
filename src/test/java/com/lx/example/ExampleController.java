/*
 * Endpoints of the example app, each exercising one @Auth setting for the tests. login keeps a
 * UserInfo in the AuthUtil bean and answers its token; a later request with that token reaches
 * user, which reads back the user and firmId that the security layer set in OS's thread locals.
 */
package com.lx.example;

import com.lx.entity.UserInfo;
import com.lx.entity.Var;
import com.lx.utils.OS;
import com.lx.utils.web.AuthUtil;
import com.lx.utils.web.annotation.Auth;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every endpoint needs login of a user of type admin or user, unless its own @Auth says otherwise.
 */
@RestController
@Auth(allowUserTypeRegex = "admin|user")
public class ExampleController {

    @Autowired
    private AuthUtil authUtil;

    /**
     * Open through server.notAuthAndEncryption.url.pattern; answers the token.
     */
    @PostMapping("/login")
    public String login(@RequestParam String userId, @RequestParam String userType) {
        UserInfo userInfo = new UserInfo();
        userInfo.setUserId(userId);
        userInfo.setUserType(userType);
        return authUtil.createToken(userInfo);
    }

    @GetMapping("/user")
    public Var user() {
        Var var = new Var();
        var.put("userInfo", OS.getUserInfo());
        var.put("firmId", OS.getFirmId());
        return var;
    }

    /**
     * The method annotation replaces the class one, so only admin passes here; on limited the type
     * regex is left empty, so any logged-in type passes there, guest included.
     */
    @Auth(allowUserTypeRegex = "admin")
    @GetMapping("/admin")
    public String admin() {
        return "admin";
    }

    @Auth(callNumberByUser = "2/60")
    @GetMapping("/limited")
    public String limited() {
        return "limited";
    }

    /**
     * Anonymous callers are let in, yet the client IP must still match the regex held in property
     * example.ip.whitelist.
     */
    @Auth(value = false, ipWhiteListRegexApplicationKey = "example.ip.whitelist")
    @GetMapping("/internal")
    public String internal() {
        return "internal";
    }

    @PostMapping("/echo")
    public Var echo(@RequestBody Var body) {
        return body;
    }
}
