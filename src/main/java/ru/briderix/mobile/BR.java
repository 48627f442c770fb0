/*
 * Declares one public compile-time constant, _all, fixed at zero.
 */
package ru.briderix.mobile;

public class BR {
  public static final int _all = 0;
}
