/*
 * Covers StringUtil tokenizing, exception-chain messages, JSON output and comparison helpers, and
 * NumberUtil parsing and rounding. It also covers the Masking helpers and how SequenceByte and
 * SequenceInteger wrap around. Each test compares exact outputs for fixed inputs, so the expected
 * strings record the formats.
 */
package com.cynerio.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynerio.commons.sequence.SequenceByte;
import com.cynerio.commons.sequence.SequenceInteger;

import java.io.IOException;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Text and number helpers.
 */
class TextHelpersTest {

    /**
     * Tokens are trimmed, and a trailing delimiter yields an empty last token. With true and ';',
     * the end character stops the input, while without it ';' stays in the token. A string of
     * delimiters splits on any one of them, and null gives an empty list.
     */
    @Test
    void doTokenizeTrimsTokensAndHandlesTrailingDelimiterAndEndChar() {
        assertEquals(Arrays.asList("a", "b", "c"), StringUtil.doTokenize(" a , b,c ", ','));
        assertEquals(Arrays.asList("a", "b", ""), StringUtil.doTokenize("a,b,", ','));
        assertEquals(Arrays.asList("a", "b"), StringUtil.doTokenize("a,b;", ',', true, ';'));
        assertEquals(Arrays.asList("a", "b;"), StringUtil.doTokenize("a,b;", ','));
        assertEquals(Arrays.asList("k", "v", "w"), StringUtil.doTokenize("k=v|w", "=|"));
        assertEquals(Collections.emptyList(), StringUtil.doTokenize(null, ','));
    }

    @Test
    void exceptionMessageFollowsCauseChain() {
        // The top exception has a null message, so the text joins each cause as "SimpleName=>
        // message", separated by ", ". A top-level message is returned alone. With no message,
        // IllegalStateException yields its simple name, but a plain RuntimeException yields null.
        Exception chain = new RuntimeException(null, new IOException("read failed", new SocketException("reset")));
        assertEquals("IOException=> read failed, SocketException=> reset", StringUtil.exceptionMessage(chain));
        assertEquals("plain", StringUtil.exceptionMessage(new RuntimeException("plain")));
        assertEquals("IllegalStateException", StringUtil.exceptionMessage(new IllegalStateException()));
        assertNull(StringUtil.exceptionMessage(new RuntimeException()));
    }

    @Test
    void jsonAndComparisonHelpers() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", 7);
        map.put("secret", "pw");
        // Trailing arguments name keys to leave out of the JSON, and null input gives an empty
        // string.
        assertEquals("{\"id\":7}", StringUtil.toJson(map, "secret"));
        assertEquals("", StringUtil.toJson(null));

        // Only the first n characters are compared. The first 3 are equal, giving 0. At the
        // fourth, X sorts before Y, giving -1. An n longer than both strings still compares "b"
        // with "a", giving 1.
        assertEquals(0, StringUtil.strncmp("abcX", "abcY", 3));
        assertEquals(-1, StringUtil.strncmp("abcX", "abcY", 4));
        assertEquals(1, StringUtil.strncmp("b", "a", 5));
        // Elements are trimmed before comparison, and null can be looked up. A null array gives
        // -1.
        assertEquals(1, StringUtil.indexOfArray(new String[] { "a", " b ", null }, "b"));
        assertEquals(2, StringUtil.indexOfArray(new String[] { "a", "b", null }, null));
        assertEquals(-1, StringUtil.indexOfArray(null, "a"));
        // Leading zeros are removed, but a string made only of zeros is returned unchanged.
        assertEquals("10", StringUtil.escapeFirstZero("00010"));
        assertEquals("000", StringUtil.escapeFirstZero("000"));
    }

    @Test
    void numberParsingAndRounding() {
        // atoi skips leading spaces and stops at the first non-digit, and a leading non-digit
        // gives 0. atol accepts a '+' sign and a trailing 'L'. atof stops before the second dot
        // and returns the default when nothing parses.
        assertEquals(42, NumberUtil.atoi(" 42 apples"));
        assertEquals(-7, NumberUtil.atoi("-7"));
        assertEquals(0, NumberUtil.atoi("x1"));
        assertEquals(12345678901L, NumberUtil.atol("+12345678901L"));
        assertEquals(3.5, NumberUtil.atof("3.5.1", 0));
        assertEquals(-1.0, NumberUtil.atof("abc", -1.0));
        assertTrue(NumberUtil.isNumber("-123"));
        assertFalse(NumberUtil.isNumber("12a"));
        assertEquals(1.24, NumberUtil.round(1.2351, 2));
    }

    @Test
    void maskers() {
        // An email keeps the first two local-part characters and the whole domain, and a
        // one-character local part becomes "**". A phone number keeps its first four and last
        // three digits. doMaskingId keeps the first half by default, or the given counts from each
        // end. A name masks its middle character. maskingDefault keeps only the first and last
        // characters. A null phone number gives "".
        assertEquals("ho*****@mail.example", Masking.doMaskingEmail("hongkil@mail.example"));
        assertEquals("**@mail.example", Masking.doMaskingEmail("h@mail.example"));
        assertEquals("0101****678", Masking.doMaskingTelno("01012345678"));
        assertEquals("abc***", Masking.doMaskingId("abcdef"));
        assertEquals("ab**ef", Masking.doMaskingId("abcdef", 2, 2));
        assertEquals("홍*동", Masking.doMaskingName("홍길동"));
        assertEquals("a*****f", Masking.maskingDefault("abcdef"));
        assertEquals("", Masking.doMaskingTelno(null));
    }

    @Test
    void sequencesWrapAround() {
        // Starting at 65534 with step 1, the byte sequence returns 65535 and then wraps to 0. The
        // integer sequence wraps from MAX_VALUE to 0, not to a negative number.
        SequenceByte bytes = new SequenceByte(65534, 1);
        assertEquals(65535, bytes.next());
        assertEquals(0, bytes.next());
        SequenceInteger ints = new SequenceInteger(Integer.MAX_VALUE - 1, 1);
        assertEquals(Integer.MAX_VALUE, ints.next());
        assertEquals(0, ints.next());
        assertEquals(1, ints.next());
    }
}
