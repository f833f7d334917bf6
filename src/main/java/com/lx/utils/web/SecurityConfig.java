/*
 * Spring configuration that wires the in-memory login store, a servlet filter over every URL and
 * an MVC interceptor into the app. The filter and the app's controllers get the same AuthUtil
 * bean, so a token created at login is found by the filter on later requests.
 */
package com.lx.utils.web;

import com.lx.utils.constant.DefaultBaseConstant;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Joins the library to the app: the login store, SecurityFilter for all URLs and
 * DefaultSecurityInterceptor for all paths but the swagger ones.
 */
@Configuration
public class SecurityConfig implements WebMvcConfigurer {

    @Bean
    public AuthUtil authUtil() {
        return new AuthUtil();
    }

    @Bean
    public DefaultSecurityInterceptor defaultSecurityInterceptor() {
        return new DefaultSecurityInterceptor();
    }

    @Bean
    public FilterRegistrationBean<SecurityFilter> securityFilter(AuthUtil authUtil) {
        // Spring passes the AuthUtil bean in here; a separately built instance would keep its own
        // empty session map.
        FilterRegistrationBean<SecurityFilter> registration = new FilterRegistrationBean<>(new SecurityFilter(authUtil));
        registration.addUrlPatterns("/*");
        return registration;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(defaultSecurityInterceptor())
                .addPathPatterns("/**")
                .excludePathPatterns(DefaultBaseConstant.DEFAULT_SERVER_NOTAUTHANDENCRYPTION_URLS);
    }
}
