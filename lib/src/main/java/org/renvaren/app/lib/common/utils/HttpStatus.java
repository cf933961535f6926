/*
 * Named int constants for HTTP status codes grouped by class, with each code repeated in its name,
 * plus a range check for success. The constructor is private and the class final, so it is used
 * only through its static members.
 */
package org.renvaren.app.lib.common.utils;

/**
 * Central definitions for common HTTP status codes used in this project.
 *
 * This is not an exhaustive list.
 */
public final class HttpStatus {
    private HttpStatus() {}

    // 2xx
    public static final int HTTP_OK_200 = 200;
    public static final int HTTP_CREATED_201 = 201;
    public static final int HTTP_ACCEPTED_202 = 202;
    public static final int HTTP_NO_CONTENT_204 = 204;
    public static final int HTTP_PARTIAL_CONTENT_206 = 206;

    // 3xx
    public static final int HTTP_MOVED_PERMANENTLY_301 = 301;
    public static final int HTTP_FOUND_302 = 302;
    public static final int HTTP_SEE_OTHER_303 = 303;
    public static final int HTTP_NOT_MODIFIED_304 = 304;
    public static final int HTTP_TEMPORARY_REDIRECT_307 = 307;
    public static final int HTTP_PERMANENT_REDIRECT_308 = 308;

    // 4xx
    public static final int HTTP_BAD_REQUEST_400 = 400;
    public static final int HTTP_UNAUTHORIZED_401 = 401;
    public static final int HTTP_FORBIDDEN_403 = 403;
    public static final int HTTP_NOT_FOUND_404 = 404;
    public static final int HTTP_METHOD_NOT_ALLOWED_405 = 405;
    public static final int HTTP_REQUEST_TIMEOUT_408 = 408;
    public static final int HTTP_CONFLICT_409 = 409;
    public static final int HTTP_GONE_410 = 410;
    public static final int HTTP_PAYLOAD_TOO_LARGE_413 = 413;
    public static final int HTTP_UNSUPPORTED_MEDIA_TYPE_415 = 415;
    public static final int HTTP_TOO_MANY_REQUESTS_429 = 429;

    // 5xx
    public static final int HTTP_INTERNAL_SERVER_ERROR_500 = 500;
    public static final int HTTP_NOT_IMPLEMENTED_501 = 501;
    public static final int HTTP_BAD_GATEWAY_502 = 502;
    public static final int HTTP_SERVICE_UNAVAILABLE_503 = 503;
    public static final int HTTP_GATEWAY_TIMEOUT_504 = 504;

    /**
     * True for the whole 2xx range, including codes with no constant here: 204 and 299 give true,
     * while 199 and 300 give false.
     */
    public static boolean isSuccess(int status) {
        return status >= 200 && status < 300;
    }
}
