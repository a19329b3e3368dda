package com.vallevel.sync.client.pim.api;

public interface Contact
{
}
