package unnamed;

/**
 * A page's plain box: its tile or gradient, its image, and the elements it holds.
 */
final class Box extends Container {
}
