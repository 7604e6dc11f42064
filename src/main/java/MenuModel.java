/**
 * Runs dialog script commands against game state and keeps a per-command cache of the last
 * arguments, which callers read back to preview what each choice would do.
 */
public final class MenuModel extends DialogNavigator {

    /**
     * Static, so it is shared by all runners; only probeOptionValues sets it, and only around each
     * block run.
     */
    private static boolean probing = false;

    private int[][] cacheArrays;

    // When not -1, only the function with this id is executed.
    private static int filterId;

    MenuModel() {

        // Every slot index used here, 0 to 31, must stay below this size; the cache is indexed
        // directly by function id.
        cacheArrays = new int[32][];
    }

    final void reset() {

        super.reset();
        // Clears the cached values after the base reset so previews from the old script are not
        // read later.
        resetCache();
    }

    final void enterLabel(final int labelId) {

        // The cache is zeroed and the filter cleared before the base class runs the label's entry
        // blocks, so only commands from the new label fill it.
        resetCache();
        super.enterLabel(labelId);
    }

    final int getTextId() {

        if (cacheArrays[4] != null) {
            return cacheArrays[4][0];
        } else {
            return -1;
        }
    }

    /**
     * With commit false, a command may still fill the cache, so previews can run a block without
     * changing player totals; the filter check in each case drops every id but filterId.
     */
    final void executeFunction(final int functionId, final int[] args, final boolean commit) {

        switch (functionId) {
            case 0:
                if (filterId != -1 && functionId != filterId) {
                    return;
                }

                // Function 0 writes to slot 22 and function 3 to slot 21, so ids 21 and 22 share
                // those slots with their own commands.
                storeCache(22, args);
                return;
            case 1:
            case 4:
            case 18:
            case 21:
            case 22:
            case 23:
            case 28:
                if (filterId != -1 && functionId != filterId) {
                    return;
                }

                // While probing, these selection commands are not cached, so a probe fills only
                // the slot it reads back.
                if (probing) {
                    /* selection results are cached only when not probing */
                    return;
                }
                storeCache(functionId, args);
                return;
            // After its filter check, id 2 runs the id 15 check as well; with a filter set, id 2
            // then always returns there, as 2 never equals a filter that passed the first check.
            case 2:
                if (filterId != -1 && functionId != filterId) {
                    return;
                }
                // falls through
            case 15:
                if (filterId != -1 && functionId != filterId) {
                    return;
                }
                break;
            case 3:
                if (filterId != -1 && functionId != filterId) {
                    return;
                }

                storeCache(21, args);
                return;
            case 5:
                if (filterId != -1 && functionId != filterId) {
                    return;
                }

                if (commit) {
                    return;
                }
                break;
            case 6:
                if (filterId != -1 && functionId != filterId) {
                    return;
                }

                PlayerState.level = args[0];
                return;
            case 7:
                if (filterId != -1 && functionId != filterId) {
                    return;
                }

                // The value is kept in intParams[0] within 0 to 100; for example 90 plus 25 gives
                // 100, and 10 minus 30 gives 0.
                storeCache(functionId, args);
                this.intParams[0] += args[0];
                this.intParams[0] = 0 > this.intParams[0] ? 0 : this.intParams[0];
                this.intParams[0] = 100 < this.intParams[0] ? 100 : this.intParams[0];
                // xp is changed only on commit and kept between 0 and maxXp.
                if (commit) {
                    PlayerState.xp += args[0];
                    PlayerState.xp = ((PlayerState.xp < 0) ? 0 : PlayerState.xp);
                    PlayerState.xp = ((PlayerState.maxXp < PlayerState.xp) ? PlayerState.maxXp : PlayerState.xp);
                    // The committed value is the mood the conversation's HUD bar eases to.
                    Actor2.energyBase = PlayerState.xp;
                    return;
                }
                break;
            case 8:
                if (filterId != -1 && functionId != filterId) {
                    return;
                }

                if (commit) {
                    try {
                        // The second argument is read only when playSound returns false, so this
                        // command needs two arguments.
                        if (!GameEngine.playSound(args[0])) {
                            new StringBuffer()
                                    .append("playSound : ")
                                    .append(args[1]);
                        }
                        return;
                    } catch (Exception e) {

                        new StringBuffer()
                                .append("ExecuteFunction[DIA_COMMANDS.PLAYSOUND]-> ")
                                .append(e.toString());
                        return;
                    }
                }
                break;
            case 9:
                if (filterId != -1 && functionId != filterId) {
                    return;
                }

                storeCache(functionId, args);
                if (commit) {
                    PlayerState.gold += args[0];
                    return;
                }
                break;
            case 10:
                if (filterId != -1 && functionId != filterId) {
                    return;
                }
                break;
            case 11:
                if (filterId != -1 && functionId != filterId) {
                    return;
                }

                PlayerState.maxXp = args[0];
                return;
            case 12:
                return;
            case 13:
                if (filterId != -1 && functionId != filterId) {
                    return;
                }

                PlayerState.xp = args[0];
                PlayerState.baseXp = args[0];
                Actor2.energyBase = PlayerState.xp;
                return;
            case 14:
                if (filterId != -1 && functionId != filterId) {
                    return;
                }

                // The delta is cached even without commit; this is the slot probeOptionValues
                // reads.
                storeCache(functionId, args);
                if (commit) {
                    PlayerState.health += args[0];

                    // Each committed health change is counted as positive, zero or negative by the
                    // sign of the delta, before the result is clamped to 0 to 100.
                    if (args[0] > 0) {
                        GameEngine.bonusTime++;
                    } else if (args[0] == 0) {
                        GameEngine.frameCount3++;
                    } else {
                        GameEngine.enemyScore++;
                    }
                    PlayerState.health = PlayerState.health < 0 ? 0 : PlayerState.health;
                    PlayerState.health = 100 < PlayerState.health ? 100 : PlayerState.health;
                    // The committed value is the relationship the HUD marker moves to.
                    Actor2.barTarget = PlayerState.health;
                    return;
                }
                break;
            case 16:
                if (filterId != -1 && functionId != filterId) {
                    return;
                }
                break;
            case 17:
                // Ids 17, 24 and 25 skip the filter and the cache and always set the functionResult
                // value.
                ExpressionEvaluator.setFunctionResult(PlayerState.level);
                return;
            case 20:
                if (filterId != -1 && functionId != filterId) {
                    return;
                }

                if (commit) {
                    GameEngine.forcedTipId = args[0];
                    return;
                }
                break;
            case 24:
                // args[0] indexes GameEngine.scriptVars directly, with no bounds check here.
                ExpressionEvaluator.setFunctionResult(GameEngine.scriptVars[args[0]]);
                return;
            case 25:
                ExpressionEvaluator.setFunctionResult(PlayerState.xp);
                return;
            case 26:
                if (filterId != -1 && functionId != filterId) {
                    return;
                }

                GameEngine.messageSpeed = args[0];
                return;
            case 27:
                return;
            case 29:
                if (filterId != -1 && functionId != filterId) {
                    return;
                }

                PlayerState.defaultStatValue = args[0];
                return;
            case 31:
                if (filterId != -1 && functionId != filterId) {
                    return;
                }

                if (commit) {
                    try {
                        Actor.stopAll();
                        return;
                    } catch (Exception e) {

                        new StringBuffer()
                                .append("ExecuteFunction[DIA_COMMANDS.STOPSOUND]-> ")
                                .append(e.toString());
                        return;
                    }
                }
                break;
            default:
                new StringBuffer()
                        .append(">>>> Error: ExecuteFunction() - Missing Function Definition for ID: ")
                        .append(functionId);
                break;
        }
    }

