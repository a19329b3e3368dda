package com.vallevel.sync.client.http;

public interface ITransportParams
{
}
