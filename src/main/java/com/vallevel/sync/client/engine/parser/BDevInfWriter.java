/*
 * Serializes a TDevInf into WBXML through a WbXmlWriter. write() emits the document header and the
 * root tag-70 element with a fixed "1.2" version and the device fields. It then writes each
 * extension and each datastore, and private helpers nest encoding, sync capability, sync-mode and
 * filter elements inside every datastore. Boolean flags become empty elements written only when
 * true, and getData returns the bytes built so far.
 */
package com.vallevel.sync.client.engine.parser;

public class BDevInfWriter {
    protected WbXmlWriter _writer;

    public BDevInfWriter() {
        _writer = new WbXmlWriter(500);
    }

    public byte[] getData() {
        return _writer.getData();
    }

    /**
     * ContentType and Version are always written. Each true flag adds an empty element, and
     * property encoding is delegated to BDevInfPropertyWriter.
     */
    private void syncCapabilities(TSyncCapabilities syncCap) {
        _writer.startElement(65);
        _writer.element(66, syncCap.ContentType);
        _writer.element(96, syncCap.Version);

        if (syncCap.FieldLevel)
            _writer.element(117);
        if (syncCap.SupportSyncAccount)
            _writer.element(264);
        if (syncCap.SupportStreamHash)
            _writer.element(241);

        if (syncCap.Properties != null)
            BDevInfPropertyWriter.properties(_writer, syncCap.Properties);

        _writer.endElement(65);
    }

    /**
     * The caller picks the tag (86, 85, 94, 93 or 114). A null encodingInf writes nothing at all.
     */
    private void encodingInf(int type, TEncodingInf encodingInf) {
        if (encodingInf != null) {
            _writer.startElement(type);
            _writer.element(66, encodingInf.ContentType);
            _writer.element(96, encodingInf.Version);
            _writer.endElement(type);
        }
    }

    /**
     * Writes every keyword as a tag-116 element, then every property name as a tag-84 element, one
     * element per array entry.
     */
    private void filterCapabilities(TFilterCapabilities filterCap) {
        if (filterCap != null) {
            _writer.startElement(115);
            _writer.element(66, filterCap.Type);
            _writer.element(96, filterCap.Version);
            if (filterCap.KeyWords != null) {
                for (int i = 0; i < filterCap.KeyWords.length; ++i)
                _writer.element(116, filterCap.KeyWords[i]);
            }
            if (filterCap.PropNames != null) {
                for (int i = 0; i < filterCap.PropNames.length; ++i)
                _writer.element(84, filterCap.PropNames[i]);
            }
            _writer.endElement(115);
        }
    }

    /**
     * XVal must be non-null because its length is read. Each value becomes its own tag-99 element
     * after the name.
     */
    private void ext(TDevInfExt ext) {
        _writer.startElement(74);
        _writer.element(98, ext.XNam);
        for (int i = 0; i < ext.XVal.length; ++i) {
            _writer.element(99, ext.XVal[i]);
        }
        _writer.endElement(74);
    }

    /**
     * SourceRef is always written. DisplayName is written only if non-empty, and MaxGuidSize only
     * if positive, so 0 is omitted and 32 is written as "32".
     */
    private void dataStore(TDataStore datastore) {
        _writer.startElement(67);
        _writer.element(89, datastore.SourceRef);
        if (datastore.DisplayName != null && datastore.DisplayName.length() > 0)
            _writer.element(72, datastore.DisplayName);
        if (datastore.MaxGuidSize > 0)
            _writer.element(78, Integer.toString(
                datastore.MaxGuidSize));
        encodingInf(86, datastore.DecodingPref);

        if (datastore.Decoding != null) {
            for (int i = 0; i < datastore.Decoding.length; ++i) {
                encodingInf(85, datastore.Decoding[i]);
            }
        }

        encodingInf(94, datastore.EncodingPref);
        if (datastore.Encoding != null) {
            for (int i = 0; i < datastore.Encoding.length; ++i) {
                encodingInf(93, datastore.Encoding[i]);
            }
        }

        if (datastore.SyncCapabilities != null) {
            for (int i = 0; i < datastore.SyncCapabilities.length; ++i) {
                syncCapabilities(datastore.SyncCapabilities[i]);
            }
        }

        if (datastore.SupportHierarchicalSync)
            _writer.element(118);
        // The modes are wrapped in one tag-91 element, each as decimal text, so {1, 2} gives two
        // tag-92 elements "1" and "2".
        if (datastore.SyncModes != null && datastore.SyncModes.length > 0) {
            _writer.startElement(91);
            for (int i = 0; i < datastore.SyncModes.length; ++i) {
                _writer.element(92, Integer.toString(datastore.SyncModes[i]));
            }
            _writer.endElement(91);
        }
        if (datastore.FilterRx != null)
            encodingInf(114, datastore.FilterRx);
        if (datastore.FilterCapabilities != null)
            filterCapabilities(datastore.FilterCapabilities);

        _writer.endElement(67);
    }

    /**
     * The document header must come before any element. The version element is always "1.2"
     * whatever devInf holds, and null arrays of extensions or datastores are simply skipped.
     */
    public void write(TDevInf devInf) {
        _writer.startDocument(0x2, 0x1203, false);

        _writer.startElement(70);
        _writer.element(97, "1.2");
        _writer.element(77, devInf.Manufacturer);
        _writer.element(81, devInf.Model);
        _writer.element(82, devInf.OEM);
        _writer.element(75, devInf.Firmware);
        _writer.element(90, devInf.Software);
        _writer.element(76, devInf.Hardware);
        _writer.element(69, devInf.DeviceId);
        _writer.element(71, devInf.DeviceType);
        if (devInf.Utc)
            _writer.element(103);
        if (devInf.SupportLargeObjs)
            _writer.element(105);
        if (devInf.SupportNumberOfChanges)
            _writer.element(104);

        if (devInf.Ext != null) {
            for (int i = 0; i < devInf.Ext.length; ++i) {
                ext(devInf.Ext[i]);
            }
        }

        if (devInf.DataStores != null) {
            for (int i = 0; i < devInf.DataStores.length; ++i) {
                dataStore(devInf.DataStores[i]);
            }
        }

        _writer.endElement(70);
    }
}
