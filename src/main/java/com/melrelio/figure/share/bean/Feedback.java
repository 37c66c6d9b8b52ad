/*
 * Plain record for one feedback entry: body, creator, time and id.
 */
package com.melrelio.figure.share.bean;

public class Feedback {

	/**
	 * 内容
	 */
	public String Body;
	/**
	 * 创建ID
	 */
	public String CreatorId;
	/**
	 * 创建时间
	 */
	public String CreatorTime;
	/**
	 * ID
	 */
	public int Id;
}
