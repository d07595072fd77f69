package com.hp.eyrieapp;

import android.util.Base64;

import com.hp.eyrieapp.CommandIds.TagExtractor;

/**
 * Pieces of the HTTP requests sent to the printer's /DevMgmt documents.
 */
public class HttpUtil {

    public static class Base64AuthEncoder {

        public static final String crlf = "\r\n";

        /**
         * The Authorization line, without its CRLF, for the manufacturing credentials of the
         * printer that sent this ProductConfigDyn response (its second dd:ModelNumber).
         */
        public static String basicAuthHeader(String response) {
            String credentials = ":MFG_PASSWORD_PLACEHOLDER" + TagExtractor.extractTagValue(response, "<dd:ModelNumber>", 2);
            return "Authorization: Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        }
    }
}
