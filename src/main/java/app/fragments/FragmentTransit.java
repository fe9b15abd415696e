/*
 * Holds one back-stack name constant, and the private constructor keeps the class from being
 * instantiated.
 */
package app.fragments;

/** Back-stack name shared by the tab wrappers for their root fragment. */
public final class FragmentTransit {
    public static final String BACK_STACK_NAME = "FragmentTransit";

    private FragmentTransit() {
    }
}
