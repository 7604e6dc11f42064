interface WaypointTable
{

    // Three coordinate pairs
    int[][] waypoints = {
        {88, 193},
        {25, 193},
        {151, 193}
    };
}
