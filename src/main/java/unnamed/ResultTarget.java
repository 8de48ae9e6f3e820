package unnamed;

/**
 * Takes the text the user entered in a text box.
 */
public interface ResultTarget {
    void onResult(String text);
}
