/*
 * Gives each adapter item a numeric id from a counter that only increases, and keeps the ids in a
 * map keyed by the item object so an id follows its item when it moves.
 */
package com.welbefen.kit;

import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * Description:StableIdAdapter是一个对有序ID进行管理的类
 */

public abstract class StableIdAdapter extends BaseAdapter implements MovableColumns {

    public static final int INVALID_ID = -1;

    private int nextId = 0;
    private HashMap<Object, Integer> idMap = new HashMap<>();

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    protected void addId(Object obj) {
        idMap.put(obj, nextId++);
    }

    protected void addIds(List<?> items) {
        for (Object obj : items) {
            addId(obj);
        }
    }

    protected void removeId(Object obj) {
        idMap.remove(obj);
    }

    protected void clearIds() {
        idMap.clear();
    }

    @Override
    public final long getItemId(int position) {
        // Equal items share one map entry that holds the later id, and any position at or past the
        // map's size returns INVALID_ID.
        if (position < 0 || position >= idMap.size()) {
            return INVALID_ID;
        }
        return idMap.get(getItem(position));
    }
}
