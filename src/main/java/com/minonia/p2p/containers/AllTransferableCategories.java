/*
 * Keeps a list of transfer categories and running totals of file counts and bytes. add() folds
 * each category's numbers into the totals at the moment it is added. The adjustTransferred
 * overloads then move bytes from remaining to transferred as progress arrives. The totals are
 * never recomputed from the list, so a category changed after add() only shows up through
 * adjustTransferred.
 */
package com.minonia.p2p.containers;

import com.minonia.mct.sdk.content.transfer.db.ItemInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class AllTransferableCategories implements Serializable{


	private static final long serialVersionUID = 1L;
	
	//list of all categories in the transfer
	ArrayList<TransferableCategory> categories = new ArrayList<TransferableCategory>();
	
	int totalFiles;
	int transferredFiles;	
	long bytesTransferred;
	long bytesRemaining;	
	long sizeInBytes;
	
	
	public void add(TransferableCategory category)
	{
		categories.add(category);
		
		totalFiles = totalFiles + category.getCount();
		transferredFiles = transferredFiles + category.getTransferredFiles();
		bytesRemaining = bytesRemaining + category.getRemaining();
		// Bytes already sent are the size minus what remains, e.g. size 1000 and remaining 400
		// adds 600.
		bytesTransferred = bytesTransferred + (category.getSizeInBytes() - category.getRemaining());
		sizeInBytes = sizeInBytes + category.getSizeInBytes();
	}
	
	
	public TransferableCategory get(int index)
	{
		return categories.get(index);
	}
	
	public int size()
	{
		return categories.size();
	}
	
	
	public int getTotalFiles() {
		return totalFiles;
	}

	public int getTransferredFiles() {
		return transferredFiles;
	}
	
	public void setTransferredFiles(int tf) {
		transferredFiles=tf;
	}

	public long getBytesTransferred() {
		return bytesTransferred;
	}
	
	public long getBytesRemaining()
	{
		return bytesRemaining;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}
	
	public boolean isComplete() {
		// Either test counts as done: all files are transferred, or the transferred bytes reach
		// the total size. With no categories added, 0 == 0 makes this true.
		return transferredFiles == totalFiles || sizeInBytes <= bytesTransferred;
	}
	
	public void adjustTransferred(long bytes) {
		bytesTransferred = bytesTransferred + bytes;
		bytesRemaining = bytesRemaining - bytes;
	}
	
	//updates the matching category with the item's progress, then the totals
	public void adjustTransferred(ItemInfo item) {
		if (categories != null) {
			for (TransferableCategory category: categories) {
				if (category.getName().equalsIgnoreCase(item.getCategoryName())) {
					// Only the first category whose name matches, ignoring case, is reduced.
					category.setRemaining(category.getRemaining() - item.getWrittenThusFar());
					break;
				}
			}
		}
		// The totals move even when no category name matches the item.
		bytesTransferred = bytesTransferred + item.getWrittenThusFar();
		bytesRemaining = bytesRemaining - item.getWrittenThusFar();
	}
	
	//true if the application shortcuts category is part of the transfer
	public boolean isAppShortcutSelected() {
		if (categories != null) {
			for (TransferableCategory category: categories) {
				// The match ignores case, so any capitalisation of this name counts.
				if (category.getName().equalsIgnoreCase("application_shortcuts.sync")) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String toString() {
		String string = "";
		string += "AllTransferableCategories: ";
		string += "# of categories=" + size() + "; ";
		string += "totalFiles=" + getTotalFiles() + "; ";
		string += "transferredFiles=" + getTransferredFiles() + "; ";
		string += "bytesTransferred=" + getBytesTransferred() + "; ";
		string += "bytesRemaining=" + getBytesRemaining() + "; ";
		string += "totalSizeInBytes=" + getSizeInBytes() + "; ";
		return string;
		
	}
}
