/*
 * Splits VObject text into lines at CRLF and parses each line into a TVObjectField: a name, its
 * TYPE, CHARSET and ENCODING parameters, and the value split into parts on unescaped ";".
 * Quoted-printable values continue onto following lines, so the parser pulls more lines from this
 * same tokenizer while parsing one field.
 */
package com.vallevel.sync.client.pim;

import android.util.Log;

import com.vallevel.app.CoreConfig;

public class BVObjectTokenizer extends BStringTokenizer {
	private static boolean	LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;

	public BVObjectTokenizer(String data){
		// Escapes are not honoured for the line delimiter.
		super(data, "\r\n", false);
	}
	
	public boolean hasMoreFields() {
		return hasMoreElements();
	}

	public TVObjectField getNextField() {
		// hasMoreFields must be called first. An empty line yields null.
		return parseField(nextElement());
	}
	
	private TVObjectField parseField(String field) {
		TVObjectField fieldParsed = null;
		if(field == null || field.length() <= 0){
			return fieldParsed;
		}
		fieldParsed = new TVObjectField();
		String fieldName = null;
		String fieldValue = "";
        // The first colon separates the name part from the value. A line without a colon is all
        // name, with an empty value.
        int index = field.indexOf(':');
        if(index != -1){
        	fieldName = field.substring(0, index);
        	fieldValue = field.substring(index+1);
        }
        else{
        	fieldName = field;
        }
        BStringTokenizer parser = new BStringTokenizer(fieldName, ";", true);
		String param;
		fieldParsed.Name = parser.getNextToken();
		while(parser.hasMoreElements()){
			param = parser.nextElement();
			// Example: "TEL;TYPE=HOME;VOICE:123" gives Name "TEL" and Type "HOME;VOICE". A later
			// TYPE= parameter replaces any bare parameters collected before it.
			if(param.startsWith("TYPE=") == true){
				fieldParsed.Type = param.substring("TYPE=".length());
			}
			else if(param.startsWith("CHARSET=") == true){
				fieldParsed.Charset = param.substring("CHARSET=".length());
			}
			else if(param.startsWith("ENCODING=") == true){
				fieldParsed.Encoding = param.substring("ENCODING=".length());
			}
			else{
				if(fieldParsed.Type == null){
					fieldParsed.Type = param;
				}
				else{
					fieldParsed.Type += ";" + param;
				}
			}
		}

		if (LOCAL_DEBUG){
			Log.d(CoreConfig.TAG_APP, "SYNC - parseField() - Info: " + fieldName); //$NON-NLS-1$
		}
		
		// The encoding name is compared case-sensitively. The value is only joined across lines
		// here, not decoded.
		if (fieldParsed.Encoding != null && fieldParsed.Encoding.equals("QUOTED-PRINTABLE")){ //$NON-NLS-1$
			StringBuilder sb = new StringBuilder();
			String str;
			
			// join soft line breaks
			while (fieldValue.length() != 0 && fieldValue.endsWith("=")){ //$NON-NLS-1$
				// The trailing "=" is stripped and the next line is consumed from this tokenizer.
				// Example: "=41=" followed by the line "=42" joins to "=41=42".
				str = fieldValue.substring(0, fieldValue.length() - 1);
				sb.append(str);
				if (hasMoreElements()){
					fieldValue = nextElement();
				}
				else{
					fieldValue = "";
				}
			}
			fieldValue = sb.append(fieldValue).toString();
		}

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, "SYNC - parseField() - Value: " + fieldValue); //$NON-NLS-1$
		}

		// Backslashes stay in the parts, and empty inner parts become null. getNbTokens resets the
		// parser, so the same parser then fills the array. An empty value gives a zero-length
		// array.
		parser = new BStringTokenizer(fieldValue, ";", true);
		int nbTokens = parser.getNbTokens();
		fieldParsed.Value = new String[nbTokens];
		int i=0;
		while(parser.hasMoreElements() == true){
			fieldParsed.Value[i] = parser.nextElement();
			i++;
		}
		
		return fieldParsed;
	}
}
