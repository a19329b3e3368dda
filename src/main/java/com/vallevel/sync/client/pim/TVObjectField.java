package com.vallevel.sync.client.pim;

public class TVObjectField
{
}
