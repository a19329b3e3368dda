package com.minonia.syncdrive.android.nab.vox;

import com.vallevel.service.CoreDatabaseProvider;

/**
 * The content provider of the address-book device service: serves the databases that the
 * nab_servicefactory config declares, under the authority "package.sync.core.provider".
 */
public class NabCoreDatabaseProvider extends CoreDatabaseProvider {

    @Override
    protected int getServiceFactoryResId() {
        return R.xml.nab_servicefactory;
    }
}
