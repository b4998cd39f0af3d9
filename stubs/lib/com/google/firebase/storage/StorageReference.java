package com.google.firebase.storage;

/** Stand-in for Firebase Storage (not served): the app names only this type. */
public class StorageReference {
}
