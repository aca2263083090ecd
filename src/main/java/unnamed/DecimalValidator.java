/*
 * Checks whether text is a valid number with at most a given count of fraction digits, in either
 * dot-decimal or comma-decimal notation, by testing its integer and fraction parts with isLong.
 */
package unnamed;

public final class DecimalValidator 
{

    /**
     * Surrounding whitespace is ignored. Null, empty or any text parseLong rejects gives false
     * instead of an exception.
     */
    public static boolean isLong(String num)
    {
        boolean result;

        try 
        {

            Long.parseLong(num.trim());
            result = true;
        } 
        catch (Throwable e) 
        {

            result = false;
        }

        return (result);
    }

    /*
    * Checks a string for valid numeric data
    */
    public static boolean isValidDecimal(
            String cdvalue,
            boolean dotAsDecimal,
            int placesOfDecimal) 
    {

        
        String strippedLong, fract;
        int fractNum, strippedLen, lpos;
        boolean retval;

        retval = true;
        lpos = 0;
        fractNum = 0;


        try 
        {

            cdvalue = cdvalue.trim();
            // A non-positive fraction count is rejected outright, because every accepted value is
            // padded to exactly that many fraction digits.
            if (placesOfDecimal <= 0) 
            {
                retval = false;
            }

            if (retval == true) 
            {

                // Adjacent separators of either kind are rejected, as is a space anywhere inside
                // the trimmed text.
                if (cdvalue.indexOf(",,") >= 0 || cdvalue.indexOf("..") >= 0 || cdvalue.indexOf(",.") >= 0 || cdvalue.indexOf(".,") >= 0 || cdvalue.trim().indexOf(" ") > 0 ) 
                {
                    retval = false;
                } 
                else 
                {

                    // A whole number gets a separator and placesOfDecimal zeros appended, so '12'
                    // with two places becomes '12.00' and then goes through the same checks as any
                    // other value.
                    if (dotAsDecimal == true && cdvalue.indexOf(".") < 0 || dotAsDecimal == false && cdvalue.indexOf(",") < 0) 
                    {

                        cdvalue = cdvalue + (dotAsDecimal == true ? "." : ",") + StringUtil.repeat("0", placesOfDecimal);
                    }
                }
            }

            
                if (retval == true && (dotAsDecimal == true && StringUtil.countOccurrences(cdvalue, ".") > 1 || dotAsDecimal == false && StringUtil.countOccurrences(cdvalue, ",") > 1)) 
                {
                    retval = false;
                } 
                else if (retval == true) 
                {

                    strippedLong = cdvalue;
                    strippedLen = cdvalue.length();

                    // The separator that is not the decimal mark counts as grouping and is removed
                    // wherever it stands; in comma notation the decimal comma then becomes a dot.
                    // Example: '1.234,5' in comma notation with two places gives '1234,5', then
                    // '1234.5'. The fraction '5' is padded to '50', and both '1234' and '50'
                    // parse, so the result is true.
                    if (dotAsDecimal == false) 
                    {
                        strippedLong = StringUtil.removeAll(cdvalue, ".");
                        strippedLen = strippedLong.length();
                        strippedLong = StringUtil.replace(strippedLong, ",", ".");
                    }
                    else
                    {
                        strippedLong = StringUtil.removeAll(cdvalue, ",");
                        strippedLen = strippedLong.length();
                    }

                    lpos = strippedLong.indexOf(".");
                    fract = strippedLong.substring(lpos + 1, strippedLen);
                    fractNum = fract.length();

                    // If fractional numbers are longer than specified,
                    // then it is invalid.

                    if (fractNum > placesOfDecimal) 
                    {
                        retval = false;
                    } 
                    else 
                    {

                        if (fractNum < placesOfDecimal) 
                        {
                            strippedLong = strippedLong + StringUtil.repeat("0", (placesOfDecimal - fractNum));
                            strippedLen = strippedLong.length();
                        }

                        // Both sides must parse as long. A leading separator such as '.5'
                        // therefore fails because its integer part is empty, while a sign as in
                        // '-1.5' passes.
                        retval = isLong(strippedLong.substring(0, lpos)) && isLong(strippedLong.substring(lpos + 1));
                    }
                }
            
        } 
        catch (Throwable e) 
        {

            retval = false;
        }

        return (retval);
    }
}
