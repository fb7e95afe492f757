package com.wellebex.gmubase.Interface;

/**
 * 离线包资源重新拉取（兜底恢复）结果监听
 */
public interface IInterceptListener {

    /**
     * @param success   是否拉取成功
     * @param localPath 写入的本地文件路径
     */
    void onIntercept(boolean success, String localPath);
}
