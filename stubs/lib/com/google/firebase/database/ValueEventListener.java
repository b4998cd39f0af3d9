package com.google.firebase.database;

/** Part of the Firebase Realtime Database stand-in: called with the data at a path and on each change. */
public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
