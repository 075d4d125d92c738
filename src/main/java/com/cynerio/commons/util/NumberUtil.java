/*
 * Lenient C-style number parsers. atoi, atol and atof read the longest numeric run at the start of
 * a trimmed string and give 0 or a caller's default for null, blank or non-numeric starts, where
 * the JDK parsers would throw. isNumber checks the whole string, and round rounds to decimal
 * places.
 */
package com.cynerio.commons.util;

public class NumberUtil
{

    public static int atoi(String str)
    {
        int nLength;
        int nIndex;
        char ch;

        // Null, blank and strings not starting with a sign or digit all give 0.
        if (str == null)
            return 0;

        str = str.trim();

        if (str.isEmpty())
            return 0;

        ch = str.charAt(0);

        if (ch != '-' && ch != '+' && (('0' > ch) || (ch > '9')))
            return 0;

        nLength = str.length();
        // Finds the end of the leading digit run; e.g. " +42abc" trims to "+42abc" and stops at
        // index 3.
        for (nIndex = 1; nIndex < nLength; nIndex++)
        {
            ch = str.charAt(nIndex);
            if (('0' > ch) || (ch > '9'))
                break;
        }

        if (nIndex < nLength)
        {
            // Trailing text is dropped, so "+42abc" becomes "+42".
            str = str.substring(0, nIndex);

            if (str == null || str.isEmpty())
            {
                return 0;
            }

        }

        // The '+' is stripped before the parse, so "+42" yields 42; values outside int range make
        // Integer.valueOf throw NumberFormatException.
        if (str.charAt(0) == '+')
            str = str.substring(1);

        return Integer.valueOf(str);
    }

    /**
     * Same steps as atoi, parsed as a long.
     */
    public static long atol(String str)
    {
        int nLength;
        int nIndex;
        char ch;

        if (str == null)
            return 0;

        str = str.trim();

        if (str.isEmpty())
            return 0;

        ch = str.charAt(0);

        if (ch != '-' && ch != '+' && (('0' > ch) || (ch > '9')))
            return 0;

        nLength = str.length();
        for (nIndex = 1; nIndex < nLength; nIndex++)
        {
            ch = str.charAt(nIndex);
            if (('0' > ch) || (ch > '9'))
                break;
        }

        if (nIndex < nLength)
        {
            str = str.substring(0, nIndex);

            if (str == null || str.isEmpty())
            {
                return 0;
            }

        }

        if (str.charAt(0) == '+')
            str = str.substring(1);

        return Long.valueOf(str);
    }

    /**
     * Same leading-run approach as atoi, but one '.' is allowed, and unparsable starts return
     * default_val instead of 0.
     */
    public static double atof(String str, double default_val)
    {
        if (str == null)
            str = "";

        str = str.trim();
        if (str.isEmpty())
            return default_val;

        char ch = str.charAt(0);
        if (ch != '-' && ch != '+' && (ch < '0' || ch > '9'))
            return default_val;

        boolean isDot = false;
        int endIndex;
        int nLength = str.length();
        for (endIndex = 1; endIndex < nLength; endIndex++)
        {
            ch = str.charAt(endIndex);
            if ((ch < '0' || ch > '9'))
            {
                // A second '.' ends the run: "3.14.15" gives 3.14, and "-1.5e3" stops at 'e' and
                // gives -1.5.
                if (ch == '.' && !isDot)
                    isDot = true;
                else
                    break;
            }
        }

        if (endIndex < nLength)
        {
            str = str.substring(0, endIndex);
        }

        if (str.length() == 0)
            return default_val;

        return Double.valueOf(str);
    }

    /**
     * True only when every character after an optional leading sign is a digit; surrounding spaces
     * are ignored, so " 12 " passes but "12a" fails.
     */
    public static boolean isNumber(String str)
    {
        if (str == null)
            return false;

        str = str.trim();

        if (str.isEmpty())
            return false;

        char ch = str.charAt(0);

        if (ch != '-' && ch != '+' && (('0' > ch) || (ch > '9')))
            return false;

        int nIndex;
        int nLength = str.length();
        for (nIndex = 1; nIndex < nLength; nIndex++)
        {
            ch = str.charAt(nIndex);
            if (('0' > ch) || (ch > '9'))
                return false;
        }
        return true;
    }

    public static double round(double value, int point)
    {
        // round(1.2345, 2): 1.2345 * 100 rounds to 123, then 123 / 100 = 1.23; a negative point
        // rounds to tens and above.
        double temp = Math.pow(10, point);
        return Math.round(value * temp) / temp;
    }
}
