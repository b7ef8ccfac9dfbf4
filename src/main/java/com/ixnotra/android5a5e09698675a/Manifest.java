/*
 * Holds two custom permission names as string constants in a nested class called permission.
 */
package com.ixnotra.android5a5e09698675a;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="joycasinoofficial_492.permission.C2D_MESSAGE";
        public static final java.lang.String PushHandlerActivity="joycasinoofficial_492.permission.PushHandlerActivity";
    }
}
