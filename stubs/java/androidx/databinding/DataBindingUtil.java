// Stand-in for the Android data-binding runtime (androidx.databinding:databinding-runtime), which the
// Maven registry does not serve. Only what the app's committed binding classes and adapters call.
package androidx.databinding;

import android.view.View;

import br.com.ixvetor.nr18.databinding.EmployeePpeGroupItemBindingImpl;

public class DataBindingUtil {

    /**
     * The app sets no default component.
     */
    public static DataBindingComponent getDefaultComponent() {
        return null;
    }

    /**
     * Binds the root of an inflated binding layout, chosen by its root tag "layout/<name>_0". A root
     * that is already bound carries its binding as tag, and that binding is returned.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T bind(View root) {
        Object tag = root.getTag();
        if (tag instanceof ViewDataBinding) {
            return (T) tag;
        }
        String layout = String.valueOf(tag);
        if (layout.startsWith("layout/")) {
            layout = layout.substring("layout/".length(), layout.lastIndexOf('_'));
        }
        return (T) newBinding(layout, getDefaultComponent(), root);
    }

    /**
     * Binds the root of an inflated layout, chosen by the layout's resource id.
     */
    static ViewDataBinding bind(Object bindingComponent, View root, int layoutId) {
        return newBinding(root.getResources().getResourceEntryName(layoutId), (DataBindingComponent) bindingComponent, root);
    }

    /**
     * Mapper from a layout name to its binding class in br.com.ixvetor.nr18.databinding.
     */
    private static ViewDataBinding newBinding(String layout, DataBindingComponent bindingComponent, View root) {
        switch (layout) {
            case "employee_ppe_group_item":
                return new EmployeePpeGroupItemBindingImpl(bindingComponent, root);
            default:
                throw new IllegalArgumentException("No binding class for layout " + layout);
        }
    }
}
