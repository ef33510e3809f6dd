package com.PRIDATIA.SMPos;

/**
 * Узел связного списка элементов {@link PrinterManager}.
 */
class ListNode
{
    /** Владелец списка */
    final PrinterManager manager;
    /** Связанный узел списка */
    ListNode parent = null;
    /** Элемент, хранимый в узле */
    PrinterManager.PrintAction item;

    /** Конструктор */
    ListNode(PrinterManager manager, ListNode mParent, PrinterManager.PrintAction item)
    {
        this.manager = manager;
        this.parent = mParent;
        this.item = item;
    }
}