    /**
     * Leaves the slot holding exactly one zero, so a command that does not run still reads back as
     * 0.
     */
    private void clearSlot(final int slot) {

        if (cacheArrays[slot] == null || cacheArrays[slot].length != 1) {
            cacheArrays[slot] = new int[1];
        }

        cacheArrays[slot][0] = 0;
    }

    /**
     * The slot is reused when its length matches, else replaced; callers get their own copies
     * through copyCache.
     */
    private void storeCache(final int slot, final int[] values) {

        if (cacheArrays[slot] == null || cacheArrays[slot].length != values.length) {
            cacheArrays[slot] = new int[values.length];
        }

        try {
            GameEngine.copyArray(values, cacheArrays[slot], values.length);
        } catch (Exception e) {
            new StringBuffer()
                    .append("SetCacheArray: ")
                    .append(e.toString());
        }
    }

    final int getFlags() {

        return getCacheValue(18, 0);
    }

    /**
     * An empty slot or an index past its end gives 0, not an error.
     */
    final int getCacheValue(final int slot, final int index) {

        if (cacheArrays[slot] != null && cacheArrays[slot].length > index) {
            return cacheArrays[slot][index];
        }

        return 0;
    }

    private int[] copyCache(final int slot) {

        if (cacheArrays[slot] == null) {
            return null;
        }

        final int[] array = new int[cacheArrays[slot].length];

        try {
            GameEngine.copyArray(cacheArrays[slot], array, array.length);
        } catch (Exception e) {
            new StringBuffer()
                    .append("GetCacheArray: ")
                    .append(e.toString());
        }

        return array;
    }

