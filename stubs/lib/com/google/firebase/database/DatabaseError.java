package com.google.firebase.database;

/** Part of the Firebase Realtime Database stand-in: the in-process database never cancels a read. */
public class DatabaseError {
}
