/*
 * Group status bean that AbstractPO.mapToBean can fill from keys named like its setters: updates,
 * members, last_message_id and last_message_at. The three ints are parsed from the value's text.
 * last_message_at stays a String because setValue parses dates only for Date parameters.
 */
package com.welbefen.kit.internal.common.bean;

public class GroupStatusPO extends AbstractPO {

    private static final long serialVersionUID = -7836716572027010629L;
    // 更新的消息数量
    private int updates;
    // 群组成员数量
    private int members;
    // 最新的一条消息id
    private int last_message_id;
    // 最新一条消息发送时间
    private String last_message_at;

    public int getUpdates() {
        return updates;
    }

    public void setUpdates(int updates) {
        this.updates = updates;
    }

    public int getMembers() {
        return members;
    }

    public void setMembers(int members) {
        this.members = members;
    }

    public int getLast_message_id() {
        return last_message_id;
    }

    public void setLast_message_id(int last_message_id) {
        this.last_message_id = last_message_id;
    }

    public String getLast_message_at() {
        return last_message_at;
    }

    public void setLast_message_at(String last_message_at) {
        this.last_message_at = last_message_at;
    }
}
