package com.vallevel.sync.client.engine.engineclient;

/**
 * Names of the engine client's codes: the calendar entry types and the session result codes.
 */
public class CLIENTENUM
{
	/**
	 * Entry type of a calendar item: 1 a timed appointment, 2 an all-day event repeated daily,
	 * 3 an all-day event.
	 */
	public static class DatabaseTypeId
	{
		private static final String[] NAMES = { "Unknown", "Appointment", "Anniversary", "Event" };

		public static String toString(int type)
		{
			return (type >= 0 && type < NAMES.length) ? NAMES[type] : NAMES[0];
		}

		/** Type of a name (case ignored), or 0 for an unknown name. */
		public static int parseInt(String name)
		{
			for (int i = 1; i < NAMES.length; i++)
			{
				if (NAMES[i].equalsIgnoreCase(name))
					return i;
			}
			return 0;
		}
	}

	/**
	 * Session result codes as BSyncManager returns them.
	 */
	public static class RetCode
	{
		public static String toString(int retCode)
		{
			switch (retCode)
			{
			case 0:
				return "OK";
			case 8194:
				return "SYNC_ERROR";
			case 8195:
				return "OUT_OF_MEMORY";
			case 8196:
				return "CONNECTION_ERROR";
			case 8197:
				return "SUSPENDED";
			case 8201:
				return "DATABASE_ERROR";
			case 8206:
				return "FORBIDDEN";
			case 8209:
				return "AUTHENTICATION_FAILED";
			case 8210:
				return "PAYMENT_REQUIRED";
			case 8213:
				return "HTTP_ERROR";
			default:
				return Integer.toString(retCode);
			}
		}
	}
}
