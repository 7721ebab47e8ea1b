/*
 * Web page load callbacks with empty bodies, so subclasses override only what they need.
 */
package com.garsavik.foundation.widget.web;

public class OnLoadListener{
    public void onGetTitle(String title){}
    public void onLoadFinished(){}
    public void onLoading(int process){}
    public void onStartSecondPage(){}

}
