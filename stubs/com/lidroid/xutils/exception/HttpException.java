// Stand-in for xUtils 2's HttpException: an HTTP error status or an I/O error of the HttpUtils stand-in.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    public HttpException(int exceptionCode, String msg) {
        super(exceptionCode + " " + msg);
    }

    public HttpException(Throwable cause) {
        super(cause.toString(), cause);
    }
}
