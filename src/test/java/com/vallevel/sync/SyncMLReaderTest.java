package com.vallevel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vallevel.sync.client.engine.parser.BSyncMLReader;
import com.vallevel.sync.client.engine.parser.BSyncMLWriter;
import com.vallevel.sync.client.engine.parser.ISyncHandler;
import com.vallevel.sync.client.engine.parser.TAlert;
import com.vallevel.sync.client.engine.parser.TGet;
import com.vallevel.sync.client.engine.parser.TItem;
import com.vallevel.sync.client.engine.parser.TMap;
import com.vallevel.sync.client.engine.parser.TPut;
import com.vallevel.sync.client.engine.parser.TResults;
import com.vallevel.sync.client.engine.parser.TSourceTarget;
import com.vallevel.sync.client.engine.parser.TStartSync;
import com.vallevel.sync.client.engine.parser.TStatus;
import com.vallevel.sync.client.engine.parser.TSyncCmd;
import com.vallevel.sync.client.engine.parser.TSyncHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A SyncML message read by the sync engine's reader, as the sync manager hands it the reply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SyncMLReaderTest
{
	@Test
	public void softDeleteOfTheServerStaysSoft() throws Exception
	{
		TSyncHeader header = new TSyncHeader();
		header.VersionDtd = "1.2";
		header.VersionProto = "SyncML/1.2";
		header.SessionId = "1";
		header.MsgId = 1;
		header.Source = new TSourceTarget();
		header.Source.LocUri = "server";
		header.Target = new TSourceTarget();
		header.Target.LocUri = "device";
		TSyncCmd delete = new TSyncCmd(3);
		delete.CmdId = 3;
		delete.SoftDelete = true;
		delete.Items = new TItem[] { new TItem() };
		delete.Items[0].Target = new TSourceTarget();
		delete.Items[0].Target.LocUri = "42";

		BSyncMLWriter writer = new BSyncMLWriter(20000);
		writer.setMaxBufferSize(20000);
		writer.startMessage(header, false);
		writer.startSync(new TStartSync("card", "card", 1, 0, 2));
		writer.delete(delete);
		writer.endSync();
		writer.endMessage(true);
		byte[] message = writer.getData();

		final List<TSyncCmd> received = new ArrayList<TSyncCmd>();
		BSyncMLReader reader = new BSyncMLReader(new ISyncHandler()
		{
			public void startMessage(TSyncHeader h) {}
			public void endMessage(boolean finalMessage) {}
			public void startSync(TStartSync startSync) {}
			public void endSync() {}
			public void listSyncCmd(TSyncCmd syncCmd) { received.add(syncCmd); }
			public void alert(TAlert alert) {}
			public void status(TStatus status) {}
			public void map(TMap map) {}
			public void put(TPut put) {}
			public void get(TGet get) {}
			public void results(TResults results) {}
		});
		reader.setData(message, message.length);
		reader.processData();

		assertEquals(1, received.size());
		assertEquals(3, received.get(0).Cmd);
		assertEquals("42", received.get(0).Items[0].Target.LocUri);
		assertTrue("the SftDel element marks the Delete as soft", received.get(0).SoftDelete);
	}
}
