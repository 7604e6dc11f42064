interface GameConstants
{

    /**
     * Both values are read once, when the interface is first initialized.
     */
    int slideStep = GameEngine.toFixed(2);
    int probeStep = GameEngine.toFixed(12);
}
