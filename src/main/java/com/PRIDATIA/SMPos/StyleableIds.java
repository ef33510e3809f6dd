/*
 * Holds fixed integer arrays of attribute resource ids, grouped under letters. The first two
 * groups name their attributes through R.attr, and the rest list raw ids, each in ascending order.
 * When an array is passed to obtainStyledAttributes, values come back indexed by position, so
 * reordering entries shifts those indices.
 */
package com.PRIDATIA.SMPos;

/**
 * Attribute id arrays.
 */
public abstract class StyleableIds {
    /**
     * The key attributes appear in this order, so keyCode sits at index 0 and keyIconScaled at
     * index 4.
     */
    public static final int[] attrsGroupA = new int[]{R.attr.keyCode, R.attr.keyFlags, R.attr.keyIcon, R.attr.keyIconTinted, R.attr.keyIconScaled};
    /**
     * The grid attributes are divider, spacing and showDividers, at indices 0 to 2.
     */
    public static final int[] attrsGroupB = new int[]{R.attr.gridDivider, R.attr.gridSpacing, R.attr.gridShowDividers};
    public static final int[] attrsGroupC = new int[]{2130968633, 2130968634};
    public static final int[] attrsGroupD = new int[]{16843173, 16843551, 16844359, 2130968579, 2130968631};
    public static final int[] attrsGroupE = new int[]{2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609};
    public static final int[] attrsGroupF = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968602, 2130968610, 2130968611, 2130968612, 2130968640};
    public static final int[] attrsGroupG = new int[]{16842755, 16842960, 16842961};
    /**
     * The same as attrsGroupG without its middle id, so the second entry here has index 1 instead
     * of 2.
     */
    public static final int[] attrsGroupH = new int[]{16842755, 16842961};
    public static final int[] attrsGroupI = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] attrsGroupJ = new int[]{16843173, 16844052};
    public static final int[] attrsGroupK = new int[]{2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968613, 2130968614, 2130968615, 2130968616, 2130968617, 2130968618, 2130968619, 2130968620, 2130968621, 2130968622, 2130968623, 2130968624, 2130968625, 2130968626, 2130968627, 2130968628, 2130968629, 2130968630, 2130968635, 2130968636, 2130968637, 2130968638, 2130968639, 2130968641, 2130968642, 2130968643, 2130968644, 2130968645};
    public static final int[] attrsGroupL = new int[]{2130968646, 2130968647, 2130968649, 2130968652};
    public static final int[] attrsGroupM = new int[]{2130968648, 2130968650, 2130968653, 2130968654};
    public static final int[] attrsGroupN = new int[]{2130968651};
}
