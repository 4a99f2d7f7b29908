/*
 * Carries a multiple-choice list across Android Parcels: parallel lists of item values and display
 * titles, an item count, and boolean arrays of checked and enabled states. writeToParcel and the
 * private Parcel constructor must handle the fields in the same order: items, titles, count,
 * checked, enabled. CREATOR routes createFromParcel to that constructor.
 */
package com.welbefen.kit;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ChoiceItems implements Parcelable {
    public List<String> items = new ArrayList<String>();//选项集合,结果集合
    public List<String> titles = new ArrayList<String>();//显示名称集合
    public int count = 0;//选项数量
    public boolean[] checkedStates = null;//选中状态
    public boolean[] enabledStates = null;//可选中的状态

    public int describeContents() {
        return 0;
    }

    public ChoiceItems(List<String> items, List<String> titles, boolean[] checkedStates, boolean[] enabledStates, int count) {
        this.items = items;
        this.titles = titles;
        this.count = count;
        this.checkedStates = checkedStates;
        this.enabledStates = enabledStates;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeStringList(items);
        out.writeStringList(titles);
        out.writeInt(count);
        out.writeBooleanArray(checkedStates);
        out.writeBooleanArray(enabledStates);
    }

    private ChoiceItems(Parcel in) {
        // readStringList fills the lists already created by the field initializers, which run
        // before this constructor body.
        in.readStringList(items);
        in.readStringList(titles);
        count = in.readInt();
        // createBooleanArray reads back the length-prefixed array that writeBooleanArray wrote, in
        // the same position of the sequence.
        checkedStates = in.createBooleanArray();
        enabledStates = in.createBooleanArray();
    }

    public static final Parcelable.Creator<ChoiceItems> CREATOR
            = new Parcelable.Creator<ChoiceItems>() {
        public ChoiceItems parseParcel(Parcel in) {
            return new ChoiceItems(in);
        }

        public ChoiceItems[] createArray(int size) {
            return new ChoiceItems[size];
        }

        @Override
        public ChoiceItems[] newArray(int size) {
            // Returns an array of the requested size with every slot null, built through
            // createArray.
            return createArray(size);
        }

        @Override
        public ChoiceItems createFromParcel(Parcel source) {
            return parseParcel(source);
        }

    };
}
