/*
 * Declares an empty public class with no members; the annotation silences unused-code warnings.
 */
package ru.briderix.mobile;

@SuppressWarnings("unused")
public class DataBindingTriggerClass {}
