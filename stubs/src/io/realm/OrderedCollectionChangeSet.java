// Stand-in for Realm Java: in-memory database for this app (the real library can't run here).
package io.realm;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What changed in a live collection between two notifications: deletions are indices in the old
 * list, insertions and changes are indices in the new list.
 */
public class OrderedCollectionChangeSet {
    private final int[] deletions;
    private final int[] insertions;
    private final int[] changes;

    private OrderedCollectionChangeSet(int[] deletions, int[] insertions, int[] changes) {
        this.deletions = deletions;
        this.insertions = insertions;
        this.changes = changes;
    }

    public int[] getDeletions() {
        return deletions;
    }

    public int[] getInsertions() {
        return insertions;
    }

    public Range[] getDeletionRanges() {
        return ranges(deletions);
    }

    public Range[] getInsertionRanges() {
        return ranges(insertions);
    }

    public Range[] getChangeRanges() {
        return ranges(changes);
    }

    private static Range[] ranges(int[] indices) {
        List<Range> out = new ArrayList<>();
        for (int i = 0; i < indices.length; ) {
            int j = i + 1;
            while (j < indices.length && indices[j] == indices[j - 1] + 1) j++;
            out.add(new Range(indices[i], j - i));
            i = j;
        }
        return out.toArray(new Range[0]);
    }

    /**
     * Rows kept in the same relative order stay; any other old row is a deletion and any other new
     * row an insertion (a move is both). Kept rows among the changed objects are changes. Returns
     * null when nothing differs.
     */
    static OrderedCollectionChangeSet diff(List<?> old, List<?> now, Set<Object> changed) {
        Map<Object, Integer> index = new IdentityHashMap<>();
        for (int j = 0; j < now.size(); j++) index.put(now.get(j), j);
        boolean[] kept = new boolean[now.size()];
        List<Integer> del = new ArrayList<>(), ins = new ArrayList<>(), chg = new ArrayList<>();
        int last = -1;
        for (int i = 0; i < old.size(); i++) {
            Integer j = index.get(old.get(i));
            if (j == null || j <= last) {
                del.add(i);
            } else {
                kept[j] = true;
                last = j;
            }
        }
        for (int j = 0; j < now.size(); j++) {
            if (!kept[j]) ins.add(j);
            else if (changed.contains(now.get(j))) chg.add(j);
        }
        if (del.isEmpty() && ins.isEmpty() && chg.isEmpty()) return null;
        return new OrderedCollectionChangeSet(ints(del), ints(ins), ints(chg));
    }

    private static int[] ints(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) a[i] = list.get(i);
        return a;
    }

    public static class Range {
        public final int startIndex;
        public final int length;

        Range(int startIndex, int length) {
            this.startIndex = startIndex;
            this.length = length;
        }
    }
}
