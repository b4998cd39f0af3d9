/*
 * Declares the app's custom permission name as a constant in a nested permission class.
 */
package com.drarodor.chapp;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "com.drarodor.chapp.permission.C2D_MESSAGE" ;
    }
}
