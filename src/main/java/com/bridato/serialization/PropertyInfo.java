package com.bridato.serialization;

/**
 * Describes one property of an LCCObject: type name, flags, name, namespace and element type;
 * filled by getPropertyInfo lookups.
 */
public class PropertyInfo
{
    public  static final String  OBJECT_CLASS = "java.lang.Object";

    public  static final String  VECTOR_CLASS = "java.util.Vector";

    public  static final PropertyInfo OBJECT_TYPE = new PropertyInfo();

    public  static final String  INTEGER_CLASS = "java.lang.Integer";

    public  static final String  FLOAT_CLASS = "java.lang.Float";

    public  static final String  LONG_CLASS = "java.lang.Long";

    public  static final String  DOUBLE_CLASS = "java.lang.Double";

    public  static final String  BOOLEAN_CLASS = "java.lang.Boolean";

    public  static final String  STRING_CLASS = "java.lang.String";

    /**
     * Bit flags combined in flags; writeObject tests ELEMENT, ATTRIBUTE and VALUE separately, so
     * one property may be written in several forms.
     */
    public  static final int TRANSIENT  = 0x0001;

    public  static final int MULTI_REF  = 0x0002;

    public  static final int REF_ONLY   = 0x0004;

    public  static final int ELEMENT  = 0x0008;

    public  static final int ATTRIBUTE = 0x0010;

    public  static final int VALUE = 0x0020;


    public PropertyInfo()
    {
        // A new instance defaults to java.lang.Object, so a lookup that sets nothing leaves that
        // type rather than null.
        this.type = OBJECT_CLASS;
    }


//      Type of the property, can be, for example "java.lang.String". If type
//          is one of the constants (FLOAT_CLASS, LONG_CLASS, etc.)
//          then the property will be assumed to be of
//          primitive type.
    public String type;
    public int flags;
    public String name;
    public String namespace;
    public boolean multiRef;
    public String elementType;
    public String parent;



//      Resets the type, flags, name and namespace so that the object
//         can be used again when retrieving properties from LCCObjects.
    public void clear()
    {
        // multiRef, elementType and parent are not reset here, so a reused instance keeps them.
        type = OBJECT_CLASS;
        flags = 0;
        name = null;
        namespace = null;
    }


//      Two PropertyInfo objects are equal when their names, namespaces
//       and parents are equal, where two null values count as equal.
    public boolean equals(Object o)
    {
        if (!(o instanceof PropertyInfo))
        {
            return false;
        }
        PropertyInfo info = (PropertyInfo)o;
        if (name == null && info.name == null)
        { }
        else
        if (name != null)
        {
            if (!(name.equals(info.name)))
                return false;
        }
        else
            return false;
        if (namespace == null && info.namespace == null)
        { }
        else
        if (namespace != null)
        {
            if (!(namespace.equals(info.namespace)))
                return false;
        }
        else
            return false;
        if (parent == null && info.parent == null)
        { }
        else
        if (parent != null)
        {
            if (!(parent.equals(info.parent)))
                return false;
        }
        else
            return false;
        return true;
    }

    public int hashCode()
    {
        // Built from the same three fields as equals, keeping equal objects on equal hashes; null
        // fields appear as "null" in the string.
        return toString().hashCode();
    }

//
//      Method allows users to clone a property info object for later use.  
//
    public Object clone()
    {
        PropertyInfo pi = new PropertyInfo();
        pi.name = name;
        pi.namespace = namespace;
        pi.flags = flags;
        pi.type = type;
        pi.multiRef = multiRef;
        pi.elementType = elementType;
        pi.parent = parent;
        return pi;
    }

// 
//   toString returns namespace + name + parent
//        for display purposes, format is <namespace>:<name> (<parent>)
    public String toString()
    {
        return namespace + ":" + name + ' ' + '(' + parent + ')';
     }
}
