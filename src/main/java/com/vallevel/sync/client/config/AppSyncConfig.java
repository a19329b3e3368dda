package com.vallevel.sync.client.config;

public class AppSyncConfig
{
}
