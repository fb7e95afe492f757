/*
 * Carries the result of a local resource security check: a safe flag and, for an unsafe result,
 * the file URL, an error code and its message. The two static factories fill these fields, and the
 * setters leave them open to change afterwards.
 */
package com.wellebex.gmubase.manager;

import com.wellebex.gmubase.error.ErrorDefs;

public class LocalResourceInfo {
	
	private String fileUrl;
	private String resErrorCode;
	private String resErrorInfo;
	private boolean safeFlag;
	
	/**
	 * The message is looked up in ErrorDefs.OFFLINE_SECURITY_MAP by the given code.
	 */
	public static LocalResourceInfo generateLocalResUnSafeInfo(String fileUrl,String localResErrorCode){
		LocalResourceInfo info = new LocalResourceInfo();
		info.setSafeFlag(false);
		info.setFileUrl(fileUrl);
		info.setResErrorCode(localResErrorCode);
		info.setResErrorInfo(ErrorDefs.OFFLINE_SECURITY_MAP.get(localResErrorCode));
		return info;
	}
	
	/**
	 * Only the flag is set; file URL, code and message stay null.
	 */
	public static LocalResourceInfo generateLocalResSafeInfo(){
		LocalResourceInfo info = new LocalResourceInfo();
		info.setSafeFlag(true);
		return info;
	}
	
	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public boolean isSafe() {
		return safeFlag;
	}

	public void setSafeFlag(boolean safeFlag) {
		this.safeFlag = safeFlag;
	}

	public String getResErrorCode() {
		return resErrorCode;
	}

	public void setResErrorCode(String resErrorCode) {
		this.resErrorCode = resErrorCode;
	}

	public String getResErrorInfo() {
		return resErrorInfo;
	}

	public void setResErrorInfo(String resErrorInfo) {
		this.resErrorInfo = resErrorInfo;
	}
	
}
