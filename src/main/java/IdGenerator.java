/**
 * Issues increasing int ids from one static counter that starts at Integer.MIN_VALUE + 1, so the
 * first non-type-1 call gives MIN_VALUE + 2. observe raises the counter to any larger id seen, so
 * later ids exceed it, and resetCounter restores the start.
 */
public class IdGenerator
{
    private static int lastId = Integer.MIN_VALUE + 1;

    private IdGenerator() {
    }

    // Type 1 always gets Integer.MIN_VALUE; other ids skip 0.
    public static int next(final int type) {
        if (type == 1) {
            return Integer.MIN_VALUE;
        }
        ++IdGenerator.lastId;
        if (IdGenerator.lastId == 0) {
            ++IdGenerator.lastId;
        }
        return IdGenerator.lastId;
    }

    public static void resetCounter() {
        IdGenerator.lastId = Integer.MIN_VALUE + 1;
    }

    public static void observe(final int id) {
        if (id > IdGenerator.lastId) {
            IdGenerator.lastId = id;
        }
    }
}
