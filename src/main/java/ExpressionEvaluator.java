final class ExpressionEvaluator {
    private int[] tokens;
    private int[] stack;
    private int stackTop = 0;
    private boolean writeMode;
    private static final int TRUE_VALUE = 1;
    private static final int FALSE_VALUE = 0;
    private static int functionResult = 0;
    private DialogNavigator context;

    static ExpressionEvaluator[] load(DialogNavigator context)
    {
        int count;
        if ((count = GameEngine.readByte()) <= 0)
        {
            return null;
        }

        ExpressionEvaluator[] evaluators = new ExpressionEvaluator[count];
        for (int i = 0; i < count; i++)
        {
            evaluators[i] = new ExpressionEvaluator();
            ExpressionEvaluator ev = evaluators[i];

            ev.context = context;
            // The count is sign-extended from 16 bits; zero or negative leaves tokens null, and
            // such an evaluator always evaluates to true.
            int tokenCount = (short)GameEngine.readShort();
            ev.tokens = null;

            if (tokenCount > 0)
            {
                ev.tokens = new int[tokenCount];
                // The stack is as long as the token list, which bounds the depth of any postfix
                // sequence.
                ev.stack = new int[ev.tokens.length];

                if (ev.tokens != null)
                {
                    for (int j = 0; j < ev.tokens.length; j++)
                    {
                        ev.tokens[j] = GameEngine.readInt();
                    }
                }
            }
        }

        return evaluators;
    }

    static boolean runReadOnly(ExpressionEvaluator[] evaluators)
    {
        if (evaluators == null)
        {
            return true;
        }

        boolean result = true;
        for (int i = 0; i < evaluators.length; i++)
        {
            ExpressionEvaluator self = evaluators[i];
            self.writeMode = false;
            // Every evaluator runs even after a false one, because evaluate() comes before the &&
            // and is not short-circuited.
            result = self.evaluate() && result;
        }

        return result;
    }
    
    static boolean runWithWrites(ExpressionEvaluator[] evaluators)
    {
        if (evaluators == null)
        {
            return true;
        }

        boolean result = true;
        for (int i = 0; i < evaluators.length; i++)
        {
            ExpressionEvaluator self = evaluators[i];
            self.writeMode = true;
            result = self.evaluate() && result;
        }

        return result;
    }
    
    /**
     * Runs tokens in postfix order. Bit 30 marks an operator; with bits 29 and 30 both set it is a
     * function call that takes its argument count from bits 16-23.
     */
    private boolean evaluate()
    {
        if (tokens == null)
        {
            return true;
        }

        this.stackTop = 0;

        for (int i = 0; i < this.tokens.length; i++)
        {
            int token = this.tokens[i];
            if (isOperator(token))
            {
                if ((token & 0x60000000) == 0x60000000)
                {
                    ExpressionEvaluator eval = this;
                    int opcode = getOpcode(token);
                    int param = token >> 16;
                    int paramCount = param & 0xFF;
                    // functionResult defaults to true; executeFunction may replace it through setFunctionResult
                    // before the result is pushed.
                    functionResult = TRUE_VALUE;
    
                    DialogNavigator nav = eval.context;
                    int[] funcParams = new int[paramCount];

                    int argIndex = paramCount - 1;
                    for (int j = 0; j < paramCount; j = j + 1)
                    {
                        // Arguments are popped in reverse, so funcParams ends up in source order.
                        funcParams[(argIndex--)] = valueOf(pop());
                    }
    
                    boolean writeMode = eval.writeMode;

                    // Functions run when nav.enabled is true, or when the opcode appears in
                    // nav.allowedFunctions.
                    boolean allowed = nav.enabled;
                    for (int ei = 0; !allowed && nav.allowedFunctions != null && ei < nav.allowedFunctions.length; ei++)
                    {
                        allowed = nav.allowedFunctions[ei] == opcode;
                    }

                    if (allowed)
                    {
                        nav.executeFunction(opcode, funcParams, writeMode);
                    }

                    eval.push(eval.functionResult);
                } else {
                    int opcode;
                    // Unary operators: 5 is logical not on booleans; 30, 25 and 23 apply to
                    // integers, where 30 gives -v-1, the same as ~v.
                    if ((opcode = getOpcode(token)) == 5 || opcode == 30 || opcode == 23 || opcode == 25)
                    {
                        ExpressionEvaluator eval = this;

                        int operand = eval.pop();
                        int result = 0;
                        boolean matched = true;
                        if (ExpressionEvaluator.isBoolean(operand))
                        {
                            if (opcode == 5)
                            {
                                result = (eval.valueOf(operand) == 0) ? TRUE_VALUE : FALSE_VALUE;
                            } else {
                                matched = false;
                            }
                        } else if (ExpressionEvaluator.isInteger(operand))
                        {
                            if (opcode == 30)
                            {
                                result = -eval.valueOf(operand) - 1;

                                // Integer results are retagged: bits 28-30 are cleared and bit 28
                                // is set, so the value stays a variable-typed integer.
                                result &= 0x8fffffff;
                                result |= 0x10000000;
                            } else if (opcode == 25) {
                                result = -eval.valueOf(operand);

                                result &= 0x8fffffff;
                                result |= 0x10000000;
                            } else if (opcode == 23) {
                                result = operand;
                            } else {
                                matched = false;
                            }
                        }
                        else
                        {
                            matched = false;
                        }

                        if (!matched)
                        {
                            StringBuffer sb = new StringBuffer()
                                    .append(">>>> Error: EvaluateUnaryOperator() - Invalid DIA data type or operator: ")
                                    .append(opcode);
                            // An unsupported type or operator pushes 1 so the stack stays
                            // balanced; the message string is built but never output.
                            result = 1;
                        }
                        eval.push(result);
                    } else if (opcode == 16) {
                        ExpressionEvaluator eval = this;
                        int falseValue = eval.pop();
                        int trueValue = eval.pop();
                        int condition;
                        int result;
                        // Pop order is false branch, true branch, then the condition; the
                        // condition must be boolean-typed.
                        if (ExpressionEvaluator.isBoolean(condition = eval.pop()) && opcode == 16)
                        {
                            result = (eval.valueOf(condition) != ExpressionEvaluator.getOpcode(FALSE_VALUE)) ? trueValue : falseValue;
                        } else {
                            StringBuffer sb2 = new StringBuffer()
                                    .append(">>>> Error: EvaluateTernaryOperator() - Invalide DIA data type or operator: ")
                                    .append(opcode);
                            result = 1;
                        }
                        eval.push(result);
                    } else {
                        ExpressionEvaluator eval = this;
                        int right = eval.pop();
                        // right operand is popped first and the left then, since the right is pushed
                        // last.
                        int left = eval.pop();

                        int result = 0;
                        boolean matched = true;
                        if (ExpressionEvaluator.isBoolean(right) && ExpressionEvaluator.isBoolean(left))
                        {
                            int rightValue = eval.valueOf(right);
                            boolean rightFlag = rightValue != 0;
                            int leftValue = eval.valueOf(left);
                            boolean leftFlag = leftValue != 0;

                            if (opcode == 22)
                            {
                                result = (leftFlag && rightFlag) ? TRUE_VALUE : FALSE_VALUE;
                            } else if (opcode == 1) {
                                result = (leftFlag || rightFlag) ? TRUE_VALUE : FALSE_VALUE;
                            } else if (opcode == 19) {
                                result = (leftFlag == rightFlag) ? TRUE_VALUE : FALSE_VALUE;
                            } else if (opcode == 4) {
                                result = (leftFlag != rightFlag) ? TRUE_VALUE : FALSE_VALUE;
                            } else if (opcode == 14 && isReference(left)) {
                                result = eval.assignValue(left, rightFlag ? 1 : 0);
                            } else {
                                matched = false;
                            }
                        } else if (isInteger(right) && isInteger(left)) {
                            int rightValue = eval.valueOf(right);
                            int leftValue = eval.valueOf(left);

                            if (opcode == 19)
                            {
                                result = (leftValue == rightValue) ? TRUE_VALUE : FALSE_VALUE;
                            } else if (opcode == 4) {
                                result = (leftValue != rightValue) ? TRUE_VALUE : FALSE_VALUE;
                            } else if (opcode == 17) {
                                result = (leftValue > rightValue) ? TRUE_VALUE : FALSE_VALUE;
                            } else if (opcode == 0) {
                                result = (leftValue >= rightValue) ? TRUE_VALUE : FALSE_VALUE;
                            } else if (opcode == 15) {
                                result = (leftValue < rightValue) ? TRUE_VALUE : FALSE_VALUE;
                            } else if (opcode == 2) {
                                result = (leftValue <= rightValue) ? TRUE_VALUE : FALSE_VALUE;
                            } else if (opcode == 9) {
                                result = leftValue + rightValue;
                                result &= 0x8fffffff;
                                result |= 0x10000000;
                            } else if (opcode == 11) {
                                result = leftValue - rightValue;
                                result &= 0x8fffffff;
                                result |= 0x10000000;
                            } else if (opcode == 10) {
                                result = leftValue * rightValue;
                                result &= 0x8fffffff;
                                result |= 0x10000000;
                            } else if (opcode == 12) {
                                // A zero right operand throws ArithmeticException here and in the
                                // other / and % branches.
                                result = leftValue / rightValue;
                                result &= 0x8fffffff;
                                result |= 0x10000000;
                            } else if (opcode == 6) {
                                result = leftValue % rightValue;
                                result &= 0x8fffffff;
                                result |= 0x10000000;
                            } else if (opcode == 8) {
                                result = leftValue & rightValue;
                                result &= 0x8fffffff;
                                result |= 0x10000000;
                            } else if (opcode == 28) {
                                result = leftValue | rightValue;
                                result &= 0x8fffffff;
                                result |= 0x10000000;
                            } else if (opcode == 24) {
                                result = leftValue ^ rightValue;
                                result &= 0x8fffffff;
                                result |= 0x10000000;
                            } else if (opcode == 14 && isReference(left)) {
                                result = eval.assignValue(left, rightValue);
                            } else if (opcode == 29 && isReference(left)) {
                                result = eval.assignValue(left, leftValue + rightValue);
                            } else if (opcode == 27 && isReference(left)) {
                                result = eval.assignValue(left, leftValue - rightValue);
                            } else if (opcode == 21 && isReference(left)) {
                                result = eval.assignValue(left, leftValue & rightValue);
                            } else if (opcode == 20 && isReference(left)) {
                                result = eval.assignValue(left, leftValue | rightValue);
                            } else if (opcode == 7 && isReference(left)) {
                                result = eval.assignValue(left, leftValue ^ rightValue);
                            } else if (opcode == 18 && isReference(left)) {
                                result = eval.assignValue(left, leftValue * rightValue);
                            } else if (opcode == 26 && isReference(left)) {
                                result = eval.assignValue(left, leftValue / rightValue);
                            } else if (opcode == 3 && isReference(left)) {
                                result = eval.assignValue(left, leftValue % rightValue);
                            } else {
                                matched = false;
                            }
                        }
                        else
                        {
                            matched = false;
                        }

                        if (!matched)
                        {
                            StringBuffer sb3 = new StringBuffer()
                                    .append(">>>> Error: EvaluateBinaryOperator() - Invalid DIA data type or operator: ")
                                    .append(opcode);
                            result = 1;
                        }

                        eval.push(result);
                    }                 
                }
            } else {
                // Operand (boolean or integer value): push as is
                push(token);
            }
        }

        // Only a single boolean result decides the outcome; an integer result, or a stack that is
        // not exactly one deep, counts as true.
        if (this.stackTop == 1)
        {
            if (this.stack[0] == TRUE_VALUE || this.stack[0] == FALSE_VALUE)
            {
                // returns T/F of data on the stack
                return (pop() == TRUE_VALUE);
            } else {
                pop();
            }
        } else {
            StringBuffer sb4 = new StringBuffer()
                    .append(">>>> Error: Invalid DIA data type + ")
                    .append(this.stackTop);
        }

        return true;
    }

    private void push(int value)
    {
        this.stack[this.stackTop++] = value;
    }

    private int pop()
    {
        return this.stack[--this.stackTop];
    }

    /**
     * Non-indexed tokens carry their value inline; indexed ones read boolFlags or intParams in the
     * navigator.
     */
    private int valueOf(int value)
    {
        ExpressionEvaluator self = this;
        DialogNavigator navigator = this.context;
        
        if (!isReference(value))
        {
            // literal value
            return getOpcode(value);
        } else {
            if (isBoolean(value))
            {
                // flag
                navigator = self.context;
                int opcode = getOpcode(value);
                if (navigator.boolFlags[opcode])
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            } else if (isInteger(value)) {
                // integer
                navigator = self.context;
                int opcode = getOpcode(value);
                return navigator.intParams[opcode];
            } else {
                return 0;
            }
        }
    }

    private int assignValue(int target, int result)
    {
        DialogNavigator navigator = this.context;
        int opcode = getOpcode(target);
        if (isBoolean(target))
        {
            // In read-only mode the value is still computed and returned, but no state is written.
            if (this.writeMode)
            {
                boolean val1 = result != 0;
                navigator.boolFlags[opcode] = val1;
            }
            if (result != 0)
            {
                return 1;
            } else {
                return 0;
            }
        } else if (isInteger(target)) {
            if (this.writeMode)
            {
                DialogNavigator nav2 = navigator;
                int op2 = opcode;
                int val2 = result;
                nav2.intParams[op2] = val2;
            }

            result &= 0x8fffffff;
            return result | 0x10000000;
        } else {
            return 0;
        }
    }
    
    private static boolean isOperator(int value)
    {
        return (value & 0x40000000) != 0;
    }
    
    private static boolean isReference(int value)
    {
        return (value & 0x20000000) != 0;
    }
    
    private static boolean isBoolean(int value)
    {
        return !isInteger(value);
    }
    
    private static boolean isInteger(int value)
    {
        return (value & 0x10000000) != 0;
    }
    
    /**
     * Operators keep their low 16 bits. Operands clear bits 28-30; when bit 31 is set, bits 28-30
     * are set again instead, so negative values sign-extend.
     */
    private static int getOpcode(int value)
    {
        if (isOperator(value))
        {
            return value & 0x0000FFFF;
        }
        else
        {
            int retVal = value | 0x70000000;
            return (value & 0x80000000) != 0 ? retVal : value & 0x8fffffff;
        }
    }

    /**
     * Tags the value as an integer, the same way arithmetic results are tagged, before it is
     * pushed as the function result.
     */
    public static void setFunctionResult(int value)
    {
        value &= 0x8fffffff;
        functionResult = value | 0x10000000;
    }
}
