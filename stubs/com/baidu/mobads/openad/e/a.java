// Stand-in for an internal class of Baidu's ad SDK: b only uses its class loader.
package com.baidu.mobads.openad.e;

public class a {
}
