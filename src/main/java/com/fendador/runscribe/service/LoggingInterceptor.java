/*
 * Logs each HTTP exchange at debug level under the network marker: the request line, then status,
 * URL, elapsed time and body size, and, for text bodies, the body itself. A body is skipped when
 * its Content-Encoding is anything other than identity or gzip, or when its first characters
 * aren't text. Request bodies containing password or client_id, and bodies on some API paths, are
 * left out, and each "token" value is blanked by hideToken before logging. The request and the
 * response are passed on without change.
 */
package com.fendador.runscribe.service;

import com.fendador.runscribe.rest.RunscribeServiceGenerator;
import com.fendador.scribesdk.Constants;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import okhttp3.internal.http.HttpHeaders;

public class LoggingInterceptor implements Interceptor {
    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final Logger LOG = LoggerFactory.getLogger(RunscribeServiceGenerator.class);
    /**
     * Key whose values are blanked in logged bodies.
     */
    private final String tokenStr = "token";
    /**
     * True only when a Content-Encoding header is present and is neither identity nor gzip,
     * ignoring case.
     */
    private boolean bodyHasUnknownEncoding(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        return contentEncoding != null &&
                !contentEncoding.equalsIgnoreCase("identity") &&
                !contentEncoding.equalsIgnoreCase("gzip");
    }
    /**
     * Clears the first token value and then removes the first "token" text, so each call removes
     * one occurrence and the callers' while loops end. For example, {"token":"abc"} gives
     * tokenPosition 2+5+3=10, "abc" is cut up to the closing quote, and the result is {"":""}.
     * hasSpace allows one extra character for the form "token": "abc".
     */
    private String hideToken(String str, boolean hasSpace) {
        // Skips the key and the quote-colon-quote that follows it.
        int tokenPosition = str.indexOf(tokenStr) + tokenStr.length() + 3;
        if(hasSpace) {
            tokenPosition = tokenPosition + 1;
        }
        StringBuilder stringBuilder = new StringBuilder(str);
        int endQuoteTokenPosition = str.indexOf("\"", tokenPosition);
        if (endQuoteTokenPosition >= 0) {
            stringBuilder.replace(tokenPosition, endQuoteTokenPosition, "");
        }
        str = stringBuilder.toString();
        str = str.replaceFirst(tokenStr, "");
        return str;
    }
    /**
     * Treats the body as text if at most 16 code points taken from its first 64 bytes contain no
     * control character other than whitespace. A UTF-8 sequence cut off at the 64-byte limit
     * throws EOFException and counts as binary. Only a copy is read, so the source buffer is left
     * unchanged.
     */
    private static boolean isPlaintext(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false;
        }
    }
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        RequestBody requestBody = request.body();
        boolean hasRequestBody = requestBody != null;
        String log_request = "--> " + request.method() + ' ' + request.url();
        if (!hasRequestBody) {
            LOG.debug(Constants.LoggingMarker.NETWORK, log_request);
            LOG.debug(Constants.LoggingMarker.NETWORK, "--> END " + request.method());
        } else if (bodyHasUnknownEncoding(request.headers())) {
            LOG.debug(Constants.LoggingMarker.NETWORK, log_request);
            LOG.debug(Constants.LoggingMarker.NETWORK,"--> END " + request.method() + " (encoded body omitted)");
        } else {
            // The body is written into a local buffer, so reading it for the log doesn't use up
            // the body sent by chain.proceed.
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            Charset charset = UTF8;
            MediaType contentType = requestBody.contentType();
            if (contentType != null) {
                charset = contentType.charset(UTF8);
            }
            if (isPlaintext(buffer)) {
                String URI = request.url().toString();
                // Bodies sent to upload and EULA paths are never logged; only the request line is.
                if(!URI.contains("v2/upload") && !URI.contains("v2/eula")) {
                    String body = buffer.readString(charset);
                    // A body containing password or client_id is left out completely rather than
                    // redacted.
                    if(!body.contains("password") && !body.contains("client_id")) {
                        while(body.contains(tokenStr)) {
                            body = hideToken(body, false);
                        }
                        log_request += "\t "+ body;
                    }
                }
                LOG.debug(Constants.LoggingMarker.NETWORK, log_request);
                LOG.debug(Constants.LoggingMarker.NETWORK, "--> END " + request.method() + " (" + requestBody.contentLength() + "-byte body)");
            } else {
                LOG.debug(Constants.LoggingMarker.NETWORK,"--> END " + request.method() + " (binary " + requestBody.contentLength() + "-byte body omitted)");
            }
        }
        long startNs = System.nanoTime();
        Response response;
        // Failures are logged and rethrown so that callers still see the original exception.
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            LOG.error(Constants.LoggingMarker.NETWORK,"<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);
        ResponseBody responseBody = response.body();
        // contentLength is -1 when the size is unknown, which gives "unknown-length" in the
        // summary.
        long contentLength = responseBody.contentLength();
        String bodySize = contentLength != -1 ? contentLength + "-byte" : "unknown-length";
        LOG.debug(Constants.LoggingMarker.NETWORK,
                "<-- " + response.code() + (response.message().isEmpty() ? "" : ' ' + response.message())
                        + ' ' + response.request().url() + " (" + tookMs + "ms" +  ", "
                        + bodySize + " body" + ')');
        if (!HttpHeaders.hasBody(response)) {
            LOG.debug(Constants.LoggingMarker.NETWORK,"<-- END HTTP");
        } else if (bodyHasUnknownEncoding(response.headers())) {
            LOG.debug(Constants.LoggingMarker.NETWORK,"<-- END HTTP (encoded body omitted)");
        } else {
            BufferedSource source = responseBody.source();
            // Buffers the whole response body so that it can be inspected; the bytes stay in the
            // source's buffer for the caller to read.
            source.request(Long.MAX_VALUE);
            Buffer buffer = source.buffer();
            Charset charset = UTF8;
            MediaType contentType = responseBody.contentType();
            if (contentType != null) {
                charset = contentType.charset(UTF8);
            }
            if (!isPlaintext(buffer)) {
                LOG.debug(Constants.LoggingMarker.NETWORK,"<-- END HTTP (binary " + buffer.size() + "-byte body omitted)");
                return response;
            }
            String body, URI;
            // A body with a declared length of zero is not read; the unknown length of -1 still
            // goes on to be logged.
            if (contentLength != 0) {
                // A clone is read so that the original buffer, which the caller will consume,
                // keeps all its bytes.
                body = buffer.clone().readString(charset);
                while(body.contains(tokenStr)) {
                    body = hideToken(body, true);
                }
                URI = request.url().toString();
                // Bodies from the EULA, runs, firmware and upload paths are never printed, though
                // the closing size line still is.
                if(!URI.contains("v2/eula") && !URI.contains("v2/runs") &&
                        !URI.contains("v3/firmware") && !URI.contains("v2/upload")) {
                   LOG.debug(Constants.LoggingMarker.NETWORK, body);
                }
            }
            LOG.debug(Constants.LoggingMarker.NETWORK,"<-- END HTTP (" + buffer.size() + "-byte body)");
        }
        return response;
    }
}
