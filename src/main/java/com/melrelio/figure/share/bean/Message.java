/*
 * Public-field record for one message sent from one user to another. It holds a title and body, a
 * type and read status stored as single bytes, a creation time, and links to an image and a
 * comment.
 */
package com.melrelio.figure.share.bean;

public class Message {

	/**
	 * 消息ID
	 */
	public int Id;
	/**
	 * 发送用户ID
	 */
	public String FromUserId;
	/**
	 * 发送用户名
	 */
	public String FromUserName;
	/**
	 * 接收用户ID
	 */
	public String ToUserId;
	/**
	 * 接收用户名
	 */
	public String ToUserName;
	/**
	 * 消息类型
	 */
	public byte Type;
	/**
	 * 消息标题
	 */
	public String Title;
	/**
	 * 消息内容
	 */
	public String Body;
	/**
	 * 是否阅读
	 */
	public byte Status;
	/**
	 * 创建时间
	 */
	public String CreatorTime;
	/**
	 * Id
	 */
	public int ImageId;
	/**
	 * 评论Id
	 */
	public int CommentId;
	/**
	 * 头像地址
	 */
	public String UserHeadUrl;
	public String Description;
	public String ThumbnailPath;
	public String CommentBody;
	public String ToCommentBody;
}
