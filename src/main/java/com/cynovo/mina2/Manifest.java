/*
 * Exposes the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.cynovo.mina2;

public final class Manifest {
 public static final class permission {
     public static final String C2D_MESSAGE="com.cynovo.mina2.permission.C2D_MESSAGE";
 }
}
