package com.melrelio.figure.share.bean;

/**
 * One comment on an image; the To* fields describe the comment being replied to. HasGood is a
 * string, not a boolean, and Id and ToCommentId are ints.
 */
public class CommentInfo {

	/**
	 * 评论id
	 */
	public int Id;
    /**
     * 评论人头像
     */
    public String CreatorHeadUrl;
    /**
     * 评论人ID
     */
    public String CreatorID;
    /**
     * 评论人名称
     */
    public String CreatorName;
    /**
     * 评论时间
     */
	public String CreatorTime;
	/**
	 * 图片描述
	 */
	public String Description;
	/**
	 * 图片ID
	 */
	public int ImageId;
	/**
	 * 缩略图Url
	 */
	public String Thumbnail;
	/**
	 * 评论内容
	 */
	public String Body;
	/**
	 * 点赞数量
	 */
	public int GoodCount;
	/**
	 * 是否点赞
	 */
	public String HasGood;
	/**
	 * 回复评论人
	 */
	public String ToUserId;
	/**
	 * 回复评论人
	 */
	public String ToUserName;
	/**
	 * 回复评论内容
	 */
	public String ToCommentBody;
	/**
	 * 回复评论ID
	 */
	public int ToCommentId;
}
