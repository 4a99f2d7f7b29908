package com.welbefen.kit;

/**
 * <p>
 * Description:MovableColumns接口可以定义可移动的列，主要是定义了列可以移动的一些接口
 */
public interface MovableColumns {
    /**
     * 获取列数
     *
     * @return
     */
    int getColumnCount();

    /**
     * 让相应position处的item移动到desc处
     *
     * @param pre
     * @param desc
     */
    void moveItem(int pre, int desc);
}
