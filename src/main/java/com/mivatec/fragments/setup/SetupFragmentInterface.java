package com.mivatec.fragments.setup;

/**
 * A setup page that decides whether the wizard's button may move on.
 */
public interface SetupFragmentInterface {
    boolean onNextButtonClickListener();
}
