/*
 * Static helpers for reordering list items and measuring views.
 */
package com.welbefen.kit;

import android.view.View;

import java.util.List;

public class ListUtils {
    /**
     * 用于将移动过后的数据重新排序，会删除pre处的item，再插入到desc处
     *
     * @param list
     * @param pre
     * @param desc
     */
    public static void move(List list, int pre, int desc) {
        // Removes before inserting, so desc is an index into the shortened list: [A,B,C,D] with
        // pre 1 and desc 3 becomes [A,C,D,B].
        Object obj = list.remove(pre);
        list.add(desc, obj);
    }

    /**
     * 让pre处和desc处的item进行对换
     *
     * @param list
     * @param pre
     * @param desc
     */
    public static void swap(List list, int pre, int desc) {
        Object tmpObj = list.get(pre);
        list.set(pre, list.get(desc));
        list.set(desc, tmpObj);
    }

    public static float getHalfWidth(View view) {
        // Halves in integer math before the float conversion, so a width of 5 gives 2.0.
        int width = Math.abs((view.getRight() - view.getLeft()) / 2);
        return width;
    }

    public static float getHalfHeight(View view) {
        int height = Math.abs((view.getBottom() - view.getTop()) / 2);
        return height;
    }
}
/**
 * <p>
 * Description:ListUtils提供一些针对列表的业务需求接口
 */
