package unnamed;

/**
 * A box whose children are the rows of a list: the row holding the focus is the selection.
 */
final class ListBox extends Container {
    final int getSelectedIndex() {
        for (Element e = getRootContainer().getFocusedElement(); e != null; e = e.parent) {
            if (e.parent == this) {
                return indexOf(e);
            }
        }
        return -1;
    }

    void collectValues(StringList values, IntList types) {
        values.add(String.valueOf(getSelectedIndex()));
        types.add(0);
    }
}
