package com.aliyun.asapi.sign;

/**
 * Lists the supported signature versions, each mapped to its version string, such as V2_1 to
 * "2.1".
 */
public enum SignatureVersion {
	/**
	 * 1.0版签名逻辑
	 */
	V1_0("1.0"),
	/**
	 * 2.0版签名逻辑
	 */
	V2_0("2.0"),
	/**
	 * 2.1版签名逻辑
	 */
	V2_1("2.1")
	;
	private String version;
	SignatureVersion(String version) {
		this.version = version;
	}
	public String getVersion(){
		return version;
	}
}
