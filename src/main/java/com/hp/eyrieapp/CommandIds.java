package com.hp.eyrieapp;

/**
 * Reading values out of the printer's XML documents.
 */
public class CommandIds {

    public static class TagExtractor {

        /**
         * The text after the n-th occurrence of tag (counting from 1) up to the next '<'; "" when
         * the document has fewer occurrences.
         */
        public static String extractTagValue(String xml, String tag, int n) {
            int index = -1;
            for (int i = 0; i < n; i++) {
                index = xml.indexOf(tag, index + 1);
                if (index < 0) {
                    return "";
                }
            }
            int start = index + tag.length();
            int end = xml.indexOf('<', start);
            return end < 0 ? xml.substring(start) : xml.substring(start, end);
        }
    }
}
