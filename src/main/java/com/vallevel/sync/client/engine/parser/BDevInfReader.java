/*
 * Builds a device-information object tree from a WBXML buffer by filling the TDevInf given to the
 * constructor. processData runs a WbXmlParser with this reader as its event handler. startElement,
 * endElement and dataElement turn page-relative tags into SyncML ids and pass them to start, end
 * and data. start pushes the current TObject onto the inherited stack and opens a child for
 * container tags, and end pops the parent back and attaches the finished child to it. data sends
 * text to a per-object setter, chosen by the open object's type and the last started tag, while
 * sync capability subtrees also feed a BDevInfPropertyReader.
 */
package com.vallevel.sync.client.engine.parser;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class BDevInfReader extends BSyncMLCommonReader implements IWbXmlEvent {
    /**
     * Root of the tree being filled. Tag 70 wraps it, and ctCapInDataStore reads its DataStores.
     */
    protected TDevInf _devInf;
    protected boolean _ctCap;

    /**
     * Collects repeated filter keywords (tag 116) and property names (tag 84) as strings while a
     * tag-115 element is open. end(115) copies them into arrays.
     */
    private static class TFilterParam {
        public ArrayList<String> keyWords;
        public ArrayList<String> propNames;

        public TFilterParam() {
            this.keyWords = new ArrayList<>();
            this.propNames = new ArrayList<>();
        }
    }

    /**
     * Exists only between start(65) and end(65). Unhandled tags reach it only while the current
     * object has type 65.
     */
    protected BDevInfPropertyReader _propertyReader;
    protected TFilterParam _filterParam;
    /**
     * Created by start(91). It collects tag-92 texts, and end(91) turns them into ints.
     */
    protected ArrayList<String> _syncCapList;

    public BDevInfReader(TDevInf devInf) {
        _devInf = devInf;
    }

    /**
     * Parses the first length bytes. An IOException is only logged, so _devInf may be left partly
     * filled.
     */
    public void processData(String contentType, byte[] bytes, int length) {
        WbXmlParser parser = new WbXmlParser(this, SYNCMLENUM.DevInfExtension);
        try {
            parser.parseBuffer(bytes, length);
        } catch (IOException e) {
            Log.e(CoreConfig.TAG_APP, "SYNC - processData: exception", e);
        }
    }

    @Override
    public TOutputStream startElement(int page, boolean extension, int tag, Hashtable<Integer, WbXmlParser.Attribute> attributes) {
        // Maps the page-relative tag to a SyncML id. An id of 0 means the tag is unknown, and it
        // is dropped with no start call.
        tag = SYNCMLENUM.TagTable.getSyncMlId(page, tag);
        if (tag != 0)
            start(tag);
        return null;
    }

    @Override
    public void endElement(int page, int tag) {
        tag = SYNCMLENUM.TagTable.getSyncMlId(page, tag);
        if (tag != 0)
            end(tag);
    }

    @Override
    public boolean dataElement(String data) {
        // Empty text is skipped. That leaves _currentTag set, so the next non-empty text still
        // reaches the field.
        if (data != null && data.length() > 0)
            data(data);
        return false;
    }

    @Override
    public void dataElement(byte[] data) {
        // Decodes with the platform default charset.
        if (data != null && data.length > 0)
            data(new String(data));
    }

    @Override
    public void dataElement(byte[] data, int length) {

    }

    /**
     * Container tags push the current object and make a new TObject whose _type is the tag. Flag
     * tags set booleans, and anything else inside a sync capability goes to the property reader.
     */
    public void start(int tag) {
        switch (tag) {
            // The root is not pushed, so nothing lies below it on the stack. Its _itemList gathers
            // the datastores.
            case 70:
                _currentObject = new TObject(_devInf, tag);
                break;
            case 73:
                _stackObject.push(_currentObject);
                _currentObject = new TObject(new TDSMem(), tag);
                break;
            // The datastore is also added to the parent's _itemList, so end(70) can build
            // DataStores in document order.
            case 67:
                _stackObject.push(_currentObject);
                TObject newObj = new TObject(new TDataStore(), tag);
                _currentObject._itemList.add(newObj._object);
                _currentObject = newObj;
                break;
            // Added to the datastore's _itemList the same way, with a fresh property reader for
            // its properties.
            case 65:
                _stackObject.push(_currentObject);
                newObj = new TObject(new TSyncCapabilities(), tag);
                _currentObject._itemList.add(newObj._object);
                _currentObject = newObj;
                _propertyReader = new BDevInfPropertyReader();
                break;
            // Not added to any item list. end(115) attaches it straight to the parent datastore.
            case 115:
                _stackObject.push(_currentObject);
                _currentObject = new TObject(new TFilterCapabilities(), tag);
                _filterParam = new TFilterParam();
                break;
            // Both tags build a TEncodingInf. setEncodingInf tells them apart by _type when the
            // element closes.
            case 86:
            case 94:
                _stackObject.push(_currentObject);
                _currentObject = new TObject(new TEncodingInf(), tag);
                break;
            case 114:
                _stackObject.push(_currentObject);
                _currentObject = new TObject(new TEncodingInf(), tag);
                break;
            // Nothing is pushed, so the datastore stays current and dataStore() collects the
            // tag-92 texts into the list.
            case 91:
                _syncCapList = new ArrayList<>();
                break;
            // Flag tags are empty elements. Each sets a boolean only when the open object's class
            // passes the check, and otherwise it is ignored.
            case 117:
                if (_currentObject != null && _currentObject._object.getClass().isAssignableFrom(TSyncCapabilities.class))
                    ((TSyncCapabilities)_currentObject._object).FieldLevel = true;
                break;
            case 118:
                if (_currentObject != null && _currentObject._object.getClass().isAssignableFrom(TDataStore.class))
                    ((TDataStore)_currentObject._object).SupportHierarchicalSync = true;
                break;
            case 87:
                if (_currentObject != null && _currentObject._object.getClass().isAssignableFrom(TDSMem.class))
                    ((TDSMem)_currentObject._object).Shared = true;
                break;
            // Accepted with no effect on the tree.
            case 103:
                break;
            case 104:
                if (_currentObject != null && _currentObject._object.getClass().isAssignableFrom(TDevInf.class))
                    ((TDevInf)_currentObject._object).SupportNumberOfChanges = true;
                break;
            case 105:
                if (_currentObject != null && _currentObject._object.getClass().isAssignableFrom(TDevInf.class))
                    ((TDevInf)_currentObject._object).SupportLargeObjs = true;
                break;
            case 264:
                if (_currentObject != null && _currentObject._object.getClass().isAssignableFrom(TSyncCapabilities.class))
                    ((TSyncCapabilities)_currentObject._object).SupportSyncAccount = true;
                break;
            case 241:
                if (_currentObject != null && _currentObject._object.getClass().isAssignableFrom(TSyncCapabilities.class))
                    ((TSyncCapabilities)_currentObject._object).SupportStreamHash = true;
                break;
            default:
                if (_propertyReader != null && _currentObject != null &&
                    _currentObject._type == 65)
                    _propertyReader.start(tag);
                break;
        }
        // Records the tag so the next data() call knows which field the text belongs to. For
        // example, start(77) then data("X") inside the tag-70 object sets Manufacturer to "X".
        _currentTag = tag;
    }

    /**
     * Closing a container pops its parent off the stack and stores the child into a parent field.
     * Unknown tags inside a sync capability are forwarded to the property reader.
     */
    public void end(int tag) {
        switch (tag) {
            case 65:
                // Clears the item list and collects the reader's properties before popping, then
                // drops the reader so later unknown tags are not forwarded.
                _currentObject._itemList.clear();
                ((TSyncCapabilities)_currentObject._object).Properties = _propertyReader.getProperties();
                _currentObject = _stackObject.pop();
                _propertyReader = null;
                break;
            // The parent must be a TDataStore, or the cast throws ClassCastException. Empty
            // keyword or name lists leave the matching array fields untouched.
            case 115: {
                TObject parent = _stackObject.pop();
                if (_filterParam.keyWords.size() > 0) {
                    ((TFilterCapabilities) _currentObject._object).KeyWords =
                        new String[_filterParam.keyWords.size()];
                    _filterParam.keyWords.toArray(((TFilterCapabilities) _currentObject._object).KeyWords);
                }
                if (_filterParam.propNames.size() > 0) {
                    ((TFilterCapabilities) _currentObject._object).PropNames =
                        new String[_filterParam.propNames.size()];
                    _filterParam.propNames.toArray(((TFilterCapabilities) _currentObject._object).PropNames);
                }
                ((TDataStore) parent._object).FilterCapabilities = (TFilterCapabilities) _currentObject._object;
                _currentObject = parent;
                _filterParam = null;
            }
            break;
            case 86:
            case 94:
            case 114:
                setEncodingInf();
                break;
            // Attaches the memory info to the enclosing datastore, which is again cast to
            // TDataStore.
            case 73: {
                TObject parent = _stackObject.pop();
                ((TDataStore) parent._object).Memory = (TDSMem) _currentObject._object;
                _currentObject = parent;
            }
            break;
            // Turns the collected sync capabilities into an array. For example, two tag-65
            // children give an array of length 2, in order.
            case 67:
                if (_currentObject._itemList.size() > 0) {
                    ((TDataStore) _currentObject._object).SyncCapabilities =
                        new TSyncCapabilities[_currentObject._itemList.size()];
                    _currentObject._itemList.toArray(((TDataStore) _currentObject._object).SyncCapabilities);
                    _currentObject._itemList.clear();
                }
                _currentObject = _stackObject.pop();
                break;
            // Each collected mode is parsed with Integer.parseInt, so "1", "2", "7" become {1, 2,
            // 7}. Non-numeric text throws NumberFormatException, which the IOException handler in
            // processData does not catch.
            case 91:
                if (_syncCapList != null) {
                    int nSyncCap;
                    if ((nSyncCap = _syncCapList.size()) > 0) {
                        ((TDataStore)_currentObject._object).SyncModes = new int[_syncCapList.size()];
                        for (int j = 0; j < nSyncCap; ++j) {
                            ((TDataStore)_currentObject._object).SyncModes[j] = Integer.parseInt(_syncCapList.get(j));
                        }
                    }
                    _syncCapList = null;
                }
                break;
            // The root is not popped and stays current after it closes.
            case 70:
                if (_currentObject._itemList.size() > 0) {
                    ((TDevInf)_currentObject._object).DataStores = new TDataStore[_currentObject._itemList.size()];
                    _currentObject._itemList.toArray(((TDevInf)_currentObject._object).DataStores);
                    _currentObject._itemList.clear();
                }
                break;
            default: {
                if (_propertyReader != null && _currentObject != null &&
                    _currentObject._type == 65)
                    _propertyReader.end(tag);
                break;
            }
        }
        // Cleared so stray text after a closing tag is not written into a field.
        _currentTag = 0;
    }

    /**
     * Dispatches on the type of the open object rather than on the tag, since the same tag (such
     * as 66 or 96) means different fields in different objects.
     */
    public void data(String data) {
        if (_currentObject == null)
            return;
        switch (_currentObject._type) {
            case 70:
                devinf(data);
                break;
            case 86:
            case 94:
            case 114:
                encodingInf(data);
                break;
            case 67:
                dataStore(data);
                break;
            // Sync capability text goes both to its own fields and to the property reader, which
            // handles the nested property tags.
            case 65:
                syncCap(data);
                if (_propertyReader != null)
                    _propertyReader.data(data);
                break;
            case 115:
                filterCap(data);
                break;
            case 73:
                dsMem(data);
                break;
            default:
                break;
        }

        // Cleared after each text, so only the first text event following a start tag reaches a
        // field.
        _currentTag = 0;
    }

    // Protected methods
    protected void devinf(String data) {
        switch (_currentTag) {
            case 97:
                ((TDevInf)_currentObject._object).VersionDtd = data;
                break;
            case 77:
                ((TDevInf)_currentObject._object).Manufacturer = data;
                break;
            case 81:
                ((TDevInf)_currentObject._object).Model = data;
                break;
            case 69:
                ((TDevInf)_currentObject._object).DeviceId = data;
                break;
            case 71:
                ((TDevInf)_currentObject._object).DeviceType = data;
                break;
            case 75:
                ((TDevInf)_currentObject._object).Firmware = data;
                break;
            case 90:
                ((TDevInf)_currentObject._object).Software = data;
                break;
        }
    }

    /**
     * Integer.parseInt throws on non-numeric MaxGuidSize text. Tag-92 values are kept only if a
     * tag-91 element created the list.
     */
    protected void dataStore(String data) {
        switch (_currentTag) {
            case 78:
                ((TDataStore)_currentObject._object).MaxGuidSize = Integer.parseInt(data);
                break;
            case 72:
                ((TDataStore)_currentObject._object).DisplayName = data;
                break;
            case 92:
                if (_syncCapList != null)
                    _syncCapList.add(data);
                break;
            case 89:
                ((TDataStore)_currentObject._object).SourceRef = data;
                break;
        }
    }

    protected void encodingInf(String data) {
        switch (_currentTag) {
            case 66:
                ((TEncodingInf)_currentObject._object).ContentType = data;
                break;
            case 96:
                ((TEncodingInf)_currentObject._object).Version = data;
                break;
        }
    }

    protected void syncCap(String data) {
        switch (_currentTag) {
            case 66:
                ((TSyncCapabilities)_currentObject._object).ContentType = data;
                break;
            case 96:
                ((TSyncCapabilities)_currentObject._object).Version = data;
                break;
        }
    }

    protected void filterCap(String data) {
        switch (_currentTag) {
            case 66:
                ((TFilterCapabilities)_currentObject._object).Type = data;
                break;
            case 96:
                ((TFilterCapabilities)_currentObject._object).Version = data;
                break;
            // Only reached while a tag-115 object is current, so _filterParam was created by
            // start(115).
            case 84:
                _filterParam.propNames.add(data);
                break;
            case 116:
                _filterParam.keyWords.add(data);
                break;
        }
    }

    protected void dsMem(String data) {
        switch (_currentTag) {
            case 80:
                ((TDSMem)_currentObject._object).MaxMem = Integer.parseInt(data);
                break;
            case 79:
                ((TDSMem)_currentObject._object).MaxId = Integer.parseInt(data);
                break;
        }
    }

    /**
     * Pops the enclosing datastore and stores the finished TEncodingInf in the field picked by its
     * type: 86 goes to DecodingPref, 94 to EncodingPref and 114 to FilterRx.
     */
    protected void setEncodingInf() {
        TObject parent = _stackObject.pop(); // DATASTORE
        switch (_currentObject._type) {
            case 86:
                ((TDataStore)parent._object).DecodingPref = (TEncodingInf)_currentObject._object;
                _currentObject = parent;
                break;
            case 94:
                ((TDataStore)parent._object).EncodingPref = (TEncodingInf)_currentObject._object;
                _currentObject = parent;
                break;
            case 114:
                ((TDataStore)parent._object).FilterRx = (TEncodingInf)_currentObject._object;
                _currentObject = parent;
                break;
            default:
                break;
        }
    }

    /**
     * Assigns each capability to every datastore whose EncodingPref content type matches its
     * ContentType, ignoring case. For example, a capability of type "text/x-vcard" goes to both of
     * two datastores whose preferred encoding has that type. Datastores with no match keep their
     * existing SyncCapabilities.
     */
    protected void ctCapInDataStore(ArrayList<TSyncCapabilities> ctCapList) {
        if (_devInf.DataStores != null && _devInf.DataStores.length != 0) {
            if (ctCapList != null && ctCapList.size() != 0) {
                // One list per datastore at the same index, created only when the first match for
                // that datastore is found.
                ArrayList[] associated = new ArrayList[_devInf.DataStores.length];
                int nCap = ctCapList.size();

                int j;
                for (int i = 0; i < nCap; ++i) {
                    TSyncCapabilities cap = ctCapList.get(i);

                    for (j = 0; j < _devInf.DataStores.length; ++j) {
                        if (_devInf.DataStores[j].EncodingPref != null &&
                            cap.ContentType.equalsIgnoreCase(_devInf.DataStores[j].EncodingPref.ContentType)) {
                            if (associated[j] == null)
                                associated[j] = new ArrayList();

                            associated[j].add(cap);
                        }
                    }
                }

                for (int i = 0; i < associated.length; ++i) {
                    if (associated[i] != null) {
                        _devInf.DataStores[i].SyncCapabilities = new TSyncCapabilities[associated[i].size()];
                        for (j = 0; j < associated[i].size(); ++j) {
                            _devInf.DataStores[i].SyncCapabilities[j] = (TSyncCapabilities)associated[i].get(j);
                        }
                    }
                }
            }
        }
    }
}
