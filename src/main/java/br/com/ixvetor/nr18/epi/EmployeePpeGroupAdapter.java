/*
 * Shows one row per EmployeePpeGroup in a RecyclerView through data binding and, on save, turns
 * the rows into database writes. The activity fills the list with setItems, and save then deletes,
 * saves or skips each item depending on whether it is already stored and whether its groupSize is
 * filled.
 */
package br.com.ixvetor.nr18.epi;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;

import com.google.common.base.Strings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

public class EmployeePpeGroupAdapter extends RecyclerView.Adapter<EmployeePpeGroupAdapter.EmployeePpeGroupViewHolder> {
    private final Activity activity;

    private List<EmployeePpeGroup> items;

    public EmployeePpeGroupAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // Creates an empty list when none was set, so the adapter shows no rows instead of failing
        // before setItems is called.
        if (items == null) {
            items = new ArrayList<>();
        }
        return items.size();
    }

    public void save() throws SQLException {
        if (items == null) {
            return;
        }

        // Per item: stored with an empty size is deleted; any non-empty size is saved with a fresh
        // version and exported set to false; an empty size that was never stored is skipped, so no
        // blank row is created.
        for (EmployeePpeGroup item : items) {
            if (new EmployeePpeGroupService().exists(item.getId()) && Strings.isNullOrEmpty(item.getGroupSize())) {
                new EmployeePpeGroupService().delete(item);
            } else if (!Strings.isNullOrEmpty(item.getGroupSize())) {
                item.setVersion(System.currentTimeMillis());
                item.setExported(false);
                new EmployeePpeGroupService().save(item);
            }
        }
    }

    @Override
    public void onBindViewHolder(EmployeePpeGroupViewHolder viewHolder, int position) {
        EmployeePpeGroup item  = items.get(position);
        viewHolder.binding.setVariable(1, item);
    }

    @NonNull
    @Override
    public EmployeePpeGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.employee_ppe_group_item, parent, false);
        return new EmployeePpeGroupViewHolder(view);
    }

    class EmployeePpeGroupViewHolder extends RecyclerView.ViewHolder {
        ViewDataBinding binding;

        public EmployeePpeGroupViewHolder(View itemView) {
            super(itemView);
            binding = DataBindingUtil.bind(itemView);
        }
    }

    public List<EmployeePpeGroup> getItems() {
        return items;
    }

    public void setItems(List<EmployeePpeGroup> items) {
        this.items = items;
    }
}
