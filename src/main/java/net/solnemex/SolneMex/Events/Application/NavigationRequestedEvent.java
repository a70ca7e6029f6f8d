/*
 * Packages a navigation target: the Fragment to show, whether to add it to the back stack, and a
 * tag string, all fixed at construction.
 */
package net.solnemex.SolneMex.Events.Application;

import androidx.fragment.app.Fragment;

public class NavigationRequestedEvent {
    private Fragment fragment;
    /**
     * Boxed Boolean, so it may be null, and unboxing a null in a condition throws
     * NullPointerException.
     */
    private Boolean addToStack;
    private String fragmentTag;

    public NavigationRequestedEvent(Fragment fragment, Boolean addToStack, String fragmentTag) {
        this.fragment = fragment;
        this.addToStack = addToStack;
        this.fragmentTag = fragmentTag;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public Boolean getAddToStack() {
        return addToStack;
    }

    public String getFragmentTag() {
        return fragmentTag;
    }
}
