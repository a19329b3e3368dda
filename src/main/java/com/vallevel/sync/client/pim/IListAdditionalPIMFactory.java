package com.vallevel.sync.client.pim;

/**
 * Gives a connector the additional PIM handlers configured for it.
 */
public interface IListAdditionalPIMFactory
{
	ListIAdditionalPIM newListIAdditionalPIM();
}
