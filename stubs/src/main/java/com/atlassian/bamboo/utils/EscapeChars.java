// Stand-in for the Bamboo server's plugin API: escapes text for a URL.
package com.atlassian.bamboo.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EscapeChars {
    private EscapeChars() {}

    public static String forURL(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
