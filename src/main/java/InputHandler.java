/**
 * Holds one shared constant table of seven integer pairs for implementers.
 */
interface InputHandler
{

    // Seven coordinate pairs
    int[][] DEFAULT_TABLE = {
        {26, 50},
        {37, 90},
        {132, 60},
        {114, 83},
        {25, 130},
        {81, 131},
        {140, 134}
    };
}
