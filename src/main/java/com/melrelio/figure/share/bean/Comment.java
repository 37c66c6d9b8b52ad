/*
 * Plain record for one comment, with its author's name and id.
 */
package com.melrelio.figure.share.bean;

public class Comment {

	public int id;
	/**
	 * 用户名
	 */
	public String userName;
	/**
	 * 评论
	 */
	public String comment;
	/**
	 * 用户id
	 */
	public int userID;
}
