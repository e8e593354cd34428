/*
 * Keeps unitsMap, which maps the id of each non-stub Unit in the default Realm to its hvId, and
 * rebuilds it whenever such units are inserted or deleted. onStart attaches the listener and fills
 * the map. onStop detaches the listener and closes the Realm opened when the module was built, so
 * calling onStart after onStop would query a closed Realm.
 */
package ru.rallerel.gelios.gogpsme.chat;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;

public class BaseMessageModule {
    protected static final Logger
            logger = LoggerFactory.getLogger(BaseMessageModule.class);
    protected volatile HashMap<Long, String> unitsMap = new HashMap<>();
    /**
     * Opened on the thread that constructs the module, and Realm instances are tied to that
     * thread, so onStart and onStop must run there too.
     */
    private Realm unitRlm = Realm.getDefaultInstance();
    private RealmResults<Unit> units;

    private OrderedRealmCollectionChangeListener<RealmResults<Unit>> idChangedListener = new OrderedRealmCollectionChangeListener<RealmResults<Unit>>() {
        @Override
        public void onChange(RealmResults<Unit> unitIds, OrderedCollectionChangeSet changeSet) {
            // Only insertions and deletions trigger a rebuild, so a change to an existing unit's
            // fields leaves the map as it was.
            if (changeSet.getInsertions().length > 0
                    || changeSet.getDeletions().length > 0) {
                updateUnitMap();
            }
        }
    };

    public void onStart() {
        init();
    }

    private void init() {
        startInsertUnitListener();
        updateUnitMap();
    }

    private void startInsertUnitListener() {
        units = unitRlm.where(Unit.class)
                .equalTo("isStub", false)
                .findAll();
        units.addChangeListener(idChangedListener);
    }

    private void updateUnitMap() {
        // Cleared even when the results are empty, so deleted units leave the map.
        unitsMap.clear();
        if (units.size() > 0) {
            for (Unit u : units) {
                unitsMap.put(u.getId(), u.getHvId());
            }
        }
    }

    public void onStop() {
        units.removeChangeListener(idChangedListener);
        unitRlm.close();
    }
}
