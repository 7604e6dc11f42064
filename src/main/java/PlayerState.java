/**
 * The player's totals that the dialog scripts set and read (MenuModel.executeFunction): level,
 * xp with its cap maxXp and base baseXp, gold, health (kept within 0 to 100 there) and
 * defaultStatValue.
 */
final class PlayerState
{
    static int level;
    static int xp;
    static int maxXp;
    static int baseXp;
    static int gold;
    static int health;
    static int defaultStatValue;
}
