package com.vallevel.sync.client.pim;

public interface ISyncIdEnumeration
{
}
