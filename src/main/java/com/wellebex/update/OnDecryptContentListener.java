package com.wellebex.update;

/**
 * 离线包资源解密结果监听，在主线程回调
 */
public interface OnDecryptContentListener {

    /**
     * 资源未加密
     */
    void onNotEncrypt();

    /**
     * @param decryptContent 解密后的内容
     */
    void onDecryptContent(String decryptContent);
}
