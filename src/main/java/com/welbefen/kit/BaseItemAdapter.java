/*
 * Holds the rows of a grid-style adapter in one list and keeps StableIdAdapter's id map in step
 * with it. Every add registers an id before the item is inserted, remove drops both, and each
 * change calls notifyDataSetChanged so the view refreshes. moveItem reorders only the list,
 * because ids are keyed by the item object rather than its position.
 */
package com.welbefen.kit;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseItemAdapter extends StableIdAdapter {

    private ArrayList<Object> items = new ArrayList<Object>();
    private int columnCount;
    private Context mContext;

    protected BaseItemAdapter(Context context, int columnCount) {
        this.mContext = context;
        this.columnCount = columnCount;
    }

    public BaseItemAdapter(Context context, List<?> items, int columnCount) {
        this.mContext = context;
        this.columnCount = columnCount;
        addItems(items);
    }

    private void addItems(List<?> items) {
        addIds(items);
        this.items.addAll(items);
    }

    /**
     * clear already notifies once; the ids are cleared, but new ones keep counting up from the
     * previous next id.
     */
    public void setItems(List<?> items) {
        clear();
        addItems(items);
        this.notifyDataSetChanged();
    }

    public void clear() {
        clearIds();
        items.clear();
        this.notifyDataSetChanged();
    }

    public void add(Object item) {
        addId(item);
        items.add(item);
        this.notifyDataSetChanged();
    }

    public void add(int position, Object item) {
        addId(item);
        items.add(position, item);
        this.notifyDataSetChanged();
    }

    public void appendItems(List<?> itms) {
        addIds(itms);
        items.addAll(itms);
        this.notifyDataSetChanged();
    }

    public void remove(Object item) {
        items.remove(item);
        removeId(item);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }


    @Override
    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        notifyDataSetChanged();
    }

    @Override
    public void moveItem(int src, int desc) {
        // Moves are ignored when the target index is not below the current count; an out-of-range
        // src still throws from List.remove.
        if (desc < getCount()) {
            ListUtils.move(items, src, desc);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Returns the backing list itself, so changes made through it skip id registration and
     * notification.
     */
    public List<Object> getItems() {
        return this.items;
    }

    protected Context getContext() {
        return this.mContext;
    }
}

/**
 * <p/>
 * Description:BaseItemAdapter是一个单类型Adapter，它使用一个items的ArrayList存放ItemObject，
 * 子类应该重写getView方法，在里面生成相应的新的View。<br>
 * 1.重写getCount()可以获取条目数<br>
 * 2.重写getItem(int position)可以获取相应条目的ItemObject<br>
 * 3.重写getColumnCount()可以获取每行展示的条目数<br>
 * 4.调用add(Object item)可以向最后添加一个item<br>
 * 5.调用add(int postion, Object item)可以在position处添加item<br>
 * 6.调用remove(Object item)删除相应item<br>
 * 7.调用moveItem(int pre, int next)进行单个item的移动操作<br>
 * 8.内部做了IDs的生成，重写了hasStableIds<br>
 */
