// Stand-in for Realm Java: in-memory database for this app (the real library can't run here).
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Conditions on field values of the objects of a class (or of a list or results). Conditions are
 * ANDed; or() starts another group of them. Numbers compare by value whatever their boxed type.
 */
public class RealmQuery<E> {
    private final Realm realm;
    private final Supplier<? extends List<?>> source;
    private final List<List<Predicate<Object>>> groups = new ArrayList<>();
    private Comparator<Object> order;
    private boolean negateNext;

    RealmQuery(Realm realm, Supplier<? extends List<?>> source) {
        this.realm = realm;
        this.source = source;
        groups.add(new ArrayList<>());
    }

    private RealmQuery<E> add(String field, Predicate<Object> test) {
        boolean negate = negateNext;
        negateNext = false;
        // The field is looked up only when a row is tested. An unknown name raises nothing on an
        // empty source, and a value of the wrong type only fails to match or throws at that point.
        // Realm instead throws IllegalArgumentException as soon as the condition is added.
        groups.get(groups.size() - 1).add(o -> test.test(Store.get(o, field)) != negate);
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> Store.equal(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> Store.equal(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, v -> Store.equal(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return add(fieldName, v -> !Store.equal(v, value));
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return add(fieldName, v -> v != null && Store.compare(v, value) < 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return add(fieldName, v -> v != null && Store.compare(v, value) > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return add(fieldName, v -> v != null && Store.compare(v, value) >= 0);
    }

    public RealmQuery<E> in(String fieldName, Long[] values) {
        return add(fieldName, v -> {
            for (Long value : values) if (Store.equal(v, value)) return true;
            return false;
        });
    }

    /** Case.INSENSITIVE folds Latin letters only, as Realm does. */
    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(fieldName, v -> v instanceof String && (casing == Case.INSENSITIVE
                ? fold((String) v).contains(fold(value)) : ((String) v).contains(value)));
    }

    private static String fold(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) b.append(c <= 0x24f ? Character.toLowerCase(c) : c);
        return b.toString();
    }

    /** Negates the condition that follows. */
    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Comparator<Object> c = (a, b) -> Store.compare(Store.get(a, fieldName), Store.get(b, fieldName));
        if (sortOrder == Sort.DESCENDING) c = c.reversed();
        order = order == null ? c : order.thenComparing(c);
        return this;
    }

    @SuppressWarnings("unchecked")
    List<E> rows() {
        List<E> out = new ArrayList<>();
        for (Object o : source.get()) {
            for (List<Predicate<Object>> group : groups) {
                if (group.stream().allMatch(p -> p.test(o))) {
                    out.add((E) o);
                    break;
                }
            }
        }
        if (order != null) out.sort(order);
        return out;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this);
    }

    public E findFirst() {
        List<E> rows = rows();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return rows().size();
    }

    /** Long for integer fields, Double for float ones, null when no row has a value. */
    public Number max(String fieldName) {
        return extreme(fieldName, 1);
    }

    public Number min(String fieldName) {
        return extreme(fieldName, -1);
    }

    private Number extreme(String fieldName, int sign) {
        Number best = null;
        for (E o : rows()) {
            Object v = Store.get(o, fieldName);
            if (v instanceof Number && (best == null || Store.compare(v, best) * sign > 0)) best = (Number) v;
        }
        if (best == null) return null;
        return best instanceof Float || best instanceof Double ? (Number) best.doubleValue() : (Number) best.longValue();
    }
}
