package com.vallevel.sync.client.provider;

public class Sync
{
}
