package com.lx.utils;

import com.lx.entity.UserInfo;
import com.lx.util.LX;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.MDC;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Static access to the running app and to the current request. Registered as an initializer in
 * spring.factories, so it holds the context before any bean is built.
 */
public class OS implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    /**
     * Static so that code outside beans can reach it. It is null until initialize runs.
     */
    private static ApplicationContext applicationContext;

    /**
     * Per thread. remove must run at the end of each request, or a pooled thread carries the last
     * user into the next request.
     */
    private static final ThreadLocal<UserInfo> USER_INFO = new ThreadLocal<>();

    private static final ThreadLocal<String> FIRM_ID = new ThreadLocal<>();

    /**
     * Call times by key, for allowAccessByCallFrequency.
     */
    private static final Map<String, Deque<Long>> CALLS = new ConcurrentHashMap<>();

    @Override
    public void initialize(ConfigurableApplicationContext context) {
        // A second context started in the same JVM replaces this one for every caller.
        applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * The bean of that type, or null when there is none.
     */
    public static <T> T getBean(Class<T> clazz) {
        // getIfAvailable gives null when there is no bean of that type, but more than one bean of
        // the type still throws.
        return applicationContext.getBeanProvider(clazz).getIfAvailable();
    }

    public static String getProperty(String key) {
        return applicationContext.getEnvironment().getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return applicationContext.getEnvironment().getProperty(key, defaultValue);
    }

    public static String getApplicationName() {
        return getProperty("spring.application.name");
    }

    public static String getEnv() {
        return getProperty("spring.profiles.active");
    }

    public static boolean isDev() {
        return "dev".equals(getEnv());
    }

    public static void setUserInfo(UserInfo userInfo) {
        USER_INFO.set(userInfo);
    }

    public static UserInfo getUserInfo() {
        return USER_INFO.get();
    }

    public static void setFirmId(String firmId) {
        FIRM_ID.set(firmId);
    }

    public static String getFirmId() {
        return FIRM_ID.get();
    }

    /**
     * Puts a new trace id into the logging MDC under requestId.
     */
    public static void setLogTraceId() {
        // A 32-character hex id: the UUID without its dashes.
        MDC.put("requestId", UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * Clears the current request's values.
     */
    public static void remove() {
        USER_INFO.remove();
        FIRM_ID.remove();
    }

    /**
     * The first address of X-Forwarded-For when present, else the remote address.
     */
    public static String getIp(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (LX.isNotEmpty(forwarded)) {
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }

    /**
     * Rule "N/S": at most N calls for one key within S seconds; false past that.
     */
    public static boolean allowAccessByCallFrequency(String key, String rule) {
        // A rule without "/" throws ArrayIndexOutOfBoundsException, and a part that is not a
        // number throws NumberFormatException.
        String[] parts = rule.split("/");
        int number = Integer.parseInt(parts[0].trim());
        // For example, "2/60" gives number 2 and a window of 60000 ms.
        long windowMillis = Long.parseLong(parts[1].trim()) * 1000;
        long now = System.currentTimeMillis();
        Deque<Long> calls = CALLS.computeIfAbsent(key, k -> new ArrayDeque<>());
        // Locks per key because ArrayDeque is not thread-safe, and the drop, count and add must
        // happen as one step.
        synchronized (calls) {
            // Drops the calls that have left the window. A call exactly S seconds old no longer
            // counts.
            while (!calls.isEmpty() && now - calls.peekFirst() >= windowMillis) {
                calls.pollFirst();
            }
            // A refused call is not recorded, so refusals do not lengthen the block.
            if (calls.size() >= number) {
                return false;
            }
            calls.addLast(now);
            return true;
        }
    }
}
