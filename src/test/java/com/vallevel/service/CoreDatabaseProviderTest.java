package com.vallevel.service;

import static org.junit.Assert.assertThrows;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;

import androidx.test.core.app.ApplicationProvider;

import com.minonia.syncdrive.android.nab.vox.NabCoreDatabaseProvider;
import com.vallevel.service.impl.BAbstractDatabaseComponent;
import com.vallevel.service.userdirectory.UserDirectoryTables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * A batch sent to the core database provider, as the request connectors send theirs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CoreDatabaseProviderTest {

    @Test
    public void aBatchThatFailsInItsComponentReachesTheCaller() {
        Context context = ApplicationProvider.getApplicationContext();
        BAbstractDatabaseComponent.initProviderAuthorities(context);
        Robolectric.setupContentProvider(NabCoreDatabaseProvider.class, BAbstractDatabaseComponent.getProviderAuthorities());

        // an update of one device agent, which is not there
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation.newUpdate(UserDirectoryTables.DeviceAgents.CONTENT_URI)
                .withValue("label", "phone").withExpectedCount(1).build());

        assertThrows(OperationApplicationException.class,
                () -> context.getContentResolver().applyBatch(BAbstractDatabaseComponent.getProviderAuthorities(), operations));
    }
}
