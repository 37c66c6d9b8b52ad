package com.melrelio.figure.share.bean;

import java.util.List;

public class Information {

	public int id;
	public int praiseNumber; //点赞数
	public int replyNumber;  //评论数
	public boolean isCollection; //是否收藏
	public int collectionNumber; //收藏次数
	public boolean isPraise;   //是否点赞
	public String userName;    //作者名称
	public String userId;      //作者ID
	public String imageIntroduce;//图片说明  
	/**
	 * isReply is an int while the other flags here are booleans.
	 */
	public int isReply;  //是否回复
	public List<String> keyWords; //搜索关键字
	public List<ImageInfo> imageList;
	
}
