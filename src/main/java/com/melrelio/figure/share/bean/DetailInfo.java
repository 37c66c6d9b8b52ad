package com.melrelio.figure.share.bean;

import java.util.List;

/**
 * Full detail of one image post with its images and comments. Labels holds all labels in one
 * comma-separated string; HasFavorite and HasGood are strings, not booleans.
 */
public class DetailInfo {

	/**
	 * 图片库ID
	 */
	public int ImageId;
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
	 * 标签以，分隔
	 */
	public String Labels;
	/**
	 * 排序
	 */
	public int Sequence;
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
	 * 图片列表
	 */
	public List<UploadImageInfo> ImageDetails;
	/**
	 * 评论列表
	 */
	public List<CommentInfo> CommentDtos;
}
