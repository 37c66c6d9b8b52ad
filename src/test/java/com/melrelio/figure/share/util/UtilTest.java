package com.melrelio.figure.share.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melrelio.figure.share.bean.ImageInfo;
import com.melrelio.figure.share.bean.UploadImageInfo;
import com.melrelio.figure.share.util.ColorUtil.NoteColor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Util.serverImageInfo2Local: the server's image details back into local images with their notes. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void readsSizesNotesAndColoursAsPublished() {
		UploadImageInfo annotated = upload("300:200", "0.25@0.5@2:1.0E-4@0.75@6:0.5@0.5@9", "骨折线$^#&$^#&内固定");
		UploadImageInfo plain = upload("bad", "", "");
		UploadImageInfo fewerTexts = upload(null, "0.1@0.2@3:0.3@0.4@0", null);
		List<ImageInfo> local = Util.serverImageInfo2Local(Arrays.asList(annotated, plain, fewerTexts));

		ImageInfo first = local.get(0);
		assertEquals(300, first.width);
		assertEquals(200, first.height);
		assertEquals(3, first.notes.size());
		assertEquals("骨折线", first.notes.get(0).note);
		assertEquals(0.25f, first.notes.get(0).leftProportion, 0f);
		assertEquals(0.5f, first.notes.get(0).topProportion, 0f);
		assertEquals(NoteColor.Pink, first.notes.get(0).color);
		assertEquals("", first.notes.get(1).note);
		assertEquals(1.0E-4f, first.notes.get(1).leftProportion, 0f);
		assertEquals(NoteColor.Grey, first.notes.get(1).color);
		assertEquals("内固定", first.notes.get(2).note);
		assertEquals(NoteColor.Blue, first.notes.get(2).color);

		assertEquals(0, local.get(1).width);
		assertNull(local.get(1).notes);

		ImageInfo third = local.get(2);
		assertEquals(2, third.notes.size());
		assertEquals("", third.notes.get(0).note);
		assertEquals(NoteColor.Yellow, third.notes.get(0).color);
		assertEquals(NoteColor.Blue, third.notes.get(1).color);

		assertTrue(Util.serverImageInfo2Local(null).isEmpty());
	}

	private static UploadImageInfo upload(String size, String coordinates, String texts) {
		UploadImageInfo info = new UploadImageInfo();
		info.Size = size;
		info.AnnotationCoordinate = coordinates;
		info.Annotation = texts;
		return info;
	}
}
