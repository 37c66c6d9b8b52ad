/*
 * Maps each NoteColor to a 1-based index, to the next color in a fixed cycle, and to its themed
 * icon as an image file name or an Android drawable resource id. Every method is a static switch
 * over the six colors, and nothing is shared between them. A caller can store a color as its index
 * and restore it later, step through colors with nextColor, and then ask for the matching pen,
 * close or background drawable.
 */
package com.melrelio.figure.share.util;

import com.melrelio.figure.share.R;

public class ColorUtil {
	/**
	 * Declaration order matches the index order used below (Blue is 1, Grey is 6). The index
	 * methods spell out each value, so reordering these constants does not change stored indices.
	 */
	public enum NoteColor {
		Blue, Pink, Yellow, Orange, Green, Grey
	}
	/**
	 * Cycles Blue, Pink, Yellow, Orange, Green, Grey and back to Blue, so six calls return the
	 * starting color. A null color throws NullPointerException from the enum switch, and the Blue
	 * initial value is reached only if a constant has no case.
	 */
	public static NoteColor nextColor(NoteColor color) {
		NoteColor nextColor = NoteColor.Blue;
		switch (color) {
		case Blue:
			nextColor = NoteColor.Pink;
			break;
		case Pink:
			nextColor = NoteColor.Yellow;
			break;
		case Yellow:
			nextColor = NoteColor.Orange;
			break;
		case Orange:
			nextColor = NoteColor.Green;
			break;
		case Green:
			nextColor = NoteColor.Grey;
			break;
		case Grey:
			nextColor = NoteColor.Blue;
			break;
		}
		return nextColor;
	}
	
	/**
	 * Indices start at 1, so Blue gives 1 and Grey gives 6. getColorFromIndex is the inverse, and
	 * getColorFromIndex(getIndexFromColor(c)) returns c for each of the six colors.
	 */
	public static int getIndexFromColor(NoteColor color){
		int index = 1;
		switch (color) {
		case Blue:
			index = 1;
			break;
		case Pink:
			index = 2;
			break;
		case Yellow:
			index = 3;
			break;
		case Orange:
			index = 4;
			break;
		case Green:
			index = 5;
			break;
		case Grey:
			index = 6;
			break;
		}
		return index;
	}
	
	/**
	 * Any index outside 1..6, such as 0, 7 or -1, matches no case and yields Blue, so an unknown
	 * stored value reads back as Blue rather than failing.
	 */
	public static NoteColor getColorFromIndex(int index){
		NoteColor color = NoteColor.Blue;
		switch (index) {
		case 1:
			color = NoteColor.Blue;
			break;
		case 2:
			color = NoteColor.Pink;
			break;
		case 3:
			color = NoteColor.Yellow;
			break;
		case 4:
			color = NoteColor.Orange;
			break;
		case 5:
			color = NoteColor.Green;
			break;
		case 6:
			color = NoteColor.Grey;
			break;
		}
		return color;
	}
	
	/**
	 * Returns an image file name rather than a resource id, and Grey maps to names spelled gray.
	 * The default branch, reached only by a constant without a case, returns the blue name.
	 */
	public static String getAnnotationIconWithNoteColor(NoteColor color) {
		String result = null;
		switch (color) {
		case Blue: {
			result = "icon_annotation_blue.png";
		}
			break;
		case Pink: {
			result = "icon_annotation_pink.png";
		}
			break;
		case Yellow: {
			result = "icon_annotation_yellow.png";
		}
			break;
		case Orange: {
			result = "icon_annotation_orange.png";
		}
			break;
		case Green: {
			result = "icon_annotation_green.png";
		}
			break;
		case Grey: {
			result = "icon_annotation_gray.png";
		}
			break;
		default:
			result = "icon_annotation_blue.png";
			break;
		}
		return result;
	}

	/**
	 * Returns 0 instead of a drawable id when the color has no case, since there is no default
	 * branch. The same holds for the other id methods below.
	 */
	public static int getAnnotationIconIDWithNoteColor(NoteColor color) {
		int result = 0;
		switch (color) {
		case Blue: {
			result = R.drawable.icon_annotation_blue;
		}
			break;
		case Pink: {
			result = R.drawable.icon_annotation_pink;
		}
			break;
		case Yellow: {
			result = R.drawable.icon_annotation_yellow;
		}
			break;
		case Orange: {
			result = R.drawable.icon_annotation_orange;
		}
			break;
		case Green: {
			result = R.drawable.icon_annotation_green;
		}
			break;
		case Grey: {
			result = R.drawable.icon_annotation_gray;
		}
			break;
		}
		return result;
	}

