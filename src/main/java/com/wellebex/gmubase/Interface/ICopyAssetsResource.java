package com.wellebex.gmubase.Interface;

/**
 * assets 资源拷贝到沙盒的进度回调。由线程池线程调用；一次拷贝会回调多次（www、gmu、stream 各一次）。
 */
public interface ICopyAssetsResource {
    /** 首次运行时一类资源拷贝完成 */
    void copyFirstRun();

    /** stream 资源拷贝完成 */
    void copyStreamResource();

    /** 覆盖安装或恢复时一类资源拷贝完成 */
    void copyCoverage();
}
