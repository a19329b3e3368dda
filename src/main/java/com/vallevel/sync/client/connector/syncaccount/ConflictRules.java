package com.vallevel.sync.client.connector.syncaccount;

public class ConflictRules
{
}
