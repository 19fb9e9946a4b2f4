package kd.mmc.mds.common.util;

import java.util.Stack;

/**
 * MDS 通用工具。
 */
public class MDSUtils {

    /**
     * An independent copy of the stack in the same order; null stays null.
     */
    public static Stack<String> deepClone(Stack<String> stack) {
        if (stack == null) {
            return null;
        }
        Stack<String> copy = new Stack<>();
        // addAll copies bottom to top, so the copy pops in the same order as the original. The
        // strings themselves are shared, not copied.
        copy.addAll(stack);
        return copy;
    }
}
