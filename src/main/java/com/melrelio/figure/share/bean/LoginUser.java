package com.melrelio.figure.share.bean;

/**
 * Holds both the ErrCode/ErrMsg pair and the user's fields, all as plain strings.
 */
public class LoginUser {

	/**
	 * ErrCode
	 * ErrMsg
	 */
	public String ErrCode;
	public String ErrMsg;
	/**
	 * 用户ID
	 */
	public String Id;
	/**
	 * 用户名称
	 */
	public String UserName;
	/**
	 * 电子邮箱
	 */
	public String Email;
	/**
	 * 电话号码
	 */
	public String PhoneNumber;
	/**
	 * 密码
	 */
	public String Password;
	/**
	 * 第三方用户类型
	 */
	public String ExternalType;
	/**
	 * 用户图标
	 */
	public String HeadUrl;
	/**
	 * 申请重置Email
	 */
	public String Subject;
}
