interface GameConstants
{

    /**
     * Both values are read once, when the interface is first initialized.
     */
    int firstValue = GameEngine.readConstant(2);
    int secondValue = GameEngine.readConstant(12);
}
