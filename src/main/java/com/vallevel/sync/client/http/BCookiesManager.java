package com.vallevel.sync.client.http;

public class BCookiesManager
{
}
