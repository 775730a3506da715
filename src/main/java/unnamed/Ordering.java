package unnamed;

/**
 * Order of two entries for CryptoUtil.sort: negative, 0 or positive
 */
interface Ordering {

    public abstract int compare(Object a, Object b);
}
