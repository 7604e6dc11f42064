final class ScriptBlock {
    boolean awaitsChoice = false;

    boolean passThrough = false;

    /** Executable script nodes. */
    ExpressionEvaluator[] nodes;

    /** Target node index for each condition. */
    short[] indices;

    /** Conditions to evaluate for branching. */
    ExpressionEvaluator[][] conditions;

    /** Evaluation result for each condition. */
    boolean[] results;

    /** Number of conditions that evaluated to true. */
    int trueCount;

    /** Owner dialog navigation engine. */
    DialogNavigator owner;

    /**
     * Constructs a ScriptBlock with the given owner engine.
     * @param owner the owning DialogNavigator
     */
    ScriptBlock(DialogNavigator owner)
    {
        this.owner = owner;
    }

    /**
     * Evaluates all conditions and updates true count and results,
     * then runs the nodes with writes enabled.
     */
    final void evaluate()
    {
        trueCount = 0;
        if (results != null)
        {
            for (int i = 0; i < results.length; i++)
            {
                // A null condition list counts as true; conditions run with writes enabled, so
                // they can change navigator state.
                results[i] = (conditions[i] == null || ExpressionEvaluator.runWithWrites(conditions[i]));
                if (results[i])
                {
                    trueCount++;
                }
            }
        }

        // Nodes run after every condition is evaluated, so conditions see state from before this
        // block's nodes.
        runAndCommit();
    }

    /**
     * Runs the nodes with writes enabled.
     */
    final void runAndCommit()
    {
        ExpressionEvaluator.runWithWrites(nodes);
    }

    /**
     * Runs the nodes without writing any values.
     */
    final void runPreview()
    {
        ExpressionEvaluator.runReadOnly(nodes);
    }

    /**
     * Finds a target block based on the given true-count index.
     * Iterates through conditions and selects the block for the matching true-branch
     * at the given position (choice).
     *
     * @param choice the index in the true-branch sequence
     * @return the target ScriptBlock for jumping
     */
    final ScriptBlock findBlock(int choice)
    {
        if (results == null)
        {
            return null;
        }
        
        int falseCount = 0;
        int i = 0;

        // Scan through results, counting matches for the true-branch index
        do
        {
            if (!results[i])
            {
                falseCount++;
            }
        } while (++i < results.length && (i - 1 - falseCount) < choice);

        // i ended pointing one past the matched entry (due to do-while then ++i)
        if (indices[i - 1] >= 0 && results[i - 1])
        {
            return owner.getNode(indices[i - 1]);
        }
        return null;
    }
}
