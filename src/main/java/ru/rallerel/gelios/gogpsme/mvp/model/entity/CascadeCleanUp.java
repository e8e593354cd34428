package ru.rallerel.gelios.gogpsme.mvp.model.entity;

/** Using:
 * <pre>
 *     1) Declare realm-class proxy and implement your class like CascadeCleanUp
 *     2) Override public void cleanUp() and do cascade cleanup in
 *     3) If need to deleting object of this class before here try to cleanup all related data
 *     {@code
 *          realm.beginTransaction();
 *          if (yourObject instanceOf CascadeCleanUp) {((CascadeCleanUp)yourObject).cleanUp();}
 *          yourObject.deleteFromRealm();
 *          realm.commitTransaction();
 *     }
 * </pre>
 */
public interface CascadeCleanUp {
    /**
     * Call this inside the same write transaction and before deleteFromRealm. Once deleted, the
     * object is invalid and reading its links throws.
     */
    public void cleanUp();
}
