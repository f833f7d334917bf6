/*
 * A servlet filter that adds CORS headers, answers preflight requests itself, sets per-request
 * trace and firm identifiers, and lets whitelisted paths straight through. For other paths it
 * reads the body once and logs the request. It can also check an MD5 signature with a timestamp
 * and nonce, then swap the body for the base64-decoded data field. Downstream code gets a wrapper
 * that replays those bytes. The response is buffered, logged when it is JSON, then copied to the
 * real response. Failures become a JSON Result with code 20001, and the finally block clears
 * thread-bound context even when the request returns early.
 */
package com.lx.utils.web;

import com.github.pagehelper.PageHelper;
import com.lx.entity.Result;
import com.lx.entity.UserInfo;
import com.lx.entity.Var;
import com.lx.util.LX;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

public class SecurityFilter implements Filter{
    private Logger log = LoggerFactory.getLogger(SecurityFilter.class);

    /**
     * Methods whose body is logged and may be signature-checked; the request method is upper-cased
     * before the lookup.
     */
    private static final List<String> POST_METHOD = Arrays.asList("POST","PUT");
    public final static String APPLICATION_JSON = "application/json";
    private AuthUtil authUtil;
    /**
     * 已使用的nonce及其保留截止时间
     */
    private final Map<String, Long> usedNonces = new ConcurrentHashMap<>();
    /**
     * 下次清理过期nonce的时间
     */
    private volatile long nextNonceSweep;

