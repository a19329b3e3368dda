package com.vallevel.transfer.server.handler.pim;

import android.content.Context;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.IDataConnector;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.engine.engineclient.TUnsupportedField;
import com.vallevel.transfer.IPIMNotTransferredField;
import com.vallevel.transfer.IPIMNotTransferredItem;
import com.vallevel.transfer.IPIMPartiallyTransferredItem;
import com.vallevel.transfer.ITransferListener;
import com.vallevel.transfer.parser.xml.XmlParserException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Inserts the items of a transfer stream (an item-list of items, each an encoded PIM item such
 * as a vCard) through a PIM connector. Items the connector took without some fields are kept as
 * partially transferred, items it refused as not transferred.
 */
public class PimProcessor implements PimParser.IPimEvent
{
	private static final String TAG = "PimProcessor - ";

	/** SyncML refresh-from-client mode: items are only added. */
	private static final int OPEN_MODE = 203;

	private final Context _context;
	private final IDataConnector _connector;
	private final int _dbId;
	private ITransferListener _listener;
	private int _count;
	private int _inserted;
	private boolean _opened;
	private boolean _batchStarted;
	private volatile boolean _stopped;
	private final List<IPIMPartiallyTransferredItem> _partiallyTransferred = new ArrayList<IPIMPartiallyTransferredItem>();
	private final List<IPIMNotTransferredItem> _notTransferred = new ArrayList<IPIMNotTransferredItem>();

	private static class NotTransferredItem implements IPIMNotTransferredItem
	{
		private final String _id;
		private final String _name;

		NotTransferredItem(String a_Id, String a_Name)
		{
			_id = a_Id;
			_name = a_Name;
		}

		@Override
		public String getId()
		{
			return _id;
		}

		@Override
		public String getDisplayName()
		{
			return _name;
		}
	}

	public PimProcessor(Context a_Context, IDataConnector a_Connector, int a_DbId)
	{
		_context = a_Context;
		_connector = a_Connector;
		_dbId = a_DbId;
	}

	public void open()
	{
		if (_connector == null || _opened)
		{
			return;
		}
		try
		{
			_connector.init(new HashMap<String, Object>(), null);
			_opened = _connector.open(OPEN_MODE);
		}
		catch (SyncException e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "open db " + _dbId, e);
		}
	}

	public void process(InputStream a_InputStream, ITransferListener a_Listener) throws XmlParserException
	{
		_listener = a_Listener;
		_stopped = false;
		_inserted = 0;
		_partiallyTransferred.clear();
		_notTransferred.clear();
		open();
		try
		{
			new PimParser(this).parse(a_InputStream);
		}
		finally
		{
			if (_batchStarted)
			{
				onPimEventEnd();
			}
		}
	}

	@Override
	public void onPimEventStart(int a_Count)
	{
		_count = a_Count;
		_batchStarted = true;
		if (_connector != null)
		{
			// the connector collects the inserts until batchModeEnd applies them
			_connector.batchModeStart(new ArrayList<String>());
		}
		if (_listener != null)
		{
			_listener.start();
		}
	}

	@Override
	public void onPimEventItem(String a_Id, byte[] a_Data)
	{
		if (_stopped || _connector == null)
		{
			return;
		}
		TSyncItem item = new TSyncItem();
		item.Data = a_Data;
		item.Size = a_Data.length;
		item.UnsupportedFields = new ArrayList<TUnsupportedField>();
		String name = displayName(a_Data);
		try
		{
			TSyncId syncId = _connector.addEntry(item);
			_inserted++;
			if (!item.UnsupportedFields.isEmpty())
			{
				PIMPartiallyTransferredItemImpl partial = new PIMPartiallyTransferredItemImpl();
				partial._id = syncId != null ? syncId.getId() : a_Id;
				partial._name = name;
				partial._created = true;
				partial._list = new ArrayList<IPIMNotTransferredField>();
				for (TUnsupportedField field : item.UnsupportedFields)
				{
					PIMNotTransferredFieldImpl notTransferred = new PIMNotTransferredFieldImpl();
					if (notTransferred.convertToNotTransferredField(field))
					{
						partial._list.add(notTransferred);
					}
				}
				_partiallyTransferred.add(partial);
			}
		}
		catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "item " + a_Id + " not inserted", e);
			_notTransferred.add(new NotTransferredItem(a_Id, name));
		}
		if (_listener != null)
		{
			// no item is told apart as a duplicate
			_listener.progress(_inserted, _count, 0);
		}
	}

	@Override
	public void onPimEventEnd()
	{
		_batchStarted = false;
		if (_connector != null)
		{
			_connector.batchModeEnd();
		}
		if (_listener != null)
		{
			_listener.end();
			_listener = null;
		}
	}

	/** The FN (vCard) or SUMMARY (vCalendar) value of an item, if any. */
	private static String displayName(byte[] a_Data)
	{
		for (String line : new String(a_Data).split("\r?\n"))
		{
			String upper = line.toUpperCase();
			if (upper.startsWith("FN") || upper.startsWith("SUMMARY"))
			{
				int colon = line.indexOf(':');
				if (colon > 0)
				{
					return line.substring(colon + 1).trim();
				}
			}
		}
		return null;
	}

	public int getInsertedCount()
	{
		return _inserted;
	}

	public List<IPIMPartiallyTransferredItem> getPartiallyTransferredItems()
	{
		return _partiallyTransferred;
	}

	public List<IPIMNotTransferredItem> getNotTransferredItems()
	{
		return _notTransferred;
	}

	/** Stops inserting: the remaining items of the stream are skipped. */
	public void stopBatchoperation(boolean a_Stop)
	{
		_stopped = a_Stop;
	}

	public void destroy()
	{
		if (_connector != null && _opened)
		{
			_connector.close(null);
			_opened = false;
		}
	}
}
