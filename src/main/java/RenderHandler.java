interface RenderHandler
{

    // Three coordinate pairs
    int[][] anchors = {
        {88, 193},
        {25, 193},
        {151, 193}
    };
}
