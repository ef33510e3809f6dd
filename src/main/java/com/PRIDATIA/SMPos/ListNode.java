package com.PRIDATIA.SMPos;

/**
 * Узел связного списка элементов {@link PrintEngine}.
 */
class ListNode
{
    /** Владелец списка */
    final PrintEngine manager;
    /** Связанный узел списка */
    ListNode parent = null;
    /** Элемент, хранимый в узле */
    PrintAction item;

    /** Конструктор */
    ListNode(PrintEngine manager, ListNode mParent, PrintAction item)
    {
        this.manager = manager;
        this.parent = mParent;
        this.item = item;
    }
}
