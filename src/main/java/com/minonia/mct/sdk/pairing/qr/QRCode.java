/*
 * Holds the pairing fields carried in a QR code and converts them to and from a single
 * comma-separated string in the order os, ip, port, ssid, one-time pass, encryption key. The OS is
 * written as the one-letter code "i", "a", "b" or "w", and an empty code stands for unknown.
 * toString writes the same field order that the string constructor reads, so a code that is
 * written out and parsed again keeps its fields, except that the version is always "".
 */
package com.minonia.mct.sdk.pairing.qr;

public class QRCode {

    public enum Os { ios, android, blackberry, windows, unknown };

    static final String VERSION_DELIMETER = "|";

    private final Os os;
    private final String ip;
    private final int port;
    private final String ssid;
    private final String oneTimePass;
    private final String encryptionKey;
    private final String version;

    public QRCode(final Os os, final String ip, final int port,
                  final String ssid, final String oneTimePass, final String encryptionKey, final String version) {
        this.os = os;
        this.ip = ip;
        this.port = port;
        this.ssid = ssid;
        this.oneTimePass = oneTimePass;
        this.encryptionKey = encryptionKey;
        this.version = "";
    }

    public QRCode(final String qrCodeString) {
        // split drops trailing empty fields, so "i,,,,," gives the single field "i"; the missing
        // fields then take their defaults, "" or port 0. No field may contain a comma, or every
        // later field shifts by one.
        final String[] fields = qrCodeString.split(",");
        this.os = fields.length>0?convertOs(fields[0]):Os.unknown;
        this.ip = fields.length>1?fields[1]:"";
        // A third field that is not a whole number throws NumberFormatException from this
        // constructor.
        this.port = fields.length>2?Integer.valueOf(fields[2]):0;
        this.ssid = fields.length>3?fields[3]:"";
        this.oneTimePass = fields.length>4?fields[4]:"";
        this.encryptionKey = fields.length>5?fields[5]:"";
        this.version = parseVersion();
    }

    @Override
    public String toString() {
        // Port is written as a decimal number, and the key comes from buildEncryptionKey, which
        // returns the stored key unchanged.
        return String.format("%s,%s,%d,%s,%s,%s", convertOs(os), ip, port, ssid, oneTimePass, buildEncryptionKey());
    }

    String buildEncryptionKey() {
        return encryptionKey;
    }

    public String convertOs(final Os os) {
        switch (os) {
            case ios:       return "i";
            case android:   return "a";
            case blackberry:return "b";
            case windows:   return "w";
            // Os.unknown becomes "", which the string parser maps back to unknown.
            default:        return "";
        }
    }

    private Os convertOs(final String osStr)
    {
        // The letters are compared without regard to case, so "A" also gives android.
        if (osStr.compareToIgnoreCase("i")==0) {
            return Os.ios;
        }
        else if (osStr.compareToIgnoreCase("a")==0) {
            return Os.android;
        }
        else if (osStr.compareToIgnoreCase("b")==0) {
            return Os.blackberry;
        }
        else if (osStr.compareToIgnoreCase("w")==0) {
            return Os.windows;
        }
        else {
            return Os.unknown;
        }
    }

    public Os getOs() {
        return os;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getSsid() {
        return ssid;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public String getOneTimePass() {
        return oneTimePass;
    }

    public String getVersion() {
        return version;
    }


    String parseVersion() {
        return "";
    }
}
