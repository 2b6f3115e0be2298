/*
 * Node of a menu tree: each node holds a key, its parent and an optional array of children built
 * from keys. It also keeps the selected child index and the first row of a six-row scrolling
 * window, which selectNext and selectPrevious keep in step. The child accessors index the array
 * directly, so they need setChildren to have built it.
 */
package unnamed;

public final class MenuNode {
    public byte selected;
    public int key;
    public MenuNode parent;
    private MenuNode[] children;
    private int scrollOffset;
    private int visibleCount = 6;

    public MenuNode(MenuNode parent, int key) {
        this.parent = parent;
        this.key = key;
    }

    public final void setChildren(int[] items) {
        this.children = null;
        // Selection restarts at index 1, not 0, and scrollOffset keeps its value.
        this.selected = 1;
        if (items != null) {
            this.children = new MenuNode[items.length];
            for (int i = 0; i < this.children.length; i++) {
                this.children[i] = new MenuNode(this, items[i]);
            }
        }
    }

    public final int childCount() {
        return this.children.length;
    }

    /**
     * Returns the first child with this key, or null if none has it.
     */
    public final MenuNode findChildByKey(int key) {
        for (int i = 0; i < this.children.length; i++) {
            if (this.children[i].key == key) {
                return this.children[i];
            }
        }
        return null;
    }

    public final void select(int index) {
        this.selected = (byte) index;
    }

    public final MenuNode getChild(int index) {
        return this.children[index];
    }

    public final MenuNode getSelected() {
        return this.children[this.selected];
    }

    public final boolean hasChildren() {
        if (this.children == null) {
            return false;
        }
        return true;
    }

    public final boolean hasParent() {
        if (this.parent == null) {
            return false;
        }
        return true;
    }


    /**
     * Scrolls down one row when the new selection passes scrollOffset+visibleCount-3 and rows
     * remain below. With 10 children and scrollOffset 0, moving from 3 to 4 scrolls to 1. Past the
     * end, the selection wraps to 0 or clamps to the last child without touching scrollOffset.
     */
    public final void selectNext(boolean wrap) {
        ++this.selected;
        if (this.selected < this.childCount()
                && this.scrollOffset + this.visibleCount < this.childCount()
                && this.selected > this.scrollOffset + (this.visibleCount - 1) - 2) {
            ++this.scrollOffset;
        }
        if (this.selected >= this.childCount()) {
            if (wrap) {
                this.selected = 0;
            } else {
                this.selected = (byte) (this.childCount() - 1);
            }
        }
    }

    /**
     * Scrolls up one row when the selection falls below scrollOffset+2 and the window is not at
     * the top. Below 0, the selection wraps to the last child or clamps to 0.
     */
    public final void selectPrevious(boolean wrap) {
        --this.selected;
        if (this.selected >= 0
                && this.scrollOffset > 0
                && this.selected < this.scrollOffset + 2) {
            --this.scrollOffset;
        }
        if (this.selected < 0) {
            if (wrap) {
                this.selected = (byte) (this.childCount() - 1);
            } else {
                this.selected = 0;
            }
        }
    }

    /**
     * The array keeps its length, so childCount is unchanged but getChild then returns null.
     */
    public final void detach() {
        this.parent = null;
        for (int i = 0; i < this.children.length; i++) {
            this.children[i] = null;
        }
    }
}
