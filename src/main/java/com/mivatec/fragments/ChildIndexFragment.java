/*
 * Declares one method through which a fragment reports the index it shows.
 */
package com.mivatec.fragments;

public interface ChildIndexFragment {
    int getShownIndex();
}
