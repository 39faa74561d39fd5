/*
 * Immutable description of one menu entry: its index, a title, and two icon resource ids, one for
 * the normal state and one for the selected state, all fixed by the constructor.
 */
package com.syranex.wispy.data;

public class MenuItem {
    private int index;
    private int iconResId;
    private int iconResIdSelected;
    private String title;

    public MenuItem(int index, int iconResId, int iconResIdSelected, String title) {
        this.index = index;
        this.iconResId = iconResId;
        this.iconResIdSelected = iconResIdSelected;
        this.title = title;
    }

    public int getIndex() {return index;}
    public int getIconResId() {return iconResId;}
    public int getIconResIdSelected() {return iconResIdSelected;}
    public String getTitle() {return title;}
}