	/**
	 * Same shape as getAnnotationIconWithNoteColor, giving instruction icon file names with blue
	 * as the fallback.
	 */
	public static String getInstructionsIconWithNoteColor(NoteColor color) {
		String result = null;
		switch (color) {
		case Blue: {
			result = "icon_instructions_blue.png";
		}
			break;
		case Pink: {
			result = "icon_instructions_pink.png";
		}
			break;
		case Yellow: {
			result = "icon_instructions_yellow.png";
		}
			break;
		case Orange: {
			result = "icon_instructions_orange.png";
		}
			break;
		case Green: {
			result = "icon_instructions_green.png";
		}
			break;
		case Grey: {
			result = "icon_instructions_gray.png";
		}
			break;
		default:
			result = "icon_instructions_blue.png";
			break;
		}
		return result;
	}

	/**
	 * Gives the same drawable id for every color as getRotatingWithNoteColor.
	 */
	public static int getRotatingIconWithNoteColor(NoteColor color) {
		int result = 0;
		switch (color) {
		case Blue: {
			result = R.drawable.icon_rotating_blue;
		}
			break;
		case Pink: {
			result = R.drawable.icon_rotating_pink;
		}
			break;
		case Yellow: {
			result = R.drawable.icon_rotating_yellow;
		}
			break;
		case Orange: {
			result = R.drawable.icon_rotating_orange;
		}
			break;
		case Green: {
			result = R.drawable.icon_rotating_green;
		}
			break;
		case Grey: {
			result = R.drawable.icon_rotating_gray;
		}
			break;
		}
		return result;
	}

	public static int getCloseIconWithNoteColor(NoteColor color) {
		int result = 0;
		switch (color) {
		case Blue: {
			result = R.drawable.icon_close_blue;
		}
			break;
		case Pink: {
			result = R.drawable.icon_close_pink;
		}
			break;
		case Yellow: {
			result = R.drawable.icon_close_yellow;
		}
			break;
		case Orange: {
			result = R.drawable.icon_close_orange;
		}
			break;
		case Green: {
			result = R.drawable.icon_close_green;
		}
			break;
		case Grey: {
			result = R.drawable.icon_close_gray;
		}
			break;
		}
		return result;
	}

	public static int getChangeColorIconWithNoteColor(NoteColor color) {
		int result = 0;
		switch (color) {
		case Blue: {
			result = R.drawable.icon_change_cloro_blue;
		}
			break;
		case Pink: {
			result = R.drawable.icon_change_cloro_pink;
		}
			break;
		case Yellow: {
			result = R.drawable.icon_change_cloro_yellow;
		}
			break;
		case Orange: {
			result = R.drawable.icon_change_cloro_orange;
		}
			break;
		case Green: {
			result = R.drawable.icon_change_cloro_green;
		}
			break;
		case Grey: {
			result = R.drawable.icon_change_cloro_gray;
		}
			break;
		}
		return result;
	}

	public static int getPenWithNoteColor(NoteColor color) {
		int result = 0;
		switch (color) {
		case Blue: {
			result = R.drawable.icon_pen_blue;
		}
			break;
		case Pink: {
			result = R.drawable.icon_pen_pink;
		}
			break;
		case Yellow: {
			result = R.drawable.icon_pen_yellow;
		}
			break;
		case Orange: {
			result = R.drawable.icon_pen_orange;
		}
			break;
		case Green: {
			result = R.drawable.icon_pen_green;
		}
			break;
		case Grey: {
			result = R.drawable.icon_pen_gray;
		}
			break;
		}
		return result;
	}

	public static int getRotatingWithNoteColor(NoteColor color) {
		int result = 0;
		switch (color) {
		case Blue: {
			result = R.drawable.icon_rotating_blue;
		}
			break;
		case Pink: {
			result = R.drawable.icon_rotating_pink;
		}
			break;
		case Yellow: {
			result = R.drawable.icon_rotating_yellow;
		}
			break;
		case Orange: {
			result = R.drawable.icon_rotating_orange;
		}
			break;
		case Green: {
			result = R.drawable.icon_rotating_green;
		}
			break;
		case Grey: {
			result = R.drawable.icon_rotating_gray;
		}
			break;
		}
		return result;
	}

	public static int getBgWithNoteColor(NoteColor color) {
		int result = 0;
		switch (color) {
		case Blue: {
			result = R.drawable.icon_bg_blue;
		}
			break;
		case Pink: {
			result = R.drawable.icon_bg_pink;
		}
			break;
		case Yellow: {
			result = R.drawable.icon_bg_yellow;
		}
			break;
		case Orange: {
			result = R.drawable.icon_bg_orange;
		}
			break;
		case Green: {
			result = R.drawable.icon_bg_green;
		}
			break;
		case Grey: {
			result = R.drawable.icon_bg_gray;
		}
			break;
		}
		return result;
	}
}
