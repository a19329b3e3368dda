package com.vallevel.sync;

import static org.junit.Assert.assertArrayEquals;

import com.vallevel.sync.client.engine.parser.WbXmlWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

/**
 * Item data copied into a WBXML message from a stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WbXmlWriterTest
{
	@Test
	public void dataFromAStreamThatGivesItInPartsIsCopiedWhole()
	{
		// a stream of two parts: one read returns only the first part
		SequenceInputStream data = new SequenceInputStream(new ByteArrayInputStream("BEGIN:".getBytes()),
				new ByteArrayInputStream("VCARD".getBytes()));
		WbXmlWriter writer = new WbXmlWriter(100);
		writer.writeBytes(data, 11);

		assertArrayEquals("BEGIN:VCARD".getBytes(), writer.getData());
	}
}
