package com.bridato.syncdrive.android.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.Uri;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import com.minonia.storage.factory.impl.ObjectInputStreamFactoryImpl;
import com.minonia.storage.factory.impl.ObjectOutputStreamFactoryImpl;
import com.minonia.storage.io.StreamInputCollection;
import com.minonia.storage.io.StreamOutputCollection;
import com.minonia.util.LogImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A screen's extras are kept in the state table and read back. */
@RunWith(RobolectricTestRunner.class)
public class ActivityStateHandlerTest {

    @Test
    public void extrasWithAParcelableAreStored() throws Exception {
        ActivityStateHandler handler = new ActivityStateHandler(ApplicationProvider.getApplicationContext(),
                new LogImpl(), new ObjectOutputStreamFactoryImpl(new StreamOutputCollection()),
                new ObjectInputStreamFactoryImpl(new StreamInputCollection()));
        Bundle extras = new Bundle();
        extras.putString("title", "Photos");
        extras.putParcelable("folder", Uri.parse("content://media/external/images"));
        handler.storeState("gallery", extras);

        ActivityState state = null;
        for (int i = 0; i < 50 && state == null; i++) {
            Thread.sleep(100);
            state = handler.getState("gallery");
        }
        assertNotNull("state stored", state);
        assertEquals("Photos", state.getBundle().getString("title"));
    }
}
