/*
 * String helpers for padding, trimming, repeating, replacing, removing, splitting, counting and
 * sorting, built on indexOf and substring. replace, removeAll and split share one scanning loop.
 * split sizes its array with countOccurrences, so both must count matches the same way.
 */
package unnamed;

public final class StringUtil
{

    /**
     * Pads str with repeated pad up to nfinalsize. 'E' trims trailing spaces and pads after, 'D'
     * trims leading spaces and pads before, and 'C' centres with any odd unit on the right. An
     * unknown align gives an empty string, text already at least nfinalsize long is returned as
     * is, and null gives null. The size is counted in pad repetitions, so a pad longer than one
     * character overshoots it.
     */
    public final static String padString(
            String str,
            int nfinalsize,
            String align,
            String pad)
    {

        String strNew;

        strNew = null;

        if (str != null)
        {

            strNew = "";
            if (str.length() < nfinalsize)
            {

                if (align.equals("E"))
                {
                    strNew = trimRight(str) + repeat(pad, nfinalsize - trimRight(str).length());
                }
                else
                {

                    if (align.equals("D"))
                    {
                        strNew = repeat(pad, nfinalsize - trimLeft(str).length()) + trimLeft(str);
                    }
                    else
                    {

                        if (align.equals("C"))
                        {

                            // Example: 'ab' with size 5, align 'C' and pad '*' gets (5-2)/2 = 1
                            // pad on each side, giving '*ab*'. One more pad then makes '*ab**'.
                            strNew = repeat(pad, ((nfinalsize - str.length()) / 2)) + str + repeat(pad, ((nfinalsize - str.length()) / 2));
                            if (strNew.length() < nfinalsize)
                            {
                                strNew = strNew + pad;
                            }

                        }
                    }
                }
            }
            else
            {
                strNew = str;
            }
        }

        return (strNew);
    }

    /**
     * Returns the position of the first character other than charNot in
     * maskEntry, starting from atPos, or -1 if there is none.
     */
    private static int findNonMatching(
            String maskEntry,
            char charNot,
            int atPos)
    {
        int retval;
        int leng;

        retval = -1;

        // atPos equal to the length is allowed and simply yields -1.
        leng = maskEntry.length();
        if (atPos >= 0 && atPos <= leng)
        {

            retval = atPos;
            while (retval < leng && maskEntry.charAt(retval) == charNot)
            {
                retval = retval + 1;
            }

            if (retval >= leng)
            {
                retval = -1;
            }

        }

        return (retval);
    }

    private static String trimRight(String s1)
    {
        String result;
        int lastP;

        result = "";

        // Empty or whitespace-only input gives an empty string. Otherwise only trailing space
        // characters, not tabs, are removed.
        if (s1.trim().length() > 0)
        {

            lastP = s1.length() - 1;
            while (lastP >= 0 && s1.charAt(lastP) == ' ')
            {
                lastP--;
            }

            if (lastP >= 0)
            {

                result = s1.substring(0, lastP + 1);
            }

        }

        return ((result));
    }

    private static String trimLeft(String s1)
    {
        String result;
        int posIni, posEnd;

        result = null;

        // An empty or all-space s1 has no non-space position and is returned unchanged. Otherwise
        // the text from the first non-space character to the end is returned.
        posIni = StringUtil.findNonMatching(s1, ' ', 0);
        if (posIni >= 0)
        {

            posEnd = s1.length() - posIni;
            result = s1.substring(posIni, posIni + posEnd);
        }
        else
        {

            result = s1;
        }

        return (result);
    }

    public static String repeat(String text, int count)
    {
        StringBuffer result;
        int i;
        result = new StringBuffer("");

        // A count of zero or less gives an empty string.
        if (count > 0)
        {
            for (i = 1; i <= count; i++)
            {
                result.append(String.valueOf(text));
            }

        }

        return (result.toString());
    }

    public static final String defaultZero(String s1)
    {
        // Null, empty or blank text becomes '0'; anything else is returned untrimmed.
        if (s1 == null || s1.trim().equals(""))
        {
            return ("0");
        }

        return (s1);
    }

    public static final String nullToEmpty(String s1)
    {
        if (s1 == null)
        {
            return ("");
        }

        return (s1);
    }

    public final static String replace(String theString, String searchTerm, String replacement)
    {

        String returnString;

        int currentIndex;
        int lastIndex;
        int strLength;
        int i;
        int lengthTerm;

        returnString = "";
        currentIndex = 0;
        lastIndex = 0;

        strLength = theString.length();
        lengthTerm = searchTerm.length();

        // Each pass finds the next match from currentIndex, then copies the text since the
        // previous match plus the replacement. Setting i to strLength ends the loop once the tail
        // is copied. Example: replace('{OP} done', '{OP}', 'saved') matches at 0, moves on to
        // index 4, finds nothing more and appends ' done', giving 'saved done'. An empty input
        // gives an empty string.
        for (i = 0; i < strLength; i++)
        {

            currentIndex = theString.indexOf(searchTerm, currentIndex);

            if (currentIndex == -1)
            {
                returnString = returnString + theString.substring(lastIndex, strLength);
                i = strLength;
            }
            else
            {
                returnString = returnString + theString.substring(lastIndex, currentIndex) + replacement;
                // The -1 here and the currentIndex++ below together step exactly past the matched
                // term.
                currentIndex = currentIndex + lengthTerm - 1;
                lastIndex = currentIndex + 1;
            }
            currentIndex++;
        }

        return (returnString);
    }

