/*
 * Splits a string on a multi-character delimiter and can treat a backslash-escaped delimiter as
 * part of the token. hasMoreElements advances to the next token as a side effect, and nextElement
 * only reads the token chosen by the last advance, so the two calls must alternate.
 */
package com.vallevel.sync.client.pim;

import java.util.Enumeration;

public class BStringTokenizer implements Enumeration<String> {
	/**
	 * Start of the current token, and the position of the delimiter that ends it. A value of -1
	 * for the end means iteration has not begun.
	 */
	private int _prevDelimIndex;
	private int _nextDelimIndex;
	private String _data;
	private boolean _IgnoreEscapedDelim;
	private String _delim;
	
	public BStringTokenizer(String data, String delim, boolean bIgnoreEscapedDelim){
		_data = data;
		_delim = delim;
		_prevDelimIndex = 0;
		_nextDelimIndex = -1;
		_IgnoreEscapedDelim = bIgnoreEscapedDelim;
	}

    public boolean hasMoreElements() {
    	if(_data == null || _nextDelimIndex >= _data.length()){
    		return false;
    	}
    	else{
	    	if(_nextDelimIndex != -1){
	    		// The next token starts just past the previous delimiter.
	    		_prevDelimIndex = _nextDelimIndex + _delim.length();
	    	}
    		_nextDelimIndex = _data.indexOf(_delim, _prevDelimIndex);
    		if(_nextDelimIndex != -1){
    			// An escaped delimiter is skipped by searching again from just after it. The token
    			// start is kept, so a token that contains "\;" comes back whole.
    			if(_nextDelimIndex > 0 && _IgnoreEscapedDelim == true && _data.charAt(_nextDelimIndex - 1) == '\\'){
    				// Example: for "a\;b;c" the first ";" is escaped, so the recursive call finds
    				// the ";" at index 4 and the token becomes "a\;b". The backslash is kept.
    				int tokenStart = _prevDelimIndex;
    				if(!hasMoreElements()){
    					// Reached only when the escaped delimiter ends the data, as in "a\;", so
    					// the rest becomes the last token.
    					_nextDelimIndex = _data.length();
    				}
    				_prevDelimIndex = tokenStart;
    				return true;
    			}
    			else{
    				return true;
    			}
    		}
    		else if (_prevDelimIndex != _data.length()){
    			_nextDelimIndex = _data.length();
    			return true;
    		}
    		else{
    			return false;
    		}
    	}
    }

    public String nextElement() {
    	// An empty token between two adjacent delimiters comes back as null.
    	if(_data != null && _prevDelimIndex != _nextDelimIndex){
    		return _data.substring(_prevDelimIndex, _nextDelimIndex);
    	}
    	else{
    		return null;
    	}
    }
    
    public String getNextToken() {
    	if(hasMoreElements()){
    		return nextElement();
    	}
    	else{
    		return null;
    	}
    }
    
    /**
     * Advances through every token, then resets to the start, so the count can be taken before
     * iterating. Example: "Doe;John;;" counts 3, with the third token null.
     */
    public int getNbTokens(){
    	int nb = 0;
    	while(hasMoreElements() == true){
    		nb++;
    	}
		_prevDelimIndex = 0;
		_nextDelimIndex = -1;
    	return nb;
    }
    
}
