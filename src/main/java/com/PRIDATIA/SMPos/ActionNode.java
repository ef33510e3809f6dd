/*
 * Singly linked node holding one terminal action; lists are built by prepending.
 */
package com.PRIDATIA.SMPos;

class ActionNode{
    ActionNode(ActionNode next, DeviceCommands.Action action){
        this.next=next;
        this.action=action;
    }
    /**
     * Null marks the end of the list.
     */
    ActionNode next;
    DeviceCommands.Action action;
}
