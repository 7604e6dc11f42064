/**
 * Exposes a shared constant table of seven two-element integer pairs.
 */
interface PositionTable {
    /**
     * Interface fields are implicitly public static final; array elements remain assignable.
     */
    int[][] positions = {
        {30,70},
        {50,110},
        {190,90},
        {110,120},
        {25,160},
        {100,190},
        {178,190},
    };

}
