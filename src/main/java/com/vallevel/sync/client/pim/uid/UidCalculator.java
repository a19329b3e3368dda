package com.vallevel.sync.client.pim.uid;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.device.DeviceTools;

import java.util.Random;

/**
 * Builds a 40-character UID: 10 characters from the contact attributes, 14 hex characters of time,
 * then 16 from device identity scrambled with random rotations.
 */
public class UidCalculator {
    private static final String TAG = "UidCalculator - ";
    private static final String ALLOWED_CHARACTERS = "0123456789"
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + "abcdefghijklmnopqrstuvwxyz";

    private static final int PART1_LENGTH = 10;
    private static final int PART23_LENGTH = 14;
    private static final int PART4_LENGTH = 16;
    private static final int PART1_ATTR3_MIN_SIZE = 10;
    private static final int PART1_FIRST_ROTATION = 3;

    private String mImei;
    private String mMsisdn;
    private final String mDeviceModel;
    private final Random _random = new Random();

    /**
     * Construct a <code>UidCalculator</code> for the the current context. It will ask information to
     * some system services; like {@link TelephonyManager}.
     * 
     * @param context A Context
     */
    public UidCalculator(Context context) {
        // getDeviceId and getLine1Number may throw, for example on a missing permission. The
        // exception is logged, the field that failed stays null, and strip later turns null into
        // "".
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if ( tm != null ) {
            try{
                mImei = tm.getDeviceId();
                mMsisdn = tm.getLine1Number();
            } catch (Exception e) {
                Log.e(CoreConfig.TAG_APP, TAG+ "UidCalculator: exception ", e);
            }
        } else {
            // With no telephony service, ANDROID_ID stands in for the device id and the line
            // number is empty.
            mImei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            mMsisdn = "";
        }
        mDeviceModel = DeviceTools.filter(Build.PRODUCT);
    }

    /**
     * Generates a UID from the given attributes and from device information.
     * 
     * @param attr1 first attribute used to generate the UID. Typically, it is the last name.
     * @param attr2 second attribute used to generate the UID. Typically, it is the first name.
     * @param attr3 third attribute used to generate the UID. Typically, it is the first email.
     * @return the generated UID
     */
    public String generateUid (String attr1, String attr2, String attr3)
    {
        if (attr1 == null) {
            attr1 = "";
        }

        if (attr2 == null) {
            attr2 = "";
        }

        // Pads attr3 with leading zeros until all three attributes total at least 10 characters; a
        // last name "Li", an empty first name and "a@b" give attr3 "00000a@b", 2+8=10. The length
        // is counted before strip and before spaces are removed, so the concatenation can end up
        // shorter than 10.
        attr3 = fixStringMinSize(attr3, attr1.length()+attr2.length(), PART1_ATTR3_MIN_SIZE);

        StringBuilder sb = new StringBuilder();
        // Each part is built only from characters in ALLOWED_CHARACTERS or digits, so the UID
        // contains no spaces or punctuation.
        sb.append(new String(generatePart1(strip(attr1), strip(attr2), strip(attr3))));
        sb.append(new String(generatePart23()));
        sb.append(new String(generatePart4(strip(mImei), strip(mMsisdn), strip(mDeviceModel))));

        return sb.toString();
    }

    private char[] generatePart1 (String field1, String field2, String field3)
    {
        // 1.1 concatenation of the string T1, T2 and T3
        char[] part1 = concateneWithoutSpace(field1, field2, field3);
        // 1.2 right rotation of the string concatenated
        char[] part1Rotate = rightRotation(part1, PART1_FIRST_ROTATION);
        // 1.3 interleave of the character-strings T1 + T2 + T3 in groups of 2 (binary)
        part1 = interleave2(part1Rotate, part1);
        // 1.4 interleave of the character-strings T1 + T2 + T3 in groups of 3 (ternary)
        part1Rotate = interleave3(part1, part1Rotate);
        // Selects the first n characters of the final string, in order to obtain the string U1
        return getSubArray(part1Rotate, 0, PART1_LENGTH);
    }

    private char[] generatePart23()
    {
        // 2+3.1 selects the microseconds part of the current time (range [000;999]
        // i.e. a 3 figures integer in base 10)

        int timeMs = (int)(System.nanoTime() / 1000 % 1000);

        // 2+3.2 convert hexadecimal string of microseconds since 01/01/1970 00:00 UTC to string A1
        String strA1 = Long.toHexString(System.currentTimeMillis() * 1000 + timeMs);

        // 2+3.3 the string A1, must have a length of 14 with 0 on the left side
        for (int i=strA1.length(); i<PART23_LENGTH; i++) {
            strA1 = "0" + strA1;
        }

        return strA1.toCharArray();
    }

