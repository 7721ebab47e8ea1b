// Stand-in for an internal interface of Baidu's ad SDK: the cookie store that b implements.
package com.baidu.mobads.openad.b;

public interface a {
    void a(String url, String value);

    String a(String url);

    void a();
}
