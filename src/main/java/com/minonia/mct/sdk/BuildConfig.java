package com.minonia.mct.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.minonia.mct.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionNoff";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "20.1.0.3-2";
  // Fields from product flavor: production
  public static final String FLAVOR_client = "production";
  // Fields from product flavor: noff
  public static final String FLAVOR_offers = "noff";
	public static final String mct_keystore_cred = new Object() {
		int t;

		public String toString() {
			byte[] buf = new byte[14];
			t = 1299403447;
			buf[0] = (byte) (t >>> 16);
			t = -1388679363;
			buf[1] = (byte) (t >>> 5);
			t = 1505225948;
			buf[2] = (byte) (t >>> 1);
			t = -328925397;
			buf[3] = (byte) (t >>> 21);
			t = 1072383498;
			buf[4] = (byte) (t >>> 11);
			t = 1789762701;
			buf[5] = (byte) (t >>> 6);
			t = 1879015076;
			buf[6] = (byte) (t >>> 24);
			t = 1700931292;
			buf[7] = (byte) (t >>> 1);
			t = -219497028;
			buf[8] = (byte) (t >>> 2);
			t = 2110671709;
			buf[9] = (byte) (t >>> 18);
			t = -2086430034;
			buf[10] = (byte) (t >>> 11);
			t = 1837626264;
			buf[11] = (byte) (t >>> 24);
			t = -1939456375;
			buf[12] = (byte) (t >>> 21);
			t = -1173530067;
			buf[13] = (byte) (t >>> 23);
			return new String(buf);
		}
	}.toString();			

	public static final String mct_keystore_name = new Object() {
		int t;

		public String toString() {
			byte[] buf = new byte[9];
			t = 1425914054;
			buf[0] = (byte) (t >>> 1);
			t = 939731449;
			buf[1] = (byte) (t >>> 12);
			t = -994007253;
			buf[2] = (byte) (t >>> 18);
			t = -1591770291;
			buf[3] = (byte) (t >>> 4);
			t = -1655944861;
			buf[4] = (byte) (t >>> 14);
			t = 481979338;
			buf[5] = (byte) (t >>> 18);
			t = 371321455;
			buf[6] = (byte) (t >>> 20);
			t = 1851308019;
			buf[7] = (byte) (t >>> 24);
			t = -700655904;
			buf[8] = (byte) (t >>> 4);
			return new String(buf);
		}
	}.toString();
	
}
