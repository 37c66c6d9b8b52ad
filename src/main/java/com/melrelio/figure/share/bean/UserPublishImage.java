/*
 * Short summary of one published image: id, creator name, thumbnail path and description.
 */
package com.melrelio.figure.share.bean;

public class UserPublishImage {

	/** 图片库ID */
	public int ImageId;
	/** 发表者名称 */
	public String CreatorName;
	/**
	 * 缩略图Url地址
	 */
	public String ThumbnailPath;
	/**
	 * 图片描述
	 */
	public String Description;
	
}
