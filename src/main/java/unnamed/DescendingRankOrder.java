package unnamed;

/**
* This ordering sorts list entries by value from highest to lowest
*/
final class DescendingRankOrder implements Ordering
{
    public final int compare(Object a, Object b)
    {
        int aValue, bValue;
        aValue = Integer.parseInt(((MenuItem) a).code);
        bValue = Integer.parseInt(((MenuItem) b).code);
        if (aValue < bValue)
        {
                return 1;
        }
        if (aValue == bValue)
        {
                return 0;
        }
        return -1;
    }
}
