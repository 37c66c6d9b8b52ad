/*
 * Serializable image record that holds pixel size, two ids, full and thumbnail URLs, and a list of
 * notes attached to the image.
 */
package com.melrelio.figure.share.bean;

import com.aviary.android.feather.annotation.Note;

import java.io.Serializable;
import java.util.List;

public class ImageInfo implements Serializable{

	private static final long serialVersionUID = 1L;

	public int width;
	
	public int height;
	
	public int id;
	
	public String url;
	
	public int ImageID;

	public String thumbnail;
	
	/**自己的类点击事件*/
	public List<Note> notes;
	
}
