package com.drarodor.chapp;

/**
 * A private chat message, read from user-chats/{chatId}/messages. It has the fields of a group
 * message.
 */
public class PrivateMessage2 extends GroupMessage {
}
