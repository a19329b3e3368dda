/*
 * Converts XML read from an XmlPullParser into trees of LCCObject and writes such trees back out
 * through an XmlSerializer. Registered root objects, keyed by namespace, answer getPropertyInfo
 * lookups that decide the Java type of each element and attribute. read picks the type of the top
 * element, then readObject walks the parser recursively, converting values to declared types and
 * instantiating nested objects by class name; an element with a ref attribute takes the properties
 * of the element whose refId matches, at once or after the tree is read. writeObject emits
 * attributes, then child elements, then element text, then other attributes, recursing through
 * writeProperty.
 */
package com.bridato.serialization;

import com.bridato.kobjects.isodate.IsoDate;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.platform.Log;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DataModelSerializer
{
    /**
     * Declared type name that selects ISO date-time conversion with IsoDate.DATE_TIME when reading
     * and writing.
     */
    private static final String DATE_CLASS  = "java.util.Date";
    /**
     * Namespace to root LCCObject, or to a Vector of roots once addRoot sees a second root with
     * the same namespace; every lookup here must handle both shapes.
     */
    private Hashtable _rootsDict  = new Hashtable();
    /**
     * Maps each refId attribute value, after type conversion, to the object that carried it; read
     * replaces the table at the start of every call.
     */
    private Hashtable _references = new Hashtable();
    /**
     * Objects whose ref named a refId not yet seen; read creates it and processUnresolvedRefs
     * drains it after the tree is complete.
     */
    private Vector _unresolvedRefs;
    private Log _log;
    private static final String TAG = "DataModelSerializer";
    
    /**
     * Registers each root through addRoot in array order, which also fixes the order in which
     * same-namespace roots are searched; a null array fails with NullPointerException.
     */
    public DataModelSerializer(LCCObject[] rootArray, Log log)
    {
        this._log = log;
        for (int i = 0; i < rootArray.length; i++)
        {
            LCCObject rootObject = rootArray[i];
            addRoot(rootObject);
        }
    }

    /**
     * Keeps one root per namespace as a plain value and switches to a Vector on the first
     * duplicate. Example: adding A, B and C, all with namespace "n", gives n→A, then n→[A, B],
     * then n→[A, B, C]. A null namespace makes the Hashtable calls throw NullPointerException.
     */
    public void addRoot(LCCObject rootObject) {
        String key = rootObject.getNamespace();
        if (!_rootsDict.containsKey(key))
        {
            _rootsDict.put(key, rootObject);
        }
        else 
        {
            Object duplicate = _rootsDict.get(key);
            Vector dupVector;
            if (duplicate instanceof Vector)
            {
                dupVector = (Vector)duplicate;
            }
            else 
            {
                // The existing single root goes in first so the Vector keeps insertion order.
                dupVector = new Vector();
                dupVector.addElement(duplicate);
                _rootsDict.put(key, dupVector);
           }
            dupVector.addElement(rootObject);
        }
    }
    
    /**
     * Returns the objects read so far, keyed by their reference id.
     */
    public Hashtable getReferences()
    {
        // Returns the live table, not a copy; the next read call installs a new table, so a caller
        // holding this one keeps the results of the earlier read.
        return _references;
    }

    /**
     * Expects the parser on the start tag of the element to read. The type comes from the parent's
     * property info when the parent is an LCCObject, otherwise from the roots registered for
     * namespace (or ldmReference when namespace is empty); the object is then created by
     * reflection, filled by readObject and patched by processUnresolvedRefs before it is returned.
     */
    public Object read(XmlPullParser theParser, Object theParent, int index, String namespace, String name, PropertyInfo expected, String ldmReference) throws IOException, XmlPullParserException 
    {
        String objectClass;
        PropertyInfo objectInfo;
        String objectPackage;
        LCCObject theRoot;
        Object theRootObj;

        // Fresh tables per call mean a ref can only be satisfied by a refId from the same
        // document.
        _references = new Hashtable();
        _unresolvedRefs = new Vector();

        // The PropertyInfo constructor sets type to java.lang.Object, so type stays non-null
        // unless a getPropertyInfo call clears it. With no root registered for the namespace that
        // default survives, a plain Object is created and the LCCObject check below throws
        // IOException.
        objectInfo = new PropertyInfo();
        objectInfo.name = name;
        if (theParent != null && theParent instanceof LCCObject)
        { // Lookup of type based on property of object
            theRoot = (LCCObject)theParent;
            theRoot.getPropertyInfo(name, objectInfo);
            // The parent's class name feeds PropertyInfo.equals and toString.
            objectInfo.parent = theParent.getClass().getName();
        }
        else
        {
            // An absent or empty namespace falls back to ldmReference as the root key.
            if (namespace == null || namespace.length() == 0)
            {
                namespace = ldmReference;
            }

            theRootObj = _rootsDict.get(namespace);
            if (theRootObj instanceof Vector)
            { // Lookup by looping through the identical roots with the same namespace
                Vector theRootVector = (Vector)theRootObj;
                int size = theRootVector.size();
                for (int i = 0; i < size; i++)
                {  // Use the first one in the set that contains the property requested
                    theRoot = (LCCObject)theRootVector.elementAt(i);
                    if (theRoot != null)
                    {
                        theRoot.getPropertyInfo(name, objectInfo);
                        // Match on first found - no need to search rest if found
                        if (objectInfo.type != null)
                            break;
                    }
                }
            }
            else if (theRootObj != null)
            { // Grab it by namespace. If none is found then we should just create the LCCObject
              // Theoretically the namespace should have an entry in the _rootsDictionary
                theRoot = (LCCObject)_rootsDict.get(namespace);
                if (theRoot != null)
                {
                    theRoot.getPropertyInfo(name, objectInfo);
                }
            }
        }

        objectClass = objectInfo.type;
        objectPackage = objectClass;

        // Instantiation prefers elementType: a property typed java.util.Vector with elementType
        // com.example.Item creates an Item, so a collection property yields one element object.
        if (objectInfo.elementType != null)
        {
            objectPackage = objectInfo.elementType;
        }

        // Reached only when type was left null and no elementType was set; the empty LCCObject is
        // returned without moving the parser.
        if (objectPackage == null)
        {
            return new LCCObject();
        }
        try
        {
            // newInstance needs an accessible no-argument constructor; each reflective failure is
            // logged and rethrown as IOException naming the class.
            theRootObj = Class.forName(objectPackage).newInstance();
        }
        catch (ClassNotFoundException e)
        {
            _log.e(TAG, e.getMessage(), e);
            throw new IOException("Could not find class " + objectPackage);
        }
        catch (InstantiationException e)
        {
            _log.e(TAG, e.getMessage(), e);
            throw new IOException("Could not instantiate " + objectPackage);
        }
        catch (IllegalAccessException e)
        {
            _log.e(TAG, e.getMessage(), e);
            throw new IOException("IllegalAccessException instantiating " + objectPackage);
        }
        
        if (theRootObj instanceof LCCObject)
        {
            theRoot = (LCCObject) theRootObj;
        }
        else
        {
            // Classes that instantiate but are not LCCObject subclasses, such as java.lang.String,
            // are rejected here.
            throw new IOException("Unknown object type: " + theRootObj.getClass().getName() + " - " + name + " (" + namespace + ")");
        }

        readObject(theParser, theRoot);
        // Runs only after the whole tree is read, so a ref that appears before its refId in the
        // document still gets resolved.
        processUnresolvedRefs();

        return theRoot;
    }

    /**
     * Each queued object holds the wanted id in its own refId property, set in readObject; if that
     * id is now registered, the target's properties are copied onto it. Example: <a ref="7"/> read
     * before <b refId="7" name="x"/> is queued, then receives name="x" here. Ids still unknown
     * leave the object as it was, refId property included.
     */
    private void processUnresolvedRefs()
    {
        for (int i = 0; i < _unresolvedRefs.size(); i++)
        {
            LCCObject theRef = (LCCObject)_unresolvedRefs.elementAt(i);
            if (_references.get(theRef.getProperty("refId")) != null)
            {
                copyLCCObject((LCCObject)_references.get(theRef.getProperty("refId")), theRef);
            }
        }
    }

    /**
     * Consumes the element the parser is on, through its matching end tag, into theObject.
     * Attributes become typed properties, a leading text child becomes elementText, and each
     * namespaced child becomes a nested LCCObject, raw XML or a typed scalar depending on its
     * declared type.
     */
    private void readObject(XmlPullParser theParser, LCCObject theObject) throws IOException, XmlPullParserException 
    {
        String theTagName;
        String theAttrName;
        Object theAttrValue;
        String namespace;
        String name;
        int event;
        LCCObject theRef;
        PropertyInfo expected;
        Object theRootObj;
        LCCObject theRoot;
        StringBuffer xmlBuffer;
        int count = 0;

        // The tag name lets the loop below stop at this element's own end tag; nested children,
        // even same-named ones, have their end tags consumed by the branches below, so they never
        // end this loop early.
        theTagName = theParser.getName();
        count = theParser.getAttributeCount();
        for (int i = 0; i < count; i++)
        {
            // Get the attribute name and value. Get the info for the attribute so that we can properly cast it
            theAttrName = theParser.getAttributeName(i);
            theAttrValue = theParser.getAttributeValue(i);

            expected = new PropertyInfo();
            try
            {
                // An IndexOutOfBoundsException from the lookup is only logged, and the attribute
                // is then converted by whatever type the lookup left, by default java.lang.Object,
                // which stores the raw string.
                theObject.getPropertyInfo(theAttrName, expected);  
            }
            catch (IndexOutOfBoundsException e)
            {
                _log.e(TAG, e.getMessage(), e);
            }
            // Conversion by declared type: an Integer property given "42" stores Integer 42, a
            // Boolean is true only for "true" in any case, and a malformed number such as "4.2"
            // for an Integer throws NumberFormatException out of read. The same table is repeated
            // for element text and scalar children below.
            if (DATE_CLASS.equals(expected.type))
            {
                theAttrValue = IsoDate.stringToDate(theAttrValue.toString(), IsoDate.DATE_TIME);
            }
            else if (expected.type == PropertyInfo.BOOLEAN_CLASS)
            {
                theAttrValue = new Boolean("true".equalsIgnoreCase(theAttrValue.toString()));
            }
            else if (expected.type == PropertyInfo.INTEGER_CLASS)
            {
                theAttrValue = new Integer(Integer.parseInt(theAttrValue.toString()));
            }
            else if (expected.type == PropertyInfo.LONG_CLASS)
            {
                theAttrValue = new Long(Long.parseLong(theAttrValue.toString()));  
            }
            else if (expected.type == PropertyInfo.DOUBLE_CLASS)
            {
                theAttrValue = new Double(Double.parseDouble(theAttrValue.toString())); 
            }

            if ("refId".equals(theAttrName))
            {
                // Registers the object under its converted id so later ref attributes can find it;
                // a repeated refId replaces the earlier entry.
                _references.put(theAttrValue, theObject);
            }

            if ("ref".equals(theAttrName))
            {
                // A ref seen before its refId is parked: the id is stored as this object's refId
                // property, which processUnresolvedRefs reads back later.
                if (_references.get(theAttrValue) == null)
                {
                    theObject.setProperty("refId", theAttrValue);
                    _unresolvedRefs.addElement(theObject);
                }
                else 
                {
                    // Known targets are copied in immediately; in both branches the ref attribute
                    // itself is never stored as a property.
                    theRef = (LCCObject) _references.get(theAttrValue);
                    copyLCCObject(theRef, theObject);
                }
            }
            else
            {
                // All other attributes, refId included, are stored under their attribute name.
                theObject.setProperty(theAttrName, theAttrValue);
            }
        }

        event = theParser.next();
        // 4 is XmlPullParser.TEXT: text directly after the start tag is the element's own value.
        // Whitespace-only text trims to empty and is not stored; nextTag then moves to the next
        // start or end tag.
        if (event == 4)
        {  // If we have text, then set the element text property
            expected = new PropertyInfo(); 
            theObject.getPropertyInfo("elementText", expected);
            Object value = theParser.getText().trim();
            if (value.toString().length() > 0)
            {
                if (expected.type == DATE_CLASS)
                {
                    value = IsoDate.stringToDate(value.toString(), IsoDate.DATE_TIME);
                }
                else if (expected.type == PropertyInfo.BOOLEAN_CLASS)
                {
                    value = new Boolean("true".equalsIgnoreCase(value.toString()));
                }
                else if (expected.type == PropertyInfo.INTEGER_CLASS)
                {
                    value = new Integer(Integer.parseInt(value.toString()));
                }
                else if (expected.type == PropertyInfo.LONG_CLASS)
                {
                    value = new Long(Long.parseLong(value.toString()));  
                }
                else if (expected.type == PropertyInfo.DOUBLE_CLASS)
                {
                    value = new Double(Double.parseDouble(value.toString())); 
                }
                theObject.setProperty("elementText", value);
            }
            event = theParser.nextTag();
        }
        // Each pass handles one event and advances; reaching END_DOCUMENT without this element's
        // end tag ends the read without error.
        while (event != XmlPullParser.END_DOCUMENT)
        {
            // Stop at the closing tag of this object
            if (event == XmlPullParser.END_TAG && theTagName.equals(theParser.getName()))
            {
                return;
            }
            namespace = theParser.getNamespace();
            name = theParser.getName();
            // getNamespace returns null for events that are not start or end tags, such as text
            // between children, so those are stepped over.
            if (namespace == null)
            {
                // Skip events without a namespace
                event = theParser.next();
            }
            else
            {
                expected = new PropertyInfo();
                theObject.getPropertyInfo(name, expected);

                // If we have a vector we need to copy some of the attributes to get the property
                //  metadata associated with each element.
                if (expected.type == PropertyInfo.VECTOR_CLASS)
                {
                    PropertyInfo tempInfo = new PropertyInfo();
                    tempInfo.name = name;
                    tempInfo.namespace = namespace;
                    // With type replaced by elementType, each repeated child element is read as
                    // one element object and set under the same property name.
                    expected.type = expected.elementType;
                }

                // Lookup property name if it's an LCCObject type that is related
                //   to another business object like Group, Account, etc.
                if (PropertyInfo.OBJECT_CLASS.equals(expected.type) ||
                    "com.bridato.lcc.sng.model.Refs".equals(expected.type))
                {
                    PropertyInfo tempInfo = new PropertyInfo();
                    theObject.getPropertyInfo(name, tempInfo);
                    if (tempInfo.name == null)
                    {
                        theRootObj = _rootsDict.get(namespace);
                        if (theRootObj != null)
                        {
                            ((LCCObject)theRootObj).getPropertyInfo(name, tempInfo);
                        }
                    }
                    if (expected.type == null && theParser.getDepth() == 1)
                    {  // Assume elements at 1st level are LCCObjects
                        expected.type = "com.bridato.lcc.LCCObject";
                    }
                }
                // See if we have a business class or primitive type
                theRootObj = instantiateClass(expected.type);
                if (theRootObj instanceof LCCObject)
                {
                    // Read the nested object; a "refs" element is read but not stored as a property
                    theRoot = (LCCObject)theRootObj;
                    readObject(theParser, theRoot);
                    if (!"refs".equals(name))
                    {
                        theObject.setProperty(name, theRoot);
                    }
                }
                else
                {
                    // For Object types we grab the XML and put it on the object. 
                    if (PropertyInfo.OBJECT_CLASS.equals(expected.type))
                    {
                        xmlBuffer = new StringBuffer();
                        // skipObject stops on the child's end tag, so the next() at the bottom of
                        // the loop moves past it; passing null as the outer namespace makes the
                        // captured XML declare the child's namespace.
                        skipObject(theParser, xmlBuffer, "", null);
                        theObject.addSkippedXml(xmlBuffer.toString());
                    }
                    else
                    { // It's a primitive or simple text type
                        // For <count>5</count> this lands on the text "5"; for an empty element it
                        // lands on the end tag, where getText returns null.
                        event = theParser.next();
                        String value = theParser.getText();
                        if (value != null)
                        {
                            value = value.trim();
                            Object theValue = value;
                            if (expected.type == DATE_CLASS)
                            {
                                theValue = IsoDate.stringToDate(value, IsoDate.DATE_TIME);
                            }
                            else if (expected.type == PropertyInfo.BOOLEAN_CLASS)
                            {
                                theValue = new Boolean("true".equalsIgnoreCase(value));
                            }
                            else if (expected.type == PropertyInfo.INTEGER_CLASS)
                            {
                                theValue = new Integer(Integer.parseInt(value));
                            }
                            else if (expected.type == PropertyInfo.LONG_CLASS)
                            {
                                theValue = new Long(Long.parseLong(value));  
                            }
                            else if (expected.type == PropertyInfo.DOUBLE_CLASS)
                            {
                                theValue = new Double(Double.parseDouble(value)); 
                            }
                            theObject.setProperty(name, theValue);
                            // Moves onto the child's end tag, which the next() at the bottom of
                            // the loop then steps past.
                            event = theParser.next();
                        }
                        else
                        {    // Store empty string for the value in this case
                            // Only String properties receive a value for an empty element; other
                            // types leave the property unset.
                            if (expected.type == PropertyInfo.STRING_CLASS)
                            {
                                theObject.setProperty(name, "");
                            }
                        }
                    }
                }

                // Leaves the child's end tag or the skipped event, so the loop next sees a sibling
                // or this element's own end tag.
                event = theParser.next();
            }
        }
    }

    /**
     * Copies every named property of fromObject onto toObject without clearing what toObject
     * already has. Vector values are replayed as one setProperty call per element rather than set
     * as one Vector, and null values are skipped.
     */
    private void copyLCCObject(LCCObject fromObject, LCCObject toObject)
    {
        Object value;
        int size;
        String[] theNames = fromObject.getNames();
        for (int i = 0; i < theNames.length; i++)
        {
            String key = theNames[i];
            value = fromObject.getProperty(key);
            if (value instanceof Vector)
            {
                Vector theVector = (Vector)value;
                size = theVector.size();
                for (int j = 0; j < size; j++)
                {
                    toObject.setProperty(key, theVector.elementAt(j));
                }
            }
            else if (value != null)
            {
                toObject.setProperty(key, value);
            }
        }
    }

    /**
     * Rewrites the current subtree as indented XML text. Attribute values and text are appended
     * with XML special characters escaped.
     */
    private void skipObject(XmlPullParser theParser, StringBuffer xml, String space, String ns) throws IOException, XmlPullParserException
    {
        // Copy the current element and its children into the buffer as XML text
        String tagName = theParser.getName();
        // Namespace is compared with ns, the enclosing element's namespace, so xmlns is written
        // only where it changes; the top call passes null, so the outermost copied element always
        // declares its namespace when it has one.
        String namespace = theParser.getNamespace();
        xml.append(space);
        xml.append('<');
        xml.append(tagName);

        // If namespace is different set the namespace across
        //   the pulled in parse
        if (namespace != null && !namespace.equals(ns))
        {
            xml.append(" xmlns=\"" + namespace + "\"");
        }

        String key;
        String value;
        int count = theParser.getAttributeCount();
        // Attributes are copied by name without namespace prefixes, in double quotes with escaped
        // values.
        for (int i = 0; i < count; i++)
        {
            key = theParser.getAttributeName(i);
            value = theParser.getAttributeValue(i);
            xml.append(' ');
            xml.append(key);
            xml.append('=');
            xml.append('\"');
            xml.append(escapeXml(value));
            xml.append('\"');
        }
        int event = theParser.getEventType();
        if ((event & 3) == XmlPullParser.END_TAG)
        {
            // Terminate main tag
            xml.append('/');
        }
        xml.append('>');

        // If event was end tag (empty tag (escaped)) return immediately
        if (theParser.getEventType() == XmlPullParser.END_TAG)
            return;

        // Walks the children until this element's end tag: child start tags recurse with one more
        // tab and this namespace, non-whitespace text is trimmed and escaped, and other events,
        // including end tags of other names, are ignored. Example: <a><b>x</b></a> becomes
        // "<a>\n\t<b>x</b>\n</a>".
        event = theParser.next();
        while (true)
        {
            if (event == XmlPullParser.START_TAG)
            {
                if (xml.charAt(xml.length() - 1) != '\n')
                {
                    xml.append('\n');
                }
                skipObject(theParser, xml, space + '\t', namespace);
                xml.append('\n');
            }
            else if (event == XmlPullParser.END_TAG)
            {
                String name = theParser.getName();
                if (tagName.equals(name))
                {
                    // The closing tag is indented only when children were written on their own
                    // lines, so a text-only element stays on one line, e.g. <b>x</b>.
                    if (xml.charAt(xml.length() - 1) == '\n')
                    {
                        xml.append(space);
                    }
                    xml.append('<');
                    xml.append('/');
                    xml.append(tagName);
                    xml.append('>');
                    return;
                }
            }
            else if (event == XmlPullParser.TEXT)
            {
                if (!theParser.isWhitespace())
                {
                    xml.append(escapeXml(theParser.getText().trim()));
                }
            }
            event = theParser.next();
        }
    }

    /**
     * Escapes only &, <, > and the double quote, which covers text and the double-quoted attribute
     * values written by skipObject; a null argument throws NullPointerException.
     */
    private static String escapeXml(String text)
    {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The result matters only for its runtime type, which readObject uses to pick a branch.
     */
    private Object instantiateClass(String pClass) throws IOException
    {
        if (pClass == null)
        { // Property was not found (mapped or otherwise)
            return null;
        }
        // Compares with ==, so the shortcut applies only when pClass is the same String instance
        // as the constant.
        if (pClass == PropertyInfo.INTEGER_CLASS)
        { // Short-circuit instantiation for primitive types (performance)
            return new Integer(0);
        }
        else if (pClass == PropertyInfo.LONG_CLASS)
        {
            return new Long(0L);
        }
        else if (pClass == PropertyInfo.DOUBLE_CLASS)
        {
            return new Double(0D);
        }
        else if (pClass == PropertyInfo.BOOLEAN_CLASS)
        {
            return new Boolean(false);
        }
        try
        {
            // Any other name is loaded and built through its no-argument constructor; reflective
            // failures are logged and rethrown as IOException carrying the original message.
            Object instance = Class.forName(pClass).newInstance();
            return instance;
        }
        catch (ClassNotFoundException e)
        {
            _log.e(TAG, e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
        catch (InstantiationException e)
        {
            _log.e(TAG, e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
        catch (IllegalAccessException e)
        {
            _log.e(TAG, e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * Writes a data object back out to an XmlSerializer instance. If no tag name is
     * given, it is looked up in the registered roots by the object's class name with
     * a lower-case first letter.
     */
    public void writeObject(XmlSerializer theXmlSerializer, LCCObject theObject, PropertyInfo info) throws IOException 
    {
        // Has the namespace and name of the object in the form {namespace}name 
        if (info == null || info.name == null)
        {
            // With info null, the object's own namespace is the starting point; an info supplied
            // with a null name keeps the caller's namespace unless a root match replaces it.
            if (info == null)
            {
                info = new PropertyInfo();
                info.namespace = theObject.getNamespace();
            }
            
            String className = theObject.getClassName();
            // The lookup key is the class name with a lower-cased first letter, e.g. "Account"
            // becomes "account", queried as a property name on the roots; an empty class name
            // throws StringIndexOutOfBoundsException.
            String key = className.substring(0, 1).toLowerCase() + className.substring(1);
            // Hashtable enumeration order is unspecified, so when roots in several namespaces
            // define this property, which one supplies the tag is not fixed.
            Enumeration keys = _rootsDict.keys(); 
            
            System.err.println("Looking for name: " + key);
            while (keys.hasMoreElements())
            {
                // We will check the roots dictionary for the namespace and name
                //   for the object. If we find a match then put out the corresponding
                //    tag.
                String theKey = keys.nextElement().toString();
                // A namespace holding duplicate roots is stored as a Vector; each of its roots is
                // checked in turn.
                Object theEntry = _rootsDict.get(theKey);
                Vector theLookups;
                if (theEntry instanceof Vector)
                {
                    theLookups = (Vector)theEntry;
                }
                else
                {
                    theLookups = new Vector();
                    theLookups.addElement(theEntry);
                }
                LCCObject theLookup = (LCCObject)theLookups.elementAt(0);
                System.err.println("Checking: " + theLookup.getNamespace());
                
                // Stops at the first root in the entry whose lookup sets info.name, leaving
                // theLookup on that root for the namespace below.
                for (int j = 0; j < theLookups.size() && info.name == null; j++)
                {
                    theLookup = (LCCObject)theLookups.elementAt(j);
                    theLookup.getPropertyInfo(key, info);
                }
                // If we find something lets update name
                if (info.name != null)
                {
                    info.namespace = theLookup.getNamespace();
                    // Passing true makes the serializer generate and declare a prefix if the
                    // namespace has none bound yet.
                    theXmlSerializer.getPrefix(info.namespace, true);
                    break;
                }
            }
        }

        // This will output the namespace and name which is saved in
        //   the startTag call.
        theXmlSerializer.startTag(info.namespace, info.name);
        
        // Now, we need to check for properties that we will output as attributes
        //     attributes must be done before tags and text (done below)
        String names[] = theObject.getNames();
        // The properties are walked three times because XmlSerializer accepts attribute calls only
        // right after startTag: ATTRIBUTE-flagged ones first, then ELEMENT-flagged, then
        // VALUE-flagged as text. A property with several flags is written once per pass, e.g.
        // flags 0x28 (ELEMENT and VALUE) gives a child element and text.
        int count = names.length;
        for (int i = 0; i < count; i++)
        {
            // Get the property name and it's property info
            String name = names[i];
            PropertyInfo theValueInfo = new PropertyInfo();
            theObject.getPropertyInfo(name, theValueInfo);
            if ((theValueInfo.flags & PropertyInfo.ATTRIBUTE) != PropertyInfo.ATTRIBUTE)
                continue;

            Object value = theObject.getProperty(name);
            if (value != null)
            {
                if (theValueInfo.type == DATE_CLASS)
                {
                    value = IsoDate.dateToString((Date)value, IsoDate.DATE_TIME);
                }
                // The attribute takes its name from the property info, not the property key, has
                // no namespace, and a date is rendered as an ISO date-time string.
                theXmlSerializer.attribute(null, theValueInfo.name, value.toString());
            }
        }

        // Now, we need to loop through all the properties
        //     if we find an LCCObject then we call ourselves recursively
        for (int i = 0; i < count; i++)
        {
            // Get the property name and it's property info
            String name = names[i];
            PropertyInfo theValueInfo = new PropertyInfo();
            theObject.getPropertyInfo(name, theValueInfo);
            if ((theValueInfo.flags & PropertyInfo.ELEMENT) != PropertyInfo.ELEMENT)
                continue;

            Object value = theObject.getProperty(name);
            if (value != null)
            {
                // writeProperty writes an LCCObject recursively, a Vector item by item, and
                // anything else as a text element named by theValueInfo.
                writeProperty(theXmlSerializer, theObject.getProperty(name), theValueInfo);
            }
        }

        // Finally, write the properties that form the element text
        for (int i = 0; i < count; i++)
        {
            // Get the property name and it's property info
            String name = names[i];
            PropertyInfo theValueInfo = new PropertyInfo();
            theObject.getPropertyInfo(name, theValueInfo);
            if ((theValueInfo.flags & PropertyInfo.VALUE) != PropertyInfo.VALUE)
                continue;

            Object value = theObject.getProperty(name);
            if (value != null)
            {
                if (theValueInfo.type == DATE_CLASS)
                {
                    value = IsoDate.dateToString((Date)theObject.getProperty(name), IsoDate.DATE_TIME);
                    // Text is written through toString, except dates, which use the same ISO
                    // date-time format as attributes.
                    theXmlSerializer.text(value.toString());
                }
                else
                {
                    theXmlSerializer.text(theObject.getProperty(name).toString());
                }
            }
        }

        Hashtable theValues;
        // Entries of getOtherAttributes are written as child elements in the object's namespace,
        // not as XML attributes, after the element text and in Hashtable enumeration order.
        if (theObject.getOtherAttributes() != null)
        {
            theValues = theObject.getOtherAttributes();
            for (Enumeration theKeys = theValues.keys(); theKeys.hasMoreElements();)
            {
                Object theKey = theKeys.nextElement();
                Object theValue = theValues.get(theKey);
                PropertyInfo theValueInfo = new PropertyInfo();
                theValueInfo.name = (String)theKey;
                theValueInfo.namespace = theObject.getNamespace();
                writeProperty(theXmlSerializer, theValue, theValueInfo);
            }
        }
                    
        // Finish up and close the root element
        theXmlSerializer.endTag(info.namespace, info.name);
    }

    /**
     * Null values produce nothing. A nested LCCObject reuses the property's info, so when that
     * info has a name it becomes the tag and the roots are not consulted; a Vector writes each
     * item under that same info, flattening nested Vectors; any other value becomes
     * <name>value.toString()</name>.
     */
    private void writeProperty(XmlSerializer theXmlSerializer, Object theValue, PropertyInfo info) throws IOException 
    {
        if (theValue != null)
        {
            if (theValue instanceof LCCObject)
            {
                writeObject(theXmlSerializer, (LCCObject)theValue, info);
            }
            else if (theValue instanceof Vector)
            { // Just loop on through
                Vector theVector = (Vector)theValue;
                int size = theVector.size();
                for (int i = 0; i < size; i++)
                {
                    Object item = theVector.elementAt(i);
                    if (item instanceof LCCObject)
                    {
                        writeObject(theXmlSerializer, (LCCObject)theVector.elementAt(i), info);
                    }
                    else
                    {
                        writeProperty(theXmlSerializer, item, info);
                    }
                }
            }
            else
            {
                theXmlSerializer.startTag(info.namespace, info.name);
                theXmlSerializer.text(theValue.toString());
                theXmlSerializer.endTag(info.namespace, info.name);
            }
        }
    }
}
