/*
 * Describes a mini program to open by id, path, type and platform, and launches it through a
 * widget class that is loaded by name. The Builder requires a non-empty id and replaces any type
 * or platform outside the listed constants with release and wechat. The instance getters turn null
 * into an empty string. launchMiniProgram acts only for the wechat platform: it creates the loaded
 * widget, hands it the callback, and asks it to launch with id, path and type, calling
 * launchFailed if any of these steps throws.
 */
package com.wellebex.share.manager;

import android.text.TextUtils;

import com.wellebex.plugin.ClassManager;
import com.wellebex.share.widget.ILaunchCallback;
import com.wellebex.share.widget.ILaunchExternalMiniAppWidget;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 与小程序对接封装类，主要是为了获取小程序配置，生成小程序
 */
public class LaunchExternalMiniAppManager {
  private String id;
  private String path;
  private String type;
  private String platform;

  public static class Builder {
    private String id;
    private String path;
    private String type;
    private String platform;

    public Builder(String id) {
      this.id = id;
    }

    public Builder() {
    }

    public Builder setId(String id) {
      this.id = id;
      return this;
    }

    public Builder setPath(String path) {
      this.path = path;
      return this;
    }

    public Builder setType(String type) {
      this.type = type;
      return this;
    }

    public Builder setPlatform(String platform) {
      this.platform = platform;
      return this;
    }

    public LaunchExternalMiniAppManager build() {
      LaunchExternalMiniAppManager launchExternalMiniAppManager = new LaunchExternalMiniAppManager();
      // TextUtils.isEmpty is true for both null and "", so either value throws here before any
      // field is copied.
      if (TextUtils.isEmpty(id)) {
        throw new IllegalStateException("miniApp id required.");
      }
      launchExternalMiniAppManager.setId(id);
      launchExternalMiniAppManager.setPath(path);
      // An unknown or missing type falls back to release; for example, "beta" or null becomes
      // "release". The platform below falls back to wechat in the same way.
      if (isAvailableType(type)) {
        launchExternalMiniAppManager.setType(type);
      } else {
        launchExternalMiniAppManager.setType(TYPE_RELEASE);
      }
      if (isAvailablePlatform(platform)) {
        launchExternalMiniAppManager.setPlatform(platform);
      } else {
        launchExternalMiniAppManager.setPlatform(PLATFORM_WECHAT);
      }
      return launchExternalMiniAppManager;
    }
  }

  public static final String TYPE_RELEASE = "release";
  public static final String TYPE_TEST = "test";
  public static final String TYPE_PREVIEW = "preview";

  public static final String PLATFORM_WECHAT = "wechat";

  /**
   *
   * @param type 可选值：{@link #TYPE_RELEASE} {@link #TYPE_TEST} {@link #TYPE_PREVIEW}
   */
  public static boolean isAvailableType(String type) {
    // equals is called on the constants, so a null type returns false instead of throwing.
    return TYPE_RELEASE.equals(type) || TYPE_TEST.equals(type) || TYPE_PREVIEW.equals(type);
  }

  /**
   *
   * @param platform 可选值：{@link #PLATFORM_WECHAT}
   */
  public static boolean isAvailablePlatform(String platform) {
    return PLATFORM_WECHAT.equals(platform);
  }

  public String getId() {
    if (id == null) {
      return "";
    }
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getPath() {
    if (path == null) {
      return "";
    }
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  /**
   *
   * @return 可选值：{@link #TYPE_RELEASE} {@link #TYPE_TEST} {@link #TYPE_PREVIEW}
   */
  public String getType() {
    if (type == null) {
      return "";
    }
    return type;
  }

  /**
   * Unlike build, the setters do not validate, so setType("beta") is stored as given.
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   *
   * @return 可选值：{@link #PLATFORM_WECHAT}
   */
  public String getPlatform() {
    if (platform == null) {
      return "";
    }
    return platform;
  }

  public void setPlatform(String platform) {
    this.platform = platform;
  }


  /**
   * 打开小程序
   * @param callback 回调
   */
  public void launchMiniProgram(ILaunchCallback callback) {
    // Any other platform, which can only be set through setPlatform, does nothing, and the
    // callback is never called.
    if (PLATFORM_WECHAT.equals(platform)) {
      Class clazz = ClassManager.getClass("com.wellebex.sharegmu.widget.WeiXinLaunchMiniAppWidget");
      ILaunchExternalMiniAppWidget launchExternalMiniAppWidget = null;
      // Failures in loading, instantiating, casting or launching are all reported to the callback
      // as launchFailed instead of being thrown.
      try {
        launchExternalMiniAppWidget = (ILaunchExternalMiniAppWidget) clazz.newInstance();
        launchExternalMiniAppWidget.setLaunchCallback(callback);
        launchExternalMiniAppWidget.launchMiniProgram(id, path, type, null);
      } catch (Exception e) {
        callback.launchFailed();
        return;
      }
    }
  }
  /**
   * Source-retention markers with no members; they add nothing to the compiled code.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface LaunchType {}

  @Retention(RetentionPolicy.SOURCE)
  public @interface Platform {}
}
