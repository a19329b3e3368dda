package com.vallevel.api.remoteaccess;

import java.util.ArrayList;

/**
 * Contact activity of one period: its date, a count and the thumbnail URLs.
 */
public interface IContactActivity {

	long getDatePeriod();

	int getCount();

	ArrayList<String> getThumbnails();
}
