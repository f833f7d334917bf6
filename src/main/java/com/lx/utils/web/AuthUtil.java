package com.lx.utils.web;

import com.lx.entity.UserInfo;
import com.lx.util.LX;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;

/**
 * The login store, in memory: a token for each logged-in user, expiring
 * server.token.timeout.minutes (30 when unset) after it is created.
 */
public class AuthUtil {

    /**
     * Maps each token to its session. The store is held in memory, so it is lost on restart and
     * each AuthUtil instance has its own.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /**
     * Stores the user and returns a new token for the Authorization header.
     */
    public String createToken(UserInfo userInfo) {
        long now = System.currentTimeMillis();
        // Expired sessions are only purged here, at login. getUserInfo only ignores them.
        sessions.values().removeIf(s -> now >= s.expiresAt);
        // The property is read at each login, so a change applies from the next token on. A value
        // of 0 gives a token that is already expired.
        long minutes = Long.parseLong(OS.getProperty(DefaultBaseConstant.SERVER_TOKEN_TIMEOUT_MINUTES, "30"));
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new Session(userInfo, now + minutes * 60 * 1000));
        return token;
    }

    /**
     * The user stored for the Authorization header, or null when there is none or it has expired.
     */
    public UserInfo getUserInfo(HttpServletRequest request) {
        String token = request.getHeader(DefaultBaseConstant.AUTHORIZATION);
        Session session = LX.isEmpty(token) ? null : sessions.get(token);
        // A session whose expiry time has been reached is treated as no session.
        if (session == null || System.currentTimeMillis() >= session.expiresAt) {
            return null;
        }
        return session.userInfo;
    }

    @AllArgsConstructor
    private static class Session {
        private UserInfo userInfo;
        private long expiresAt;
    }
}
