/*
 * Base list adapter that keeps its rows in listItems and a separate list of checked rows for
 * multi-select. Rows are changed with add, reset and clear methods, and each of these except
 * clearDataSource calls notifyDataSetChanged. Checked rows are tracked by equals() through
 * setCheckItem, removeCheckItem and isChecked, and resetDataSource empties them along with the
 * rows.
 */
package com.zaltanix.ship.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import com.zaltanix.ship.util.AndroidUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 适配器基类
 */
public abstract class MasterListAdapter<T> extends BaseAdapter {
    /**
     * ListView 数据列表
     */
    protected List<T> listItems = new ArrayList<>();
    /**
     * 选择的条目，实现多选
     */
    private List<T> checkedItems = new ArrayList<>();
    /**
     * 上下文
     */
    protected Activity mContext;

    public MasterListAdapter(Activity context) {
        this.mContext = context;
    }

    @Override
    public T getItem(int i) {
        T item = null;
        if (listItems != null) {
            // Throws for a position outside the list; a null listItems yields null.
            item = listItems.get(i);
            if (item == null) {
                return null;
            }
        }
        return item;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (listItems != null) {
            count = listItems.size();
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so ids change when rows are added or removed before it.
        return position;
    }

    /**
     * 添加数据
     *
     * @param dataItem 单行数据
     */
    public void addDataItem(T dataItem) {
        if (dataItem != null) {
            listItems.add(dataItem);
            this.notifyDataSetChanged();
        }
    }

    /**
     * 添加数据，添加在尾部
     *
     * @param dataItems 多行数据
     */
    public void addDataItems(List<T> dataItems) {
        if (AndroidUtil.isNotEmpty(dataItems)) {
            if (listItems != null) {
                this.listItems.addAll(dataItems);
            } else {
                // When listItems is null, the passed list object itself becomes the backing list
                // rather than a copy.
                listItems = dataItems;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 重置列表数据
     *
     * @param dataItems 数据列表
     */
    public void resetDataSource(List<T> dataItems) {
        this.clearDataSource();
        // Checked rows are dropped on reset so a selection never points at rows that are no longer
        // shown.
        this.clearCheckedItem();
        if (AndroidUtil.isNotEmpty(dataItems)) {
            listItems.addAll(dataItems);
        }
        this.notifyDataSetChanged();
    }

    /**
     * 清空数据
     */
    public void clearDataSource() {
        if (listItems != null && listItems.size() > 0) {
            // Does not notify the view; clearAll adds the refresh.
            listItems.clear();
        }
    }

    /**
     * 清空数据,同时刷新
     */
    public void clearAll() {
        clearDataSource();
        this.notifyDataSetChanged();
    }

    /**
     * 判断条目是否被选中
     */
    public boolean isChecked(T dataModel) {
        return checkedItems.contains(dataModel);
    }

    /**
     * 获取选中的条目的集合
     */
    public List<T> getCheckedItems() {
        // Returns the live list, so callers' changes alter the selection directly.
        return checkedItems;
    }

    /**
     * 添加选中的条目
     */
    public void setCheckItem(T dataModel) {
        // The contains check keeps each row (by equals) at most once, so removeCheckItem removes
        // every trace of it.
        if (!checkedItems.contains(dataModel)) {
            checkedItems.add(dataModel);
        }
    }

    /**
     * 剔除某个选中的条目
     */
    public void removeCheckItem(T dataModel) {
        checkedItems.remove(dataModel);
    }

    /**
     * 清空选择的条目
     */
    public void clearCheckedItem() {
        checkedItems.clear();
    }

    /**
     * 获取所有数据展示的 list
     */
    public List<T> getItemList() {
        return listItems;
    }

    /**
     * 获取单个数据条目
     */
    public T getItemModel(int position) {
        return getItem(position);
    }

}
