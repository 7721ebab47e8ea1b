// Stand-in for xUtils 2's RequestCallBack: the callbacks of the HttpUtils stand-in, on the main looper.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {
    private Object userTag;
    private int rate = 1000;

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);

    /** Download progress, at most once every getRate() ms. */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public void setUserTag(Object userTag) {
        this.userTag = userTag;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }
}
