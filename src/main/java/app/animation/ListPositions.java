package app.animation;

/**
 * Which moves an entry at index idx of a list of size entries allows.
 */
public class ListPositions {
    public static boolean canMoveDown(int idx, int size) {
        return idx >= 0 && idx < size - 1;
    }
}
