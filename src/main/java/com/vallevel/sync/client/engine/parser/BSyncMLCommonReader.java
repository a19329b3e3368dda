package com.vallevel.sync.client.engine.parser;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Common state of the WBXML readers: the object being filled, the stack of enclosing objects and
 * the SyncML id of the element whose text comes next.
 */
public class BSyncMLCommonReader
{
	protected static class TObject
	{
		public Object _object;
		public int _type;
		public ArrayList<Object> _itemList = new ArrayList<Object>();

		public TObject(Object object, int type)
		{
			_object = object;
			_type = type;
		}
	}

	protected TObject _currentObject;
	protected Stack<TObject> _stackObject = new Stack<TObject>();
	protected int _currentTag;
}
