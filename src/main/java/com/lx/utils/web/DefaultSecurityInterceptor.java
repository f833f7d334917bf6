/*
 * Spring MVC interceptor that runs before controller methods. It resolves the caller through
 * AuthUtil and stores the result with OS.setUserInfo, then applies an @Auth annotation taken from
 * the method or, failing that, its class. After the annotation's IP, user-type and call-rate
 * checks, a request with no user info passes only through configured regex exemptions, the dev
 * header bypass or @Auth(value=false). Every rejection writes a JSON Result body and returns
 * false, so the controller is not invoked. postHandle and afterCompletion do nothing.
 */
package com.lx.utils.web;

import com.lx.entity.Result;
import com.lx.entity.UserInfo;
import com.lx.util.LX;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;
import com.lx.utils.constant.DefaultResult;
import com.lx.utils.web.annotation.Auth;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Slf4j
public class DefaultSecurityInterceptor implements HandlerInterceptor {

    /**
     * Field injection only happens when the Spring container creates this interceptor instance.
     */
    @Autowired
    private AuthUtil authUtil;

    @Override
    public boolean preHandle(HttpServletRequest request,
                             HttpServletResponse response, Object handler) throws Exception {

        // Anything that is not a controller method passes without lookup, so no user info is
        // stored for it.
        if (!(handler instanceof HandlerMethod)) {
            return true;
        }
        String url = request.getServletPath();
        UserInfo userInfo = authUtil.getUserInfo(request);
        // User info is stored before any check, so it is already set even when the request is then
        // rejected; a null result is passed on unchanged.
        OS.setUserInfo(userInfo);

        HandlerMethod handlerMethod = (HandlerMethod) handler;
        // A method-level @Auth wins over the class-level one. The class lookup is still evaluated
        // because orElse is eager, but it is used only when the method has none.
        Auth auth = Optional.ofNullable(handlerMethod.getMethod().getAnnotation(Auth.class))
                .orElse(handlerMethod.getMethod().getDeclaringClass().getAnnotation(Auth.class));

        // checkAuth runs whether or not a user is present, so the IP whitelist also applies to
        // anonymous calls.
        if (auth != null && !checkAuth(auth, userInfo, url, request, response)) {
            return false;
        }
        if (LX.isEmpty(userInfo)) {
            // 用户登录信息为空
            // 检查是否需要登录
            String notAuthPattern = OS.getProperty(DefaultBaseConstant.SERVER_NOTAUTH);
            // Patterns are applied with String.matches against the whole servlet path. For
            // example, "/public/.*" accepts "/public/info" but not "/api/public/info".
            if ((LX.isNotEmpty(notAuthPattern) && url.matches(notAuthPattern))//自定义配置不需要认证的匹配规则
                    || isDev(request) //开发状态下允许0
            ) {
                return true;
            }
            // @Auth(value=false) exempts a method from login, but only after checkAuth has already
            // passed.
            if (auth != null && !auth.value()) {
                return true;
            }

            // 不需要认证和加解密判断
            String notAuthAndEncryption = OS.getProperty(DefaultBaseConstant.SERVER_NOTAUTHANDENCRYPTION);
            if (LX.isNotEmpty(notAuthAndEncryption) && url.matches(notAuthAndEncryption)) {
                return true;
            }

            log.warn("请重新登录! 请检查是否使用 AuthUtil.createToken 创建用户登录信息!");
            // An anonymous request that no exemption covers gets TOKERPAST (code 20006).
            setReturnInfo(response, DefaultResult.TOKERPAST.getResult());
            return false;

        }

        return true;
    }

    private boolean checkAuth(Auth auth, UserInfo userInfo, String url, HttpServletRequest request, HttpServletResponse response) throws InstantiationException, IllegalAccessException {
        if (LX.isNotEmpty(auth.ipWhiteListRegexApplicationKey())) {

            String ip = OS.getIp(request);
            //接口IP白名单配置
            String ipWhiteList = OS.getProperty(auth.ipWhiteListRegexApplicationKey());
            if (LX.isEmpty(ip) || LX.isEmpty(ipWhiteList) || !ip.matches(ipWhiteList)) {
                log.info("ip:{}, 接口IP注解配置:{}, 实际配置:{}", ip, auth.ipWhiteListRegexApplicationKey(), ipWhiteList);
                setReturnInfo(response, DefaultResult.IP_LIMIT.setMessage("调用IP异常:" + ip));
                return false;
            }
        }
        // The user-type and call-frequency checks need a user, so anonymous requests skip both.
        if (LX.isNotEmpty(userInfo)) {
            //存在用户信息
            if (LX.isNotEmpty(auth.allowUserTypeRegex())
                    && (LX.isEmpty(userInfo.getUserType()) || !userInfo.getUserType().matches(auth.allowUserTypeRegex()))) {
                log.info("用户信息:{}, 接口注解配置:{}", userInfo, auth.allowUserTypeRegex());
                setReturnInfo(response, DefaultResult.ACCESSERROR.getResult());
                return false;
            }
            // The counter key joins the user id and servlet path, for example "42:/order/list", so
            // each user is limited separately for each URL.
            if (LX.isNotEmpty(auth.callNumberByUser())
                    && !OS.allowAccessByCallFrequency(userInfo.getUserId() + ":" + url, auth.callNumberByUser())) {
                setReturnInfo(response, DefaultResult.CALL_LIMIT.setMessage("调用次数超过限制:" + auth.callNumberByUser()));
                return false;
            }
        }
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object handler, ModelAndView modelAndView) throws Exception {

    }

    @Override
    public void afterCompletion(HttpServletRequest request,
                                HttpServletResponse response, Object handler, Exception ex) throws Exception {

    }

    /**
     * The bypass needs both the env value "dev" and an Authorization header of exactly "0".
     */
    private boolean isDev(HttpServletRequest request) {
        return "dev".equals(OS.getEnv()) && "0".equals(request.getHeader(DefaultBaseConstant.AUTHORIZATION));
    }

    /**
     * Only the body is written and the HTTP status is left as it is. Encoding and content type are
     * set before getWriter so the writer uses UTF-8. Write failures are only logged.
     */
    private void setReturnInfo(HttpServletResponse response, Result info) {
        try {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(LX.toJSONString(info));
        } catch (Exception e) {
            log.error("过滤器拦截失败!", e);
        }
    }
}
