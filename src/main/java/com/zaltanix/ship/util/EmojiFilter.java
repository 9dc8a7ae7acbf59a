/*
 * Strips emoji and related symbol code points from a string and keeps every other character in
 * order.
 */
package com.zaltanix.ship.util;

public class EmojiFilter {

    /**
     * 过滤emoji及其他4字节/符号字符，其余原样返回
     */
    public static String filterEmoji(String source) {
        StringBuilder sb = new StringBuilder(source.length());
        for (int i = 0; i < source.length(); ) {
            int cp = source.codePointAt(i);
            i += Character.charCount(cp);
            if (!isEmoji(cp)) {
                sb.appendCodePoint(cp);
            }
        }
        return sb.toString();
    }

    /**
     * Everything above U+FFFF is removed, which includes all supplementary CJK characters. Lone
     * surrogates, variation selectors, the zero-width joiner and the keycap mark are removed as
     * well.
     */
    private static boolean isEmoji(int cp) {
        return cp > 0xFFFF || (cp >= 0xD800 && cp <= 0xDFFF) || (cp >= 0x2600 && cp <= 0x27BF)
                || (cp >= 0x2B00 && cp <= 0x2BFF) || (cp >= 0xFE00 && cp <= 0xFE0F) || cp == 0x200D || cp == 0x20E3;
    }
}