    public final static String removeAll(String theString, String searchTerm)
    {

        String returnString;

        int currentIndex;
        int lastIndex;
        int strLength;
        int i;
        int lengthTerm;

        returnString = "";
        currentIndex = 0;
        lastIndex = 0;

        strLength = theString.length();
        lengthTerm = searchTerm.length();

        // Uses the same scan as replace but inserts nothing; for example, removeAll('A B C', ' ')
        // gives 'ABC'.
        for (i = 0; i < strLength; i++)
        {

            currentIndex = theString.indexOf(searchTerm, currentIndex);

            if (currentIndex == -1)
            {
                returnString = returnString + theString.substring(lastIndex, strLength);
                i = strLength;
            }
            else
            {
                returnString = returnString + theString.substring(lastIndex, currentIndex);
                currentIndex = currentIndex + lengthTerm - 1;
                lastIndex = currentIndex + 1;
            }
            currentIndex++;
        }

        return (returnString);
    }

    public final static String[] split(String theString, String delim, boolean returnDel)
    {

        String[] result;

        int currentIndex;
        int lastIndex;
        int strLength;
        int i;
        String temp;


        int j;
        int k;

        // Null and empty input both give null. Otherwise the array has countOccurrences plus one
        // slots, or twice the count plus one when delimiters are returned between pieces.
        if (theString == null)
        {
            return (null);
        }

        result = null;

        currentIndex = 0;
        lastIndex = 0;
        i = 0;
        temp = null;


        j = 0;
        k = 0;


        strLength = theString.length();

        if (strLength > 0)
        {


            j = countOccurrences(theString, delim);
            if (returnDel)
            {
                j += j;
            }
            j++;
            result = new String[j];
            k = result.length;

            // j is reused from here on as the write position in result
            j = 0;

            for (i = 0; i < strLength; i++)
            {

                currentIndex = theString.indexOf(delim, currentIndex);

                if (currentIndex == -1)
                {

                    temp = theString.substring(lastIndex, strLength);
                    i = strLength;
                }
                else
                {

                    temp = theString.substring(lastIndex, currentIndex);
                    currentIndex = currentIndex + delim.length() - 1;
                    lastIndex = currentIndex + 1;
                }

                // Empty pieces are stored as null. So 'a,,b' split on ',' gives 'a', null, 'b',
                // and 'a,' gives 'a', null.
                if (temp != null && temp.equals(""))
                {

                    temp = null;
                }
                result[j] = temp;
                // The j < k - 1 check keeps a delimiter from being written after the last piece.
                if (returnDel && j < (k - 1))
                {

                    j++;
                    result[j] = delim;
                }
                j++;
                currentIndex++;
            }

        }

        return result;
    }

    public final static int countOccurrences(String theString, String delim)
    {

        int count;
        int ret;

        ret = -1;
        count = 0;

        // Example: 'aaaa' searched for 'aa' counts 2, at 0 and 2, the same cuts split makes.
        while ((ret = theString.indexOf(delim, ret + 1)) >= 0)
        {
            count++;
            // matches don't overlap: the search goes on after this one, as split does
            if (delim.length() > 1)
            {
                ret = ret + delim.length() - 1;
            }
        }
        return count;
    }

    public final static String[] copyArray(
            String[] oldArray,
            int increment)
    {
        String[] result;
        Object[] tmp;

        int length;

        result = null;

        try
        {

            // Returns a new String array holding the old entries followed by increment nulls. A
            // non-positive increment still gives a new array of the same length. A null array, or
            // any exception, which is printed, gives null.
            if ((tmp = ArrayUtil.expandArray(oldArray, increment)) != null)
            {
                length = tmp.length;
                result = new String[length];
                for (int i = 0; i < length; i++)
                {
                    if (tmp[i] != null)
                    {
                        result[i] = (String) tmp[i];
                    }

                }
            }
        }
        catch (Exception e)
        {
            result = null;
            e.printStackTrace();
        }

        return (result);

    }

    /**
     * Sorts by comparing lower-cased strings and swapping neighbours. Each pass starts one before
     * the first swap of the previous pass and runs to the end. Sorting stops after a pass with no
     * swaps. Example: {'b', 'A'} becomes {'A', 'b'} because 'a' sorts before 'b'. An empty array
     * is left as is.
     */
    public final static void sortIgnoreCase(String args[])
    {

        int indL, pivotL, startL;
        int pos1, pos2;
        String strTmp;

        indL = 0;
        pivotL = args.length - 1;

        strTmp = null;

        while (indL < pivotL)
        {

            pos1 = pivotL;
            startL = indL;
            // args.length serves as a no-swap marker. Any swap lowers indL below pivotL, so
            // another pass runs.
            indL = args.length;
            for (pos2 = startL; pos2 < pos1; pos2++)
            {

                if (args[pos2].toLowerCase().compareTo(args[pos2 + 1].toLowerCase()) > 0)
                {

                    strTmp = args[pos2];
                    args[pos2] = args[pos2 + 1];
                    args[pos2 + 1] = strTmp;

                    if (pos2 < indL)
                    {

                        indL = pos2 - 1;
                        if (indL < 0)
                        {
                            indL = 0;
                        }
                    }
                    else
                    {
                        if (pos2 > pivotL)
                        {
                            pivotL = pos2 + 1;
                        }
                    }
                }
            }
        }
    }
}
