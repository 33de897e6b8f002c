/*
 * Walks an accessibility node tree depth-first through one shared instance. Each node adds its
 * text, or its content description when the text is empty, to a single ordered list.
 */
package node;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the texts of an accessibility node tree.
 */
public final class NodeFinder {
    private static final NodeFinder INSTANCE = new NodeFinder();

    public static NodeFinder getInstance() {
        return INSTANCE;
    }

    /**
     * The tree's texts in depth-first order; a node without text gives its content description.
     * The given node is neither kept nor recycled; the children read here are recycled.
     */
    public List<String> collectTexts(AccessibilityNodeInfo root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private void collect(AccessibilityNodeInfo node, List<String> texts) {
        CharSequence text = node.getText();
        // TextUtils.isEmpty treats null and "" alike. A node with neither text nor description
        // adds nothing, but its children are still visited.
        if (TextUtils.isEmpty(text)) {
            text = node.getContentDescription();
        }
        if (!TextUtils.isEmpty(text)) {
            texts.add(text.toString());
        }
        // A parent is added before its children. For a root with children A then B, the list reads
        // root, then all of A's subtree, then all of B's subtree.
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                collect(child, texts);
                // Each child from getChild is a separate object owned by this walk, so it is
                // recycled once its whole subtree has been read. The root belongs to the caller.
                child.recycle();
            }
        }
    }
}
