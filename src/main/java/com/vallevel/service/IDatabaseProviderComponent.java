package com.vallevel.service;

import java.util.List;

/**
 * A class named in the service config that gives CoreDatabaseProvider its database components.
 */
public interface IDatabaseProviderComponent
{
	List<IDatabaseComponent> getDatabaseComponents();
}
