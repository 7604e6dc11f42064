/**
 * Walks a loaded tree of script blocks, starting from labels that map line ids to blocks.
 */
public class DialogNavigator {

    private ScriptBlock[] nodes;

    protected ScriptBlock currentNode;

    private ScriptBlock startNode;

    private BlockReference[] labels;

    private BlockReference currentLabel;

    protected int resumeIndex;

    boolean[] boolFlags = new boolean[1];

    int[] intParams = new int[1];

    boolean enabled = true;

    int[] allowedFunctions;

    DialogNavigator() {
    }

    void reset() {

        nodes = null;
        labels = null;
        currentNode = null;
        currentLabel = null;
        // -1 means no label to return to, so advance stops at the end of a branch.
        resumeIndex = -1;
    }

    final void load(final int entry) {

        reset();
        GameEngine.seekEntry(entry);

        short nodeCount;
        // A count of zero or less leaves no nodes; getNode then reads nodes.length, so it needs
        // the node array to exist.
        if ((nodeCount = (short) GameEngine.readShort()) <= 0) {
            nodes = new ScriptBlock[0];
        } else {
            nodes = new ScriptBlock[nodeCount];
            for (int j = 0; j < nodeCount; j++) {
                nodes[j] = new ScriptBlock(this);
            }

            for (int k = 0; k < nodeCount; k++) {
                // This leading short is read and dropped to keep the stream in step.
                GameEngine.readShort();
                nodes[k].awaitsChoice = GameEngine.readByte() != 0;
                nodes[k].passThrough = GameEngine.readByte() != 0;
                nodes[k].nodes = ExpressionEvaluator.load(nodes[k].owner);

                int branchCount;
                // Blocks with no branch count keep null branch arrays.
                if ((branchCount = GameEngine.readByte()) > 0) {
                    nodes[k].trueCount = 0;
                    nodes[k].indices = new short[branchCount];
                    nodes[k].conditions = new ExpressionEvaluator[branchCount][];
                    nodes[k].results = new boolean[branchCount];
                    for (int n = 0; n < branchCount; n++) {
                        nodes[k].indices[n] = (short) GameEngine.readShort();
                        nodes[k].conditions[n] = ExpressionEvaluator.load(nodes[k].owner);
                    }
                }
            }
        }
        // The start node index comes after all nodes; an index out of range gives null.
        startNode = getNode((short) GameEngine.readShort());

        int labelCount;
        if ((labelCount = GameEngine.readByte()) <= 0) {
            labels = null;
        } else {
            labels = new BlockReference[labelCount];
            for (int j = 0; j < labelCount; j++) {
                labels[j] = new BlockReference();
                labels[j].line = GameEngine.readInt();
                labels[j].blockIndex = (short) GameEngine.readShort();
                labels[j].owner = this;
            }
        }
    }

    void enterLabel(final int labelId) {

        // The start node runs only when no resume index is set.
        if (startNode != null && resumeIndex < 0) {
            startNode.runAndCommit();
        }

        BlockReference labelRef = null;
        // labels must be loaded and labelId must match one, or the lookup below fails on null.
        for (int i = 0; i < labels.length; i++) {
            if (labelId == labels[i].line) {
                labelRef = labels[i];
                break;
            }
        }

        currentLabel = labelRef;
        currentNode = null;

        ScriptBlock block = currentLabel.getBlock();
        // Follows first children through changed blocks, evaluating each, and stops at the first
        // unchanged one.
        while (block != null && block.passThrough) {
            currentNode = block;
            currentNode.evaluate();

            block = currentNode.findBlock(0);
        }
        resumeIndex = -1;
    }

    final boolean advance() {

        if (currentLabel == null) {
            return false;
        }

        // Loops until an evaluated node reports it is unchanged; true means a node is ready to
        // run.
        while (true) {
            if (currentNode == null) {
                currentNode = currentLabel.getBlock();
                if (currentNode == null) {
                    return false;
                }

            } else {
                if (!currentNode.awaitsChoice) {
                    final ScriptBlock block;
                    if ((block = currentNode.findBlock(0)) == null) {
                        // At the end of a branch, a positive resumeIndex jumps back into that
                        // label, and the loop goes on.
                        if (resumeIndex > 0) {
                            enterLabel(resumeIndex);
                            // A label whose first block is unchanged or missing leaves no current
                            // node; the loop's first step then takes that block.
                            if (currentNode == null) {
                                continue;
                            }

                        } else {
                            return false;
                        }
                    } else {
                        currentNode = block;
                    }

                } else {
                    return false;
                }
            }

            currentNode.evaluate();
            if (!currentNode.passThrough) {
                break;
            }
        }
        return true;
    }

    final void executeCurrent() {

        currentNode.runPreview();
    }

    final ScriptBlock getNode(final int index) {

        if (index >= 0 && index < nodes.length) {
            return nodes[index];
        }
        return null;
    }

    void executeFunction(final int index, final int[] args, final boolean isTrue) {

        new StringBuffer()
                .append(">>>> Error: ExecuteFunction() - Missing Function Definition for ID: ")
                .append(index);
    }
}
