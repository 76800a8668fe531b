/*
 * Thin index-based wrapper around a caller-owned message list, stored by reference, so changes
 * made here and by the list's owner, such as DataProvider, are seen by both.
 */
package com.soltevio.myshare.database;

import java.util.List;

public class MessageManager {
    public List<Message> mMessageList;

    public MessageManager(List<Message> messageList) throws NullPointerException {
        if (messageList == null) {
            throw new NullPointerException();
        }
        mMessageList = messageList;
    }

    public void AddMessage(Message targetMessage) {
        mMessageList.add(targetMessage);
    }

    /**
     * An index outside 0 to size-1 throws IndexOutOfBoundsException; processMessage below only
     * reads the element and leaves it in the list.
     */
    public void removeMessage(int index) {
        mMessageList.remove(index);
    }

    public Message processMessage(int index) {
        return mMessageList.get(index);
    }

    public void clearMessage() {
        mMessageList.clear();
    }
}