    private void resetCache() {

        // Clearing the filter here means every later command runs again until filterId is set.
        filterId = -1;
        for (int i = 0; i < cacheArrays.length; i++) {
            // Arrays are zeroed but kept, so slot lengths stay the same across resets.
            if (cacheArrays[i] != null) {
                for (int j = 0; j < cacheArrays[i].length; j++) {
                    cacheArrays[i][j] = 0;
                }
            }
        }
    }

    /**
     * For each choice the slot is cleared, the choice's block is run without commit, and the first
     * cached value is taken, or 0 if none. The current node is then run once itself.
     */
    final int[] getColumn(final int slot) {

        if (currentNode == null || !currentNode.awaitsChoice) {
            return null;
        }

        final int[] v = new int[currentNode.trueCount];

        int n = 0;
        for (int i = 0; i < currentNode.trueCount; i++) {
            clearSlot(slot);

            currentNode.findBlock(i).runPreview();

            if (copyCache(slot) != null) {
                v[n++] = copyCache(slot)[0];
            } else {
                v[n++] = 0;
            }
        }
        currentNode.runPreview();
        return v;
    }

    final int[] probeOptionValues() {

        if (currentNode == null || !currentNode.awaitsChoice) {
            return null;
        }

        final int[] v = new int[currentNode.trueCount];

        int n = 0;
        for (int i = 0; i < currentNode.trueCount; i++) {
            clearSlot(14);

            // Set only for the block run, so the selection commands leave slot 14 alone.
            probing = true;
            currentNode.findBlock(i).runPreview();
            probing = false;

            if (copyCache(14) != null) {
                v[n++] = copyCache(14)[0];
            } else {
                v[n++] = 0;
            }
        }
        return v;
    }

    final int getOptionCount() {

        if (currentNode == null || !currentNode.awaitsChoice) {
            return 0;
        }

        // In compact mode at most three choices are offered.
        return (GameEngine.compactMode && currentNode.trueCount > 3) ? 3 : currentNode.trueCount;
    }

    final void select(final int option) {

        if (currentNode != null && option >= 0 && option < currentNode.trueCount) {
            if (currentNode.awaitsChoice) {
                currentNode.findBlock(option).runPreview();
            }
        }
    }

    final boolean choose(final int index) {

        // Moves into the chosen child and evaluates it; false leaves the current node unchanged.
        if (currentNode != null && currentNode.awaitsChoice == true && index >= 0 && index < currentNode.trueCount) {
            currentNode = currentNode.findBlock(index);
            currentNode.evaluate();
            return true;
        }
        return false;
    }
}
