package org.apache.weex.bridge;

/**
 * Stand-in for the Apache Weex SDK: not the real Weex engine. A Weex page's callback function.
 */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
