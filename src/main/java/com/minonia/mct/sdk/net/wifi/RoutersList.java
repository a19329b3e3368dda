/*
 * Keeps two SSID lists, a blacklist of patterns and a whitelist mapping patterns to passwords, and
 * answers lookups against them through one wildcard matcher. The lists come either from arrays
 * passed to the constructor or from a "routers.xml" asset that a background thread parses with the
 * inner XmlRouterParser. All three lookup methods walk the lists and call wildCardMatch for each
 * entry, so every stored entry is treated as a '*' pattern and not as a literal SSID.
 */
package com.minonia.mct.sdk.net.wifi;

import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;

import ezvcard.util.org.apache.commons.codec.binary.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RoutersList {

    private static final String LOG_TAG = "RoutersList";

    /**
     * SSID patterns; any one that matches makes isInBlackList true.
     */
    protected final ArrayList<String> mBlackList = new ArrayList<String>();
    /**
     * Maps each whitelisted SSID pattern to its password, or to "" when none was given.
     */
    protected final HashMap<String,String> mWhiteList = new HashMap<String,String>();

    /**
     * The lists are filled on a separate thread, so they may still be empty, or partly filled,
     * when this constructor returns.
     */
    public RoutersList(final AssetManager manager) {
        init(manager);
    }

    public RoutersList(final CharSequence[] blackList, final CharSequence[] whiteList, final CharSequence[] whiteListPasswords) {
        if (blackList!=null) {
            for (CharSequence text : blackList) {
                mBlackList.add(text.toString());
            }
        }
        if (whiteList!=null) {
            for (int i=0;i<whiteList.length;i++) {
                // Passwords pair with SSIDs by index; an SSID with no password at its index, or
                // with a null password array, gets "". For example, three SSIDs and one password
                // give the second and third SSIDs an empty password.
                mWhiteList.put(
                        whiteList[i].toString(),
                        ((whiteListPasswords!=null) && (whiteListPasswords.length>i))?whiteListPasswords[i].toString():"");
            }
        }
    }

    public boolean isInBlackList(final String ssid) {
        for (String blackSsid : mBlackList) {
            if (wildCardMatch(ssid, blackSsid)) {
                return true;
            }
        }
        return false;
    }

    public boolean isInWhiteList(final String ssid) {
        // Only the patterns (the keys) are tested; the passwords play no part here.
        for (String whiteSsid : mWhiteList.keySet()) {
            if (wildCardMatch(ssid, whiteSsid)) {
                return true;
            }
        }
        return false;
    }

    public String getPassword(final String ssid) {
        String ret = null;
        // HashMap iteration order is not fixed, so when several patterns match the SSID, which
        // password is returned is not fixed either; null means no pattern matched.
        for (String whiteSsid : mWhiteList.keySet()) {
            if (wildCardMatch(ssid, whiteSsid)) {
                ret = mWhiteList.get(whiteSsid);
                break;
            }
        }
        return ret;
    }

    /**
     * Each '*'-separated piece must occur in order, without overlap. The match is anchored: a
     * pattern that does not start with '*' must match at the start of the text, and one that does
     * not end with '*' must match up to its end, so "ab*cd" matches "abyycd" but not "xxabyycdzz",
     * and a pattern without '*' matches only the same text.
     */
    public static boolean wildCardMatch(final String text, final String pattern) {
        // A null text or pattern never matches.
        if ((text==null) || (pattern==null)) {
            return false;
        }
        // String.split drops trailing empty pieces, so "ab*" gives ["ab"] and "*" gives an empty
        // array, while a leading '*' keeps an empty first piece: "*cd" gives ["", "cd"].
        final String[] cards = pattern.split("\\*");

        // iterate over the cards, the text has to contain all the cards in order to be a match;
        // the last card is looked for at the end of the text, and the first one must start it
        String remaining = text;
        for(int i = 0; i < cards.length; i++) {
            final String card = cards[i];
            // The last piece of a pattern that is not open at the end is searched from the right.
            // For "*cd" against "cdcd", indexOf would leave "cd" over and fail, but lastIndexOf
            // finds position 2 and leaves "".
            final int newIndex = (i == cards.length - 1 && !pattern.endsWith("*"))
                    ? remaining.lastIndexOf(card) : remaining.indexOf(card);
            // The first piece must sit at index 0 unless the pattern starts with '*'; later pieces
            // may appear anywhere after the previous one.
            if (newIndex!=-1 && (i > 0 || newIndex == 0 || pattern.startsWith("*"))) {
                // decrease the text
                remaining = remaining.substring(newIndex + card.length());
                continue;
            }
            else {				// card not detected in the text
                return false;
            }
        }

        // With an empty piece array, as for the pattern "*", the loop is skipped and any non-null
        // text matches.
        return remaining.isEmpty() || pattern.endsWith("*");
    }

    protected void init(final AssetManager manager) {
        // Parsing runs off the calling thread and writes straight into the shared list fields; a
        // failure to open or parse the asset is only logged and leaves the lists as far as they
        // were filled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                try {
                    // Open the file
                    inputStream = manager.open("routers.xml");
                    if (inputStream!=null)
                    {
                        final XmlRouterParser xmlRouterParser = new XmlRouterParser(inputStream);
                        xmlRouterParser.parseRouters(mBlackList, mWhiteList);
                        // Close the stream
                        inputStream.close();
                    }
                } catch(Exception e) {
                    Log.e(LOG_TAG, "Error while opening/parsing routers.xml file", e);
                }
            }
        }).start();
    }

    public boolean isWhiteListEmpty() {
        return mWhiteList.isEmpty();
    }

    // Parser class
    private class XmlRouterParser {

        protected final InputStream inputStream;

        public XmlRouterParser(final InputStream inputStream) {
            this.inputStream = inputStream;
        }

        /**
         * Walks the pull-parser events once, from top to bottom, and uses two flags to remember
         * whether the current string-array is the blacklist or the whitelist.
         */
        public void parseRouters(final ArrayList<String> listToFill, final HashMap<String,String> whiteList) throws IOException, XmlPullParserException
        {
            final XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect the encoding itself.
            parser.setInput(inputStream, null);

            boolean blackList = false;
            boolean whiteListSequence = false;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // The name is read before the switch, so the END_TAG branch can see which element
                // closed.
                String name = parser.getName();
                switch (eventType){
                    case XmlPullParser.START_TAG:
                        // The array is identified by its name attribute, compared without regard
                        // to case; an array with any other name leaves both flags false, so its
                        // items are ignored.
                        if("string-array".equalsIgnoreCase(name)) {
                            for(int i=0; i< parser.getAttributeCount(); i++) {
                                if ("name".equalsIgnoreCase(parser.getAttributeName(i))) {
                                    if ("blacklist".equalsIgnoreCase(parser.getAttributeValue(i))) {
                                        blackList = true;
                                        break;
                                    }
                                    else if ("whitelist".equalsIgnoreCase(parser.getAttributeValue(i))) {
                                        whiteListSequence = true;
                                        break;
                                    }
                                }
                            }
                        } else if ("item".equalsIgnoreCase(name)) {
                            String value = "";
                            if (blackList) {
                                // nextText reads the item's text and moves the parser to the
                                // item's END_TAG, so the following next() call goes on past the
                                // item.
                                listToFill.add(parser.nextText());
                            } else if (whiteListSequence) {
                                for(int i=0; i< parser.getAttributeCount(); i++) {
                                    if ("s".equalsIgnoreCase(parser.getAttributeName(i))) {
                                        value = parser.getAttributeValue(i);
                                        // The "s" attribute holds the password; it is decoded only
                                        // when it passes the Base64 check and is otherwise kept as
                                        // written, and an item without it gets "".
                                        if (Base64.isBase64(value)) {
                                            value = new String(Base64.decodeBase64(value));
                                        }
                                    }
                                }
                                // The item text is the SSID pattern, and a repeated pattern
                                // replaces the earlier password.
                                whiteList.put(parser.nextText(), value);
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // Closing any string-array clears both flags, so items that follow outside
                        // an array are not added to either list.
                        if("string-array".equalsIgnoreCase(name)) {
                            if (blackList) {
                                blackList = false;
                            }
                            if (whiteListSequence) {
                                whiteListSequence = false;
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
        }
    }
}
