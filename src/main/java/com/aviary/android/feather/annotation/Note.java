/*
 * Serializable record of one annotation's color, text and top-left position, stored by
 * AddViewActivity in ImageInfo.notes.
 */
package com.aviary.android.feather.annotation;

import com.melrelio.figure.share.util.ColorUtil;

import java.io.Serializable;

public class Note implements Serializable {

    private static final long serialVersionUID = 1L;
    public ColorUtil.NoteColor color;
    // 标识标注的颜色
    public String note;// (标注显示内容)

    public float leftProportion; // (标注左上角顶点X坐标)
    public float topProportion; // (标注左上角顶点Y坐标)

    public Note() {
    }

}
