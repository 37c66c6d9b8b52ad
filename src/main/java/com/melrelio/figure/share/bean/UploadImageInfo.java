package com.melrelio.figure.share.bean;

/**上传过程中 图片的基本信息*/
public class UploadImageInfo {
	/**
	 * Size and both coordinate fields are strings, so any numbers in them have to be parsed by the
	 * reader.
	 */
	public int Id;
	/**
	 * 图片ID
	 */
	public int ImageId;
	/**
	 * 创建时间
	 */
	public String CreatorTime;
	/**
	 * 图片Url地址
	 */
	public String ImageUrl; 
	/**
	 * 缩略图Url地址
	 */
	public String Thumbnail;
	/**
	 * 图片大小
	 */
	public String Size;
	/**
	 * 描述
	 */
	public String Annotation;
	/**
	 * 指向坐标（中心点）
	 */
	public String PointingCoordinate;
	/**
	 * 标注部分坐标
	 */
	public String AnnotationCoordinate;
}
