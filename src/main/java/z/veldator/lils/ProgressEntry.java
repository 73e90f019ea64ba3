package z.veldator.lils;

import java.util.Vector;

// The story state of one character: its id, its current state and its action groups.
public final class ProgressEntry {
    public int id;
    public int state;
    public Vector groups = new Vector();
}
