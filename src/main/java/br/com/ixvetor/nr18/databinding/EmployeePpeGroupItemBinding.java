/*
 * Declares the binding class for the employee_ppe_group_item layout, exposing the layout's views
 * as final fields and holding one bindable EmployeePpeGroup variable. The static inflate and bind
 * factories all end in ViewDataBinding.inflateInternal or bind with that layout id. The short
 * forms supply DataBindingUtil.getDefaultComponent(). Setting the variable is left to the concrete
 * subclass, which schedules the rebind that pushes the group's values into the views.
 */
package br.com.ixvetor.nr18.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.epi.EmployeePpeGroup;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public abstract class EmployeePpeGroupItemBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout llItem;

  @NonNull
  public final TextInputLayout tilSize;

  @NonNull
  public final TextView tvPpeName;

  @NonNull
  public final TextInputEditText txtSize;

  /**
   * Backing value for getEmployeePpeGroup; the subclass assigns it in setEmployeePpeGroup before
   * requesting a rebind.
   */
  @Bindable
  protected EmployeePpeGroup mEmployeePpeGroup;

  /**
   * The views arrive already resolved from the inflated layout; this constructor only stores them.
   */
  protected EmployeePpeGroupItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout llItem, TextInputLayout tilSize, TextView tvPpeName,
      TextInputEditText txtSize) {
    super(_bindingComponent, _root, _localFieldCount);
    this.llItem = llItem;
    this.tilSize = tilSize;
    this.tvPpeName = tvPpeName;
    this.txtSize = txtSize;
  }

  public abstract void setEmployeePpeGroup(@Nullable EmployeePpeGroup employeePpeGroup);

  @Nullable
  public EmployeePpeGroup getEmployeePpeGroup() {
    return mEmployeePpeGroup;
  }

  @NonNull
  public static EmployeePpeGroupItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static EmployeePpeGroupItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attachToRoot false, so the caller must add the root view to a
    // container itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static EmployeePpeGroupItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<EmployeePpeGroupItemBinding>inflateInternal(inflater, R.layout.employee_ppe_group_item, null, false, component);
  }

  @NonNull
  @Deprecated
  public static EmployeePpeGroupItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<EmployeePpeGroupItemBinding>inflateInternal(inflater, R.layout.employee_ppe_group_item, root, attachToRoot, component);
  }

  public static EmployeePpeGroupItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static EmployeePpeGroupItemBinding bind(@NonNull View view, @Nullable Object component) {
    // Passes the layout id so the binding created for view matches employee_ppe_group_item, then
    // casts the result to this type.
    return (EmployeePpeGroupItemBinding)bind(component, view, R.layout.employee_ppe_group_item);
  }
}
