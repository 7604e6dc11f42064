final class BlockReference
{

    /** Initially -1. */
    int line;

    /** Index of target block in the owner's node list (-1 by default). */
    int blockIndex;

    /** Reference to the owning dialog engine. */
    DialogNavigator owner;

    /**
     * Constructs a BlockReference with default (empty) values.
     */
    BlockReference()
    {
        // -1 means unset; getBlock() passes blockIndex straight to owner.getNode.
        line = -1;
        blockIndex = -1;
    }

    /**
     * Returns the script block at this reference's block index in the node list.
     * @return the referenced ScriptBlock
     */
    final ScriptBlock getBlock()
    {
        return owner.getNode(blockIndex);
    }
}
