// Stand-in for an internal task of Baidu's ad SDK that b starts below SDK 21: does nothing.
package com.baidu.mobads.openad.b;

public class c implements Runnable {
    @Override
    public void run() {
    }
}
