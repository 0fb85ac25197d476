/*
 * Builds fixed-width text packets for a push channel, along with the width-based padding and
 * cutting helpers they rely on. Each request is a four-character type code, then two id fields
 * right-aligned to width 20 by padField, then free content. Width counts a char with code 0 to 255
 * as one and any other char as two, so a field of Chinese text holds fewer chars than an ASCII
 * one. trimmedSubstring and trimLeadingSpaces work the other way: they cut a field out and drop
 * its left padding.
 */
package com.ralnozo.zcgbim.push;

import java.io.UnsupportedEncodingException;

public class PushPacketBuilder {

    /**
     * Host part of the "zcgbim.server" system property; a built-in URL is used when the property
     * is unset.
     */
    public static String serverIp = java.net.URI.create(System.getProperty("zcgbim.server", "http://203.0.113.10/")).getHost();

    public static int serverPort = 8991;

    //构造0100报文：两个20宽度的定长字段加内容
    public static String buildRequest0100(String fromUserId, String toUserId, String tokenId) {
        // Result is "0100", then fromUserId and toUserId padded to width 20 each, then tokenId as
        // is; tokenId has no width or delimiter, so it is always the tail.
        String requestStr = "0100";
        requestStr += padField(fromUserId, 20);
        requestStr += padField(toUserId, 20);
        requestStr += tokenId;
        return requestStr;
    }


    //构造0200报文：两个20宽度的定长字段加逗号分隔的两段内容
    public static String buildRequest0200(String workNum1, String workNum2, String cmds1, String cmds2) {
        String requestStr = "0200";
        requestStr += padField(workNum1, 20);
        requestStr += padField(workNum2, 20);
        // Content is cmds1, a comma, then cmds2, with no width limit.
        requestStr += cmds1 + "," + cmds2;
        return requestStr;
    }

    /**
     * Left-pads with spaces up to len width, then cuts to len through substringByBytes. For
     * example, padField("ab", 5) gives "   ab", and padField("abcdefg", 5) gives "abcde", because
     * the loop adds nothing when str is already wider. If the cut throws, the trace is printed and
     * "" is returned.
     */
    public static String padField(String str, int len) {
        String paddedStr = "";
        int i;
        for (i = 0; i < len - byteWidth(str); i++) {
            paddedStr += " ";
        }
        paddedStr += str;
        String field = "";
        try {
            field = substringByBytes(paddedStr, 0, len);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return field;
    }

    /**
     * A null bs throws here, since there is no check.
     */
    public static int byteWidth(String bs) {
        char[] charstr = bs.toCharArray();
        int num = 0;
        for (int i = 0; i < charstr.length; i++) {
            int cc = Character.codePointAt(charstr, i);
            if (cc >= 0 && cc <= 255) {
                num++;
            } else {
                num += 2;
            }
        }
        return num;
    }

    /**
     * True when the char takes more than one byte in UTF-8, that is, any code above 127; byteWidth
     * counts codes 128 to 255 as one.
     */
    public static boolean isMultiByte(char c) throws UnsupportedEncodingException {
        String text = String.valueOf(c);
        if (text.getBytes("UTF-8").length > 1) {
            return true;
        } else {
            return false;
        }
    }

    //按宽度截取，每个多字节字符占用两个宽度
    public static String substringByBytes(String str, int start, int subLen) throws UnsupportedEncodingException {
        // Cuts subLen width units starting at width offset start. Null, empty, subLen <= 0, or
        // subLen at least the UTF-8 byte length (a CJK char counts three bytes there) return the
        // string whole.
        if (str == null || "".equals(str)) {
            return str;
        } else {
            str = new String(str.getBytes(), "UTF-8");
            if (subLen <= 0 || subLen >= str.getBytes("UTF-8").length) {
                return str;
            }

            int numberOfMultiBytes = 0;

            StringBuffer sb = new StringBuffer();
            if (start != 0) {
                // Turns the width offset into a char index: each multi-byte char in the prefix is
                // counted and also shortens the scan by one. For example, start 4 over "中文ab"
                // finds two, so copying begins at index 2, the 'a'.
                int end = start;
                for (int i = 0; i < end; i++) {
                    if (isMultiByte(str.charAt(i))) {
                        numberOfMultiBytes++;
                        end--;
                    }
                }
            }
            // Each multi-byte char appended lowers subLen and pulls the loop end in by one, so it
            // costs two units. For example, "  中文" with subLen 6 copies two spaces, then '中'
            // (subLen 5), then '文' (subLen 4), and stops at index 4, returning all four chars.
            for (int i = start - numberOfMultiBytes; i < subLen + start - numberOfMultiBytes; i++) {
                char rawC = str.charAt(i);
                sb.append(rawC);
                if (isMultiByte(rawC)) {
                    subLen--;
                }
            }

            return sb.toString();
        }
    }


    /**
     * Copies up to subLen chars from char index start, counting chars rather than width and
     * stopping at the string's end, then strips leading spaces. It returns the string whole under
     * the same null, empty and length tests as substringByBytes. For example, ("   ab  x", 0, 5)
     * copies "   ab" and gives "ab".
     */
    public static String trimmedSubstring(String str, int start, int subLen) throws UnsupportedEncodingException {
        if (str == null || "".equals(str)) {
            return str;
        } else {
            str = new String(str.getBytes(), "UTF-8");
            int length = subLen;
            if (length <= 0 || length >= str.getBytes("UTF-8").length) {
                return str;
            }

            int numberOfMultiBytes = 0;

            StringBuffer sb = new StringBuffer();
            if (start != 0) {
                for (int i = start; i > 0; i--) {
                    char rawC = str.charAt(i - 1);
                }
            }
            for (int i = 0 + start; i < length + start + numberOfMultiBytes && i < str.length(); i++) {
                char rawC = str.charAt(i);
                sb.append(rawC);
            }
            return trimLeadingSpaces(sb.toString());
        }
    }

    /**
     * Only ' ' counts as a space. A string made only of spaces never reaches the break and comes
     * back unchanged, so "   " stays "   ".
     */
    public static String trimLeadingSpaces(String bs) {
        char a;
        int i;
        for (i = 0; i < bs.length(); i++) {
            a = bs.charAt(i);
            if (a != ' ') {
                bs = bs.substring(i, bs.length());
                break;
            }
        }
        return bs;
    }
}
