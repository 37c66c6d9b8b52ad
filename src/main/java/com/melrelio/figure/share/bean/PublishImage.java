package com.melrelio.figure.share.bean;

import java.util.List;

/**
 * Same fields as DetailInfo without the comment list; Labels is one comma-separated string, and
 * HasFavorite and HasGood are strings.
 */
public class PublishImage {
	/**
	 * 图片库ID
	 */
	public int ImageId;
	/**
	 * 标签以，分隔
	 */
	public String Labels;
	/**
	 * 点赞数量
	 */
	public int GoodCount;
	/**
	 * 收藏数量
	 */
	public int FavoriteCount;
	/**
	 * 评论数量
	 */
	public int CommentCount;
	/**
	 * 是否收藏
	 */
	public String HasFavorite;
	/**
	 * 是否点赞
	 */
	public String HasGood;
	/**
	 * 发表者ID
	 */
	public String CreatorId;
	/**
	 * 发表者名称
	 */
	public String CreatorName;
	/**
	 * 标签编号
	 */
	public String SubjectCode;
	/**
	 * 标签名称
	 */
	public String SubjectName;
	/**
	 * 缩略图Url地址
	 */
	public String ThumbnailPath;
	/**
	 * 图片描述
	 */
	public String Description;
	/**
	 * 排序
	 */
	public int Sequence;
	/**
	 * 图片列表
	 */
	public List<UploadImageInfo> ImageDetails;
	
}
