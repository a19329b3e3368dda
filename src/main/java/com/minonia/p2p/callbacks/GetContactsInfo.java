/*
 * Carries a count, a second count passed in as notAccessible, and a file string in one object,
 * each with a public getter and setter.
 */
package com.minonia.p2p.callbacks;

public class GetContactsInfo {
	private int count;
	private String file;
	private int inAccessible;
	
	/**
	 * The arguments come in the order count, inaccessible, file, which differs from the order of
	 * the fields.
	 */
	public GetContactsInfo(int count, int notAccessible, String file){
		setCount(count);
		setInAccessible(notAccessible);
		setFile(file);
	}
	
	public int getCount() {
		return count;
	}
	
	public String getFile() {
		return file;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public int getInAccessible() {
		return inAccessible;
	}
	
	public void setInAccessible(int inAccessible) {
		this.inAccessible = inAccessible;
	}
	
	public void setFile(String file) {
		this.file = file;
	}
}
