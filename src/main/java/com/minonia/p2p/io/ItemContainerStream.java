package com.minonia.p2p.io;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.containers.Item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A {@code InputStream} based on an container composed of a list of
 * {@link Item Items} and an underlying stream corresponding to the aggregated
 * bytes streams contained in the container.
 * 
 * The container will allow client to read the {@link Item} on their way and
 * read associated stream bytes when an {@link Item} is active
 * 
 */
public class ItemContainerStream extends InputStream
{
	public static final int EOF = -1;

	@Override
	public void close() throws IOException
	{
		if (stream != null)
			stream.close();
	}
	/**
	 * An underlying {@code InputStream} holding the list of items followed
	 * by their content bytes
	 */
	private InputStream stream;

	/**
	 * List of items contains in this container
	 */
	private List<Item> items;
	Item current;
	Iterator<Item> itemIterator;
	int currentItemStreamIndex = 0;

	/**
	 * Construct an ItemContainer stream around an InputStream
	 * 
	 * @param stream
	 *            the {@code InputStream} which contains the list of
	 *            {@link Item}s and the byte stream to parse.
	 * 
	 * @throws IOException
	 * @throws JSONException
	 */
	public ItemContainerStream(final InputStream stream) throws IOException,	JSONException
	{
		this.stream = stream;
		loadItemsFromStream();
		itemIterator = items != null ? items.iterator() : null;
	}

	public ItemContainerStream( 
			final List<String> itemsUuids, 
			final IServerCallback serverCallback) 
					throws IOException, JSONException
	{
		// Sending side: items stays null, so next() returns null and reads pass straight through
		// the SequenceInputStream.
		createSequencedStream( itemsUuids, serverCallback );
	}
	
	
	void createSequencedStream( 
			final List<String> itemsUuids, 
			final IServerCallback serverCallback)
		throws IOException, JSONException 
	{
		Vector<InputStream> streams = new Vector<InputStream>();
		Item item;
		JSONArray ja = new JSONArray();
		
		for(String uuid : itemsUuids)
		{
			try
			{
				  item = serverCallback.getItem(uuid, null);
				  if (item != null)
				  {
				  	// The file is opened before the JSON entry is added, so a missing file skips
				  	// both and the list stays aligned with the file streams.
				  	streams.add(new FileInputStream(item.getOriginalPath()));
						ja.put(item.asJSON());
				  }
			}
			catch(FileNotFoundException e)
			{
				// items whose file is missing are skipped
			}
		}
		if ( ja.length() <= 0 )
			throw new IOException("No Items To Send");
		// Uses the default charset, as does the decoding in loadItemsFromStream, so both ends must
		// share it.
		byte[] jsonBuffer = ja.toString().getBytes();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		// header: length of the JSON item list followed by the list itself
		new DataOutputStream(bos).writeInt(jsonBuffer.length);
		bos.write(jsonBuffer);
		
		// Index 0 puts the header ahead of all file contents.
		streams.insertElementAt(new ByteArrayInputStream(bos.toByteArray()), 0);
		stream = new SequenceInputStream(streams.elements());
	}
	private void loadItemsFromStream() throws IOException, JSONException
	{
		if (stream != null)
		{
			// readInt takes exactly four bytes here, and the list and contents stay in stream.
			int itemsListLength = new DataInputStream(stream).readInt();
			byte[] itemsList = new byte[itemsListLength];
			int offset = 0;
			// read may return fewer bytes than asked, so this loops until the whole list is in.
			while (offset < itemsList.length)
			{
				int nbRead = stream.read(itemsList, offset, itemsList.length - offset);
				if (nbRead < 0)
					throw new IOException("Cannot retrieve item list");
				offset += nbRead;
			}
			JSONArray ja = new JSONArray(new String(itemsList));
			items = new ArrayList<Item>(ja.length());
			for (int i = 0; i < ja.length(); i++)
			{
				items.add(new Item(ja.getJSONObject(i)));
			}
			itemIterator = items != null ? items.iterator() : null;
		}

	}

	/**
	 * Move the next {@link Item} in the container and return it. If there is no
	 * more {@link Item} , return null.
	 * <p>
	 * Once the next {@link Item} has been selected, the client can read the its
	 * content stream by using the available read method.
	 * 
	 * @return the next {@link Item}, or null if there is none
	 */
	public Item next()
	{
		current = itemIterator != null
							&& itemIterator.hasNext()
					? itemIterator.next()
					: null;
		// Each item's content is counted from zero.
		currentItemStreamIndex = 0;
		return current;
	}

	@Override
	public int read() throws IOException
	{
		if (stream == null)
			return EOF;
		// On the sending side reads are not bounded by items.
		if (stream instanceof SequenceInputStream)
			return stream.read();
		byte[] single = new byte[1];
		int nbRead = readFromItemsInputStream(single, 0, 1);
		// Masking gives 0..255 so a byte of 0xFF is not mistaken for EOF.
		return nbRead > 0 ? single[0] & 0xFF : EOF;
	};

	@Override
	public int read(byte[] buffer, int idx, int size) throws IOException
	{
		if (stream == null)
		{
			throw new IOException("Underlying stream is null");
		}
		if (stream instanceof SequenceInputStream)
			return stream.read(buffer, idx, size);
		return readFromItemsInputStream(buffer, idx, size);
	}

	int readFromItemsInputStream(byte[] buffer, int off, int size)	throws IOException
	{
		if (current == null)
			throw new IOException("A current item must be selected",
					new IllegalStateException());

		// Bounding by the remaining size keeps a read from spilling into the next item. Calling
		// next() before reaching EOF leaves the unread bytes at the front of the next item.
		int remainingStreamBytes = (int) (current.getSizeInBytes() - currentItemStreamIndex);
		if (remainingStreamBytes > 0)
		{
			if (size >= remainingStreamBytes)
				size = remainingStreamBytes;
			int nbBytesRead = stream.read(buffer, off, size);
			currentItemStreamIndex += nbBytesRead;
			return nbBytesRead;
		}else {
			return EOF;
		}
	}
	
}
