/*
 * Grows an object array by copying it into a new array with increment extra null slots at the end.
 * A null array gives null, and a non-positive increment returns the same array object.
 */
package unnamed;

public final class ArrayUtil
{

    public static final Object[] expandArray(Object[] oldArray, int increment)
    {
        Object[] newArray;
        int length;
        try
        {
            newArray = null;
            if (oldArray != null && increment > 0)
            {
                length = oldArray.length;
                newArray = new Object[length + increment];
                System.arraycopy(oldArray, 0, newArray, 0, length);
            }
            else if (oldArray != null)
            {
                newArray = oldArray;
            }

        }
        catch (Exception e)
        {
            newArray = null;
        }

        return (newArray);
    }
}
