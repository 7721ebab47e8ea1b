// Stand-in for xUtils 2's ResponseInfo: what a finished request of the HttpUtils stand-in hands on.
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
