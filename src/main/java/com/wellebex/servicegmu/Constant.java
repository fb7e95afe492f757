/*
 * Holds the log tag and the sandbox paths under "lightstream" where diff packages are unzipped
 * into temp folders and merged.
 */
package com.wellebex.servicegmu;

import com.wellebex.gmubase.utils.GmuUtils;

/**
 * 此类描述的是：常量类
 */
public class Constant {
    public static final String TAG = "servciegmu";

    public static final String LightStreamDirectory = GmuUtils.getSandBoxPathNoSlash() + "/lightstream";
    public static final String StreamDiffTempDirectory = LightStreamDirectory + "/streamdifftemp";
    public static final String StreamDiffDirectory = LightStreamDirectory + "/streamdiff";


}
