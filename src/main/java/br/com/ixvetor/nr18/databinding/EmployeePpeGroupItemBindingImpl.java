/*
 * Binds an EmployeePpeGroup to one list-item row in both directions. The PPE group's name goes to
 * tvPpeName and groupSize goes to txtSize, while text typed into txtSize is written back through
 * setGroupSize. Changes are tracked in mDirtyFlags: bit 0x1 marks a new variable and bit 0x2 a
 * full invalidation. Setters and invalidateAll set bits and request a rebind. executeBindings
 * later takes and clears the flags under the object's lock and updates only what those bits cover.
 */
package br.com.ixvetor.nr18.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.epi.EmployeePpeGroup;

public class EmployeePpeGroupItemBindingImpl extends EmployeePpeGroupItemBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final android.util.SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new android.util.SparseIntArray();
    // tilSize is found by its id and lands in slot 3 of the bindings array; the other three views
    // fill slots 0 to 2, as the casts below show.
    sViewsWithIds.put(R.id.tilSize, 3);
  }

  public EmployeePpeGroupItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Four slots match the four views handed to the superclass constructor below.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }
  private EmployeePpeGroupItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (android.widget.LinearLayout) bindings[0]
        , (com.google.android.material.textfield.TextInputLayout) bindings[3]
        , (android.widget.TextView) bindings[1]
        , (com.google.android.material.textfield.TextInputEditText) bindings[2]
        );
    // The three views mapped through their tags get those tags cleared once resolved; tilSize was
    // found by id and is left alone.
    this.llItem.setTag(null);
    this.tvPpeName.setTag(null);
    this.txtSize.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Assigns instead of OR-ing, leaving only the full-invalidation bit; executeBindings
        // treats 0x2 as covering both text updates and the watcher installation.
        mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      // Any nonzero flag means executeBindings has not yet consumed the latest changes.
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Only variable id 1 is accepted; any other id returns false, telling the caller this layout
    // has no such variable.
    if (1 == variableId) {
      setEmployeePpeGroup((EmployeePpeGroup) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setEmployeePpeGroup(@Nullable EmployeePpeGroup EmployeePpeGroup) {
    this.mEmployeePpeGroup = EmployeePpeGroup;
    synchronized(this) {
      // Sets only the variable bit, so a new item refreshes the texts without reattaching the text
      // watcher.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(1);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Copying and zeroing under the lock means setters running meanwhile set bits for the next
      // pass instead of having them lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String employeePpeGroupPpeGroupName = null;
    br.com.ixvetor.nr18.epi.EmployeePpeGroup employeePpeGroup = mEmployeePpeGroup;
    br.com.ixvetor.nr18.epi.PpeGroup employeePpeGroupPpeGroup = null;
    java.lang.String employeePpeGroupGroupSize = null;

    if ((dirtyFlags & 0x3L) != 0) {

                // A null group, or one without a ppeGroup, leaves both strings null, so the views
                // are set to null rather than keeping the previous item's text.
                if (employeePpeGroup != null) {
                    // read employeePpeGroup.groupSize
                    employeePpeGroupGroupSize = employeePpeGroup.getGroupSize();
                    // read employeePpeGroup.ppeGroup
                    employeePpeGroupPpeGroup = employeePpeGroup.getPpeGroup();
                }

                if (employeePpeGroupPpeGroup != null) {
                    // read employeePpeGroup.ppeGroup.name
                    employeePpeGroupPpeGroupName = employeePpeGroupPpeGroup.getName();
                }
    }
    if ((dirtyFlags & 0x3L) != 0) {
        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.txtSize, employeePpeGroupGroupSize);
        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvPpeName, employeePpeGroupPpeGroupName);
    }
    // Runs only when the invalidation bit is set, e.g. dirtyFlags 0x2 on the first binding, so the
    // inverse listener is installed then and not on each setEmployeePpeGroup call (0x1).
    if ((dirtyFlags & 0x2L) != 0) {
        androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.txtSize, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, txtSizeandroidTextAttrChanged);
    }
  }
  /**
   * Called when txtSize's text changes; it copies the new text into the currently bound group's
   * groupSize.
   */
  private androidx.databinding.InverseBindingListener txtSizeandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of employeePpeGroup.groupSize
            //         is employeePpeGroup.setGroupSize((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(txtSize);
            // localize variables for thread safety
            // employeePpeGroup != null
            boolean employeePpeGroupJavaLangObjectNull = false;
            // employeePpeGroup
            br.com.ixvetor.nr18.epi.EmployeePpeGroup employeePpeGroup = mEmployeePpeGroup;

            // The group is read into a local first; with no group bound, the typed text is
            // dropped.
            employeePpeGroupJavaLangObjectNull = (employeePpeGroup) != (null);
            if (employeePpeGroupJavaLangObjectNull) {
                employeePpeGroup.setGroupSize(((java.lang.String) (callbackArg_0)));
            }
        }
    };
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): employeePpeGroup
      flag 1 (0x2L): null
    flag mapping end*/
}
