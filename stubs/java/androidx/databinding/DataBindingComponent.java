// Stand-in for the Android data-binding runtime (androidx.databinding:databinding-runtime), which the
// Maven registry does not serve. Only what the app's committed binding classes call.
package androidx.databinding;

/**
 * Holder of the instance binding adapters of the bound layouts. The app's layouts use only static
 * adapters, so it carries nothing.
 */
public interface DataBindingComponent {
}
