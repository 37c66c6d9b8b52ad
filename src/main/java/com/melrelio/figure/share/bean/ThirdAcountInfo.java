/*
 * User details from an external account: name, email, external type and id, and avatar URL.
 */
package com.melrelio.figure.share.bean;

public class ThirdAcountInfo {

	/**
	 * 用户名
	 */
	public String UserName;
	/**
	 * 电子邮箱
	 */
	public String Email;
	/**
	 * 第三方用户类型
	 */
	public String ExternalType;
	/**
	 * 第三方用户Id
	 */
	public String ExternalUserId;
	/**
	 * 用户图标
	 */
	public String HeadUrl;
}
