/*
 * Reads small JSON structures from a Gson JsonReader: arrays of strings, and arrays of objects
 * whose members are all string-valued. The object form is either stored into a SettingsBase or
 * returned as a list of name/string pairs. Each helper expects the reader positioned at an array
 * start and leaves it just past the closing bracket. Any other token type aborts with an
 * IOException. Subclasses supply the logger through the constructor.
 */
package com.minonia.mct.sdk.content.extraction;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.p2p.containers.settings.SettingsBase;
import com.minonia.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MctJsonStreamParser implements TransferConstants {
    
    protected static final String TAG = "SNCR_JSON"; // logger tag
    
    protected Log mLog = null;
    
    //  constructor allowing subclass to pass in the logger
    public MctJsonStreamParser(Log log) {
        mLog = log;
    }
    
    public class AttrPair {
        public String  name = null;
        public String  string = null;
    }
    
    
    // get the next token, unless there is nothing left in the current scope, in which case we'll fake it
    protected JsonToken peekNextToken(JsonReader parser) throws IOException {
        // JsonToken.NULL doubles as the end-of-scope marker here, so a caller cannot tell an
        // exhausted scope from a literal null value.
        if (parser.hasNext()) {
            return parser.peek();
        } else {
            return JsonToken.NULL;
        }
    }
    
    protected List<String> handleStringArray(JsonReader parser) throws IOException {
        List<String> strings = new ArrayList<>();
        JsonToken currentToken = null;
        
        parser.beginArray();
        
        // The loop exits at END_ARRAY; for example ["a","b"] yields [a, b], while ["a",1] throws
        // on the number after adding "a".
        while ((currentToken = parser.peek()) != null) {
            if (currentToken.equals(JsonToken.END_ARRAY))
                break;
            
            if (currentToken.equals(JsonToken.STRING)) {
                String val = parser.nextString();
                strings.add(val);
            } else {
                throw new IOException("JSON Parse Error (1)");
            }
        }
        
        parser.endArray();
        
        return strings;
    }
    
    protected void handleStringPairArray(JsonReader parser, SettingsBase attr) throws IOException {
        JsonToken currentToken = null;
        
        parser.beginArray();
        
        while ((currentToken = parser.peek()) != null) {
            // The key is reset for each array element, so a name read in one object is never
            // carried into the next.
            String key = null;
            
            if (currentToken.equals(JsonToken.END_ARRAY))
                break;
            
            // Each array element must be an object; a bare string or number element is rejected
            // with error (3).
            if (currentToken.equals(JsonToken.BEGIN_OBJECT)) {
                parser.beginObject();
                
                while (parser.hasNext()) {
                    currentToken = parser.peek();
                    
                    if (currentToken.equals(JsonToken.NAME)) {
                        key = parser.nextName();
                    } else {
                        if (currentToken.equals(JsonToken.STRING)) {
                            // The value is stored under the name read just before it, so {"k":"v"}
                            // sets k to v.
                            attr.setStringValue(key, parser.nextString());
                        } else {
                            throw new IOException("JSON Parse Error (2)");
                        }
                    }
                }
            } else {
                throw new IOException("JSON Parse Error (3)");
            }
            
            // This runs only after the member loop has consumed every member, leaving the reader
            // at END_OBJECT.
            parser.endObject();
        }
        
        parser.endArray();
    }
    
    protected List<AttrPair> handleStringPairArray(JsonReader parser) throws IOException {
        List<AttrPair> strings = new ArrayList<>();
        // One AttrPair is filled by a NAME and then a STRING, and it is added and replaced only
        // when the string arrives. For example, {"a":"x","b":"y"} yields two distinct pairs, a/x
        // and b/y.
        AttrPair attr = new AttrPair();
        JsonToken currentToken = null;
        
        parser.beginArray();
        
        while ((currentToken = parser.peek()) != null) {
            if (currentToken.equals(JsonToken.END_ARRAY))
                break;
            
            if (currentToken.equals(JsonToken.BEGIN_OBJECT)) {
                parser.beginObject();
                
                while (parser.hasNext()) {
                    currentToken = parser.peek();
                    
                    if (currentToken.equals(JsonToken.NAME)) {
                        attr.name = parser.nextName();
                    } else {
                        if (currentToken.equals(JsonToken.STRING)) {
                            attr.string = parser.nextString();
                            
                            strings.add(attr);
                            attr = new AttrPair();
                        } else {
                            throw new IOException("JSON Parse Error (2)");
                        }
                    }
                }
            } else {
                throw new IOException("JSON Parse Error (3)");
            }
            
            parser.endObject();
        }
        
        parser.endArray();
        
        return strings;
    }
}