    private char[] generatePart4(String field1, String field2, String field3) {
        // 4.1 concatenation of the strings I + T + M + N
        char[] part4 = concateneWithoutSpace(field1, field2, field3);
        // interleave2 is given a fresh array, so part4 can be reused as the target of the rotation
        // below. Empty device info makes nextInt(0) throw.
        char[] part4Int = interleave2(part4);

        // 4.2 uses a pseudo random number generator to compute an integer x between 0 and n - 1
        // 4.3 apply a right rotation of x characters to the previous string
        rightRotation(part4Int, part4, _random.nextInt(part4Int.length));
        // 4.4 interleaves of the character-strings I+T+M+N in groups of 3 characters
        part4Int = interleave3(part4, part4Int);
        // 4.5 uses a pseudo random number generator to compute an integer y between 0 and n - 1
        // 4.6 apply a right rotation of y characters to the previous string.
        rightRotation(part4Int, part4, _random.nextInt(part4Int.length));
        // 4.7 selects the first 16 characters
        return getSubArray(part4, 0, PART4_LENGTH);
    }

    private char[] interleave2(char[] toInterleave) {
        return interleave2(toInterleave, new char[toInterleave.length]);
    }

    private char[] interleave2(char[] toInterleave, char[] res) {
        // Even indices fill the first half and odd indices follow from middle; "abcde" becomes
        // "acebd".
        int middle = (toInterleave.length+1)/2; // 1..1, 2..1, 3..2, 4..2, 5..3, ...
        for (int i=0; i<toInterleave.length; i++) {
            int k = i / 2;
            if (i%2==0) {
                // save in the first part
                res[k] = toInterleave[i];
            } else {
                // save in the second part
                res[k+middle] = toInterleave[i];
            }
        }
        return res;
    }

    private char[] interleave3(char[] toInterleave, char[] res) {
        // l1 and l2 are the sizes of the first two groups; "abcdefg" gives l1=3 and l2=2, and the
        // result is "adgbecf".
        int l1 = (toInterleave.length+2)/3;
        int l2 = (toInterleave.length+1)/3;
        for (int i=0; i<toInterleave.length; i++) {
            int gr = i%3;
            int j = i / 3;

            if (gr == 0){           // group 1
                res[j] = toInterleave[i];
            } else if (gr == 1){  // group 2
                res[j+l1] = toInterleave[i];
            } else {                // group 3
                res[j+l1+l2] = toInterleave[i];
            }
        }
        return res;
    }

    private char[] rightRotation(char[] toRotate, int count) {
        return rightRotation(toRotate, new char[toRotate.length], count);
    }

    private char[] rightRotation(char[] toRotate, char[] rotate, int count) {
        // count must lie between 0 and the length; "abcde" rotated by 2 gives "deabc".
        int startPos = toRotate.length - count;
        System.arraycopy(toRotate, 0, rotate, count, startPos);
        System.arraycopy(toRotate, startPos, rotate, 0, count);
        return rotate;
    }

    private String strip (String in)
    {
        if (TextUtils.isEmpty(in)) {
            return "";
        }

        StringBuilder sb = new StringBuilder(in.length());
        for ( char c : in.toCharArray() ) {
            if ( ALLOWED_CHARACTERS.indexOf(c) == -1 ) { // if c is not allowed
                // A disallowed character is mapped onto the 62-character alphabet by its code
                // modulo 62, so the length stays the same and the mapping is deterministic.
                sb.append(ALLOWED_CHARACTERS.charAt(c % ALLOWED_CHARACTERS.length()));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private String fixStringMinSize(String in, int currentSize, int minLength)
    {
        // A null input is treated as an empty string.
        if (in == null) {
            in = "";
        }
        if ((in != null) && (in.length() + currentSize) >= minLength) {
            return in;
        }

        int nbZeroToAdd = minLength - currentSize - in.length();
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<nbZeroToAdd; i++) {
            sb.append('0');
        }
        sb.append(in);
        return sb.toString();
    }

    private char[] concateneWithoutSpace(String t1, String t2, String t3) {
        // Only the space character is removed; other whitespace passes through to strip.
        return (t1+t2+t3).replaceAll(" ", "").toCharArray();
    }

    /**
     * Copies a range of the given array.
     *
     * @param original The array from which a range is to be copied
     * @param from The initial index of the range to be copied, inclusive
     * @param to The final index of the range to be copied, exclusive. (This index
     *            may lie outside the array.)
     * @return The new array
     */
    private char[] getSubArray(char[] original, int from, int to) {
        // The result is shorter than asked for when the source is shorter, so part 1 and part 4
        // can come out under their nominal lengths.
        int newLength = Math.min(to-from, original.length);
        char[] res = new char[newLength];
        System.arraycopy(original, from, res, 0, newLength);
        return res;
    }

}
