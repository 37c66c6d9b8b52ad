/*
 * A label entry; DepartmentFragment reads a list of these from JSON and opens Name and Code.
 */
package com.melrelio.figure.share.bean;

public class AddKey {
	
	/**
	 * 本地标签ID
	 */
	public int Id;
	/**
	 * 群组Code
	 */
	public String Code;
	/**
	 * 标签名称
	 */
	public String Name;
	/**
	 * 显示图片路径
	 */
	public String ImgUrl;
	public boolean isSel;
	
}
