package com.vallevel.sync.client.engine.engineclient;

public interface ISyncEvent
{
}
