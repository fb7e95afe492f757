package com.wellebex.jsnative.extend.module;

import com.wellebex.webgmu.JSAPI.HeadJSAPI;

/**
 * The "head." actions of Weex pages: HeadJSAPI under the name LightJSBridge loads.
 */
public class HeadModule extends HeadJSAPI {
}
