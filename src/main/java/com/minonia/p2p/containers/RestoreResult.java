package com.minonia.p2p.containers;

import com.minonia.p2p.containers.datacollector.Content;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the results of the restore operations.
 * 
 */
public class RestoreResult {

	Map<String, Content> contents = new HashMap<String, Content>();
	Map<Integer, Integer> errors = new HashMap<Integer, Integer>();
	
	/**
	 * Gets the list of content categories that were restored.
	 * @return a map of restored categories.
	 */
	public Map<String, Content> getContents() {
		return contents;
	}
	
	/**
	 * Returns the number of failures per error code.
	 * @return map of error code to count
	 */
	public Map<Integer, Integer> getErrors() {
		return errors;
	}
	
	/**
	 * Logs a successful file restored.
	 * @param contentType the content category instance that was restored.
	 * @param size the size in bytes of the restored file.
	 */
	public void success(String contentType, long size) {
		Content content = findOrAdd(contentType);
		content.setTransferredBytes(content.getTransferredBytes() + size);
		content.setTransferredFiles(content.getTransferredFiles() + 1);
	}
	
	/**
	 * Logs a failure to restore a file.
	 * @param contentType the content category instance that was restored.
	 * @param count the number of count that failed.
	 * @param size the size in bytes of the bytes that failed.
	 * @param errorCode the error value
	 */
	public void failure(String contentType, int count, long size, int errorCode) {
		Content content = findOrAdd(contentType);
		// Negative sizes are counted by their magnitude, so failed bytes only grow.
		size = Math.abs(size);
		content.setFailedBytes(content.getFailedBytes() + size);
		content.setFailedFiles(content.getFailedFiles() + count);
		// The error count goes up by one per call, whatever the value of count.
		if (errors.containsKey(errorCode) == false) {
			errors.put(errorCode, 1);
		} else {
			errors.put(errorCode, errors.get(errorCode) + 1);
		}
	}
	
	/**
	 * Gets the the restore operation information for in the content category instance
	 * @param type the data type to restore
	 * @return the existing or newly added content
	 */
	public Content findOrAdd(String type) {
		if (contents.containsKey(type)) {
			return contents.get(type);
		}
		// A new entry starts with every counter at zero, so the first success or failure sets the
		// real values.
		Content content = new Content(type, 0, 0, 0, 0, 0, 0);
		contents.put(type, content);
		return content;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("Contents : ");
		for (Map.Entry<String, Content> e : contents.entrySet()) {
			result.append(e.getValue().toString());
		}
		for (Map.Entry<Integer, Integer> e : errors.entrySet()) {
			result.append("[Error code : ").append(e.getKey()).append(" count : ").append(e.getValue()).append("]");
		}
		return result.toString();
	}

	/**
	 * Clears all the existing contents and errors
	 */
	public void clear() {
		contents.clear();
		errors.clear();
	}
}