    public SecurityFilter(AuthUtil authUtil) {
        this.authUtil = authUtil;
    }


    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        long startTime = System.currentTimeMillis();
        String url = request.getServletPath();
        try {
            // 跨域支持,只有 server.cors.origin.pattern 匹配的来源可带凭证
            String origin = request.getHeader("origin");
            String originPattern = OS.getProperty("server.cors.origin.pattern");
            response.setHeader("Access-Control-Allow-Origin", origin);
            // The origin is echoed whatever it is, but credentials are allowed only on a regex
            // match; with no pattern configured they are never allowed.
            if (origin != null && LX.isNotEmpty(originPattern) && origin.matches(originPattern)) {
                response.setHeader("Access-Control-Allow-Credentials", "true");
            }
            response.setHeader("Access-Control-Allow-Methods", "GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS");
            response.setHeader("Access-Control-Max-Age", "86400");
            response.setHeader("Access-Control-Allow-Headers", "*");
            // Preflight requests end here with 204 after the CORS headers, without calling the
            // chain; the finally block still runs.
            if (HttpMethod.OPTIONS.toString().equals(request.getMethod())) {
                response.setStatus(HttpStatus.NO_CONTENT.value());
                return;
            }
            //设置链路追踪编号
            OS.setLogTraceId();
            OS.setFirmId(request.getHeader(DefaultBaseConstant.FIRM_ID));
            //#####################白名单
            String notAuthAndEncryption = OS.getProperty(DefaultBaseConstant.SERVER_NOTAUTHANDENCRYPTION);
            // String.matches needs the whole servlet path to match, so a prefix like /open needs a
            // pattern such as /open/.* to cover sub-paths.
            if ((LX.isNotEmpty(notAuthAndEncryption) && url.matches(notAuthAndEncryption)) ||
                    url.matches(DefaultBaseConstant.DEFAULT_SERVER_NOTAUTHANDENCRYPTION_URL)) {
                try {
                    filterChain.doFilter(request, response);
                } catch (Exception e) {
                    log.error("过滤器错误:", e);
                    // The cause's message is preferred over the wrapper exception's, so the client
                    // sees the underlying error text.
                    setReturnInfo(response, new Result(20001, e.getCause()==null?e.getMessage():e.getCause().getMessage()));
                }
                return;
            }
            //#############################非白名单
            Var para = new Var();
            // Only the first value of a repeated parameter is kept, so ?a=1&a=2 logs a=1.
            request.getParameterMap().forEach((k, v) -> para.put(k, v[0]));
            String paraStr = para.toJsonString();
            UserInfo userInfo = authUtil.getUserInfo(request);
            // The original stream is drained here, so every non-whitelisted request, GET included,
            // must go downstream as a wrapper that replays these bytes.
            byte[] requestBody = LX.inputStreamToByteArray(request.getInputStream());
            WrappedHttpServletRequest wrappedRequest;
            // 日志中不输出令牌原文
            String maskedAuthorization = request.getHeader(DefaultBaseConstant.AUTHORIZATION) == null ? null : "******";
            if (POST_METHOD.contains(request.getMethod().toUpperCase())) {
                String dataJson = new String(requestBody, StandardCharsets.UTF_8);
                log.info("开始请求接口==>{} [用户信息:{} ][请求头 Authorization:{},firmId:{}] [url参数:{} ] POST接口参数:{}", url, userInfo, maskedAuthorization, request.getHeader(DefaultBaseConstant.FIRM_ID), paraStr.length() > 5000 ? "参数过长" : paraStr, dataJson.length() > 5000 ? "body参数过长" : dataJson);
                // The server.encryptionAuthentication property wins; otherwise the constant-named
                // property is read, and signing is off unless the value is exactly "true".
                if("true".equals(OS.getProperty("server.encryptionAuthentication", OS.getProperty(DefaultBaseConstant.SERVEANR_ENCRYPTION_AUTHENTICATION,"false")))){
                    // checkSign returns the decoded data bytes, or null when data is empty, which
                    // the wrapper turns into an empty body.
                    wrappedRequest = new WrappedHttpServletRequest(request, checkSign(request, dataJson));
                }else{
                    wrappedRequest = new WrappedHttpServletRequest(request, requestBody);
                }
            }else{
                    log.info("开始请求接口==>{} [用户信息:{} ][请求头 Authorization:{},firmId:{}] [url参数:{} ]",
                            url, userInfo, maskedAuthorization,request.getHeader(DefaultBaseConstant.FIRM_ID), paraStr.length() > 5000 ? "参数过长" : paraStr);
                    wrappedRequest = new WrappedHttpServletRequest(request, requestBody);
            }
            ResponseWrapper wrapperResponse = new ResponseWrapper(response);//覆盖原始的ServletResponse 获取执行完之后的数据
            // Downstream output goes into the wrapper's buffer, not to the client, until it is
            // copied below.
            filterChain.doFilter(wrappedRequest, wrapperResponse);
            byte[] content = wrapperResponse.getContent();
            // An empty buffer writes nothing, so a handler that wrote no body leaves the real
            // response untouched here.
            if (content.length > 0) {
                String contentType = wrapperResponse.getContentType();
                if(contentType !=null && contentType.contains(APPLICATION_JSON)){
                    String outBody = new String(content, "UTF-8");
                    // Only the first 5000 characters of a long JSON response are logged; the full
                    // bytes are still sent.
                    if(outBody != null && outBody.length() > 5000){
                        log.info("响应参数:{}",outBody.substring(0,5000));
                    }else{
                        log.info("响应参数:{}",outBody);
                    }
                }
                ServletOutputStream out = response.getOutputStream();
                out.write(content);
                out.flush();
            }
            long interval = System.currentTimeMillis() - startTime;
            // Requests that take more than 3000 ms are logged with a warning text, but still at
            // info level.
            if (interval > 3000) {
                log.info("url==>{} ,请求完成警告,耗时  {}  毫秒", url, interval);
            } else {
                log.info("url==>{} ,请求完成,耗时  {}  毫秒", url, interval);
            }
        } catch (Exception e) {
            log.error("过滤器错误:", e);
            // setReturnInfo writes through getWriter, which throws IllegalStateException if
            // getOutputStream was already used on this response; that failure is only logged.
            setReturnInfo(response, new Result(20001, e.getCause()==null?e.getMessage():e.getCause().getMessage()));
        } finally {
            // Clearing the MDC key, OS state and PageHelper page here stops values from leaking
            // into the next request on the same pooled thread.
            MDC.remove("requestId");
            OS.remove();
            PageHelper.clearPage();//分页结束后清除
        }
    }


    /****
     * 描述： 功能介绍:设置返回信息
    */
    private void setReturnInfo(HttpServletResponse response, Result info) {
        // Sets UTF-8 JSON headers and serialises the Result, for example {code:20001,...}, as the
        // whole body.
        try {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(LX.toJSONString(info));
        }catch (Exception e){
            log.error("过滤器拦截失败!",e);
        }
    }

    @Override
    public void destroy() {

    }

    /**
     * Collects headers into a map; getHeader gives the first value, so a repeated header keeps
     * only its first value.
     */
    private Map<String, String> getHeadersInfo(HttpServletRequest request) {

        Map<String, String> map = new HashMap<>();
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String key = headerNames.nextElement();
            String value = request.getHeader(key);
            map.put(key, value);
        }
        return map;
    }

    private boolean isDev(HttpServletRequest request) {
        // A dev-mode bypass: it holds only when OS.isDev() is true and the Authorization header is
        // the literal "0".
        return OS.isDev() && "0".equals(request.getHeader(DefaultBaseConstant.AUTHORIZATION));
    }
    /****
    * 描述： 功能介绍:校验签名并返回解码后的请求体
    */
    private byte[] checkSign(HttpServletRequest request, String dataJson) throws Exception{
        // The bypass skips the timestamp, nonce and signature checks and data decoding, so the raw
        // JSON body goes downstream unchanged.
        if(isDev(request)){
            return dataJson.getBytes();
        }
        LX.exObj(dataJson,"签名验证失败,没有入参");
        // A signed body must be a JSON object holding timestamp, nonce, sign and usually data.
        if(!dataJson.startsWith("{")){
            LX.exMsg("POST参数需要加密时 body消息需要是json对象形式!");
        }
        Var map = LX.toMap(dataJson);
        String timestamp = map.getStr("timestamp");
        LX.exObj(timestamp,"timestamp不能为空!");
        // timestamp is epoch milliseconds; a non-numeric value throws NumberFormatException, which
        // doFilter turns into a 20001 result.
        Long t =Long.parseLong(timestamp);
        // Integer division lets through any skew under 16 minutes: 15m59s gives 15, not more than
        // 15, while 16m gives 16 and is rejected.
        boolean moreThanFifteenMinutes = Math.abs(System.currentTimeMillis() - t) / (1000 * 60) > 15;//前后相差多于15分钟
        LX.exMsg(moreThanFifteenMinutes,"时间大于15分钟,不能调用接口");
        String nonce = map.getStr("nonce");
        LX.exObj(nonce,"nonce不能为空!");
        String token = request.getHeader(DefaultBaseConstant.AUTHORIZATION);
        // The header token joins the signed fields, so a signature is bound to the caller's token
        // and cannot be replayed under another token.
        map.put("token",token);//header传过来的token添加到map中验签
        String sign = map.getStr("sign").toUpperCase();
        // The map, sign field included, goes through LX.createLinkString and LX.md5; both sides
        // are upper-cased, so hex case does not matter.
        String s = LX.md5(LX.createLinkString(map)).toUpperCase();
        LX.exMsg(!sign.equals(s),"方法签名认证失败!");
        // 签名通过的nonce在时间窗口内只能使用一次
        long now = System.currentTimeMillis();
        // The sweep runs at most about once a minute; nextNonceSweep starts at 0, so the first
        // signed request sweeps.
        if (now >= nextNonceSweep) {
            nextNonceSweep = now + 60 * 1000;
            usedNonces.values().removeIf(until -> until < now);
        }
        // 已过期但尚未清理的记录视为未使用
        String nonceKey = token + ":" + nonce;
        // Keeping a nonce 16 minutes past its timestamp covers the whole acceptance window: with t
        // = now-15m59s, keepUntil = now+1s, and the timestamp check rejects it after that.
        long keepUntil = t + 16 * 60 * 1000;
        Long until = usedNonces.putIfAbsent(nonceKey, keepUntil);
        // A new key is accepted. A live record (until >= now) is rejected. An expired record is
        // reused only if the atomic replace wins, so two racing requests cannot both pass.
        LX.exMsg(until != null && (until >= now || !usedNonces.replace(nonceKey, until, keepUntil)),"nonce不能重复使用!");
        return parseData(map.getStr("data"),request);
    }

    private byte[] parseData(String data, HttpServletRequest request) {
        // A missing or empty data field yields no body, not an error.
        if(LX.isEmpty(data)){
            return null;
        }
        byte[] reqBodyBytes = LX.base64Decode(data);
        // The size check counts decoded bytes, not characters, before deciding whether to log the
        // content.
        log.info("url==>{} 实际请求参数:{}" ,request.getServletPath(),reqBodyBytes.length>5000?"参数过长":new String(reqBodyBytes, StandardCharsets.UTF_8));
        return reqBodyBytes;
    }

    /****
    * 描述： 功能介绍:可重复读取请求体的请求包装
    */
    class WrappedHttpServletRequest extends HttpServletRequestWrapper {
        private byte[] bytes;
        private WrappedServletInputStream wrappedServletInputStream;

        /**
         * A null body becomes an empty array, so readers see end-of-stream at once instead of a
         * NullPointerException.
         */
        public WrappedHttpServletRequest(HttpServletRequest request, byte[] bytes) throws IOException {
            super(request);
            if (bytes == null) {
                bytes = new byte[0];
            }
            this.bytes = bytes;
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            wrappedServletInputStream = new WrappedServletInputStream(byteArrayInputStream);
            // Swaps in a fresh stream over the same bytes, replacing the one just built.
            reWriteInputStream(bytes);
        }

        /**
         * Calling this again restarts reading from the first byte, so the body can be read more
         * than once.
         */
        public void reWriteInputStream(byte[] bytes) {
            wrappedServletInputStream.setStream(new ByteArrayInputStream(bytes != null ? bytes : new byte[0]));
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            return wrappedServletInputStream;
        }

        @Override
        public BufferedReader getReader() throws IOException {
            // InputStreamReader is built without a charset, so the platform default is used, not
            // the request's encoding.
            return new BufferedReader(new InputStreamReader(wrappedServletInputStream));
        }

        public String getRequestParams() throws IOException {
            // Returns the replayed bytes, which are the decoded data when the signature check is
            // on.
            return new String(bytes, getCharacterEncoding());
        }

        /**
         * Reads pass through to whichever ByteArrayInputStream setStream installed last.
         */
        private class WrappedServletInputStream extends ServletInputStream {
            private InputStream stream;

            public void setStream(InputStream stream) {
                this.stream = stream;
            }

            public WrappedServletInputStream(InputStream stream) {
                this.stream = stream;
            }

            @Override
            public int read() throws IOException {
                return stream.read();
            }

            @Override
            public boolean isFinished() {
                return true;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {

            }
        }
    }

    class ResponseWrapper extends HttpServletResponseWrapper {

        private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        /**
         * Both the buffer and this stream are per response; getContent reads what handlers wrote
         * through getOutputStream.
         */
        private ServletOutputStream out = new WrapperOutputStream(buffer);

        public ResponseWrapper(HttpServletResponse httpServletResponse) {
            super(httpServletResponse);
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            return out;
        }

        @Override
        public void flushBuffer() throws IOException {
            // Flushing only pushes through the wrapper stream into the in-memory buffer; nothing
            // reaches the client.
            if (out != null) {
                out.flush();
            }
        }

        /**
         * Returns a copy of everything buffered so far, for the filter to log and copy to the real
         * output stream.
         */
        public byte[] getContent() throws IOException {
            flushBuffer();
            return buffer.toByteArray();
        }

        class WrapperOutputStream extends ServletOutputStream {

            private ByteArrayOutputStream bos;

            public WrapperOutputStream(ByteArrayOutputStream bos) {
                this.bos = bos;
            }

            @Override
            public void write(int b) throws IOException {
                // Each byte goes straight into the shared ByteArrayOutputStream, so no extra flush
                // step is needed for it to show up in getContent.
                bos.write(b);
            }

            @Override
            public boolean isReady() {
                return false;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
            }
        }
    }
}
