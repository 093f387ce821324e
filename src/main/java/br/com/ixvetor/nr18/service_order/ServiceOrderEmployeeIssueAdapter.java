/*
 * Lists the workers chosen for service order issue and saves one ServiceOrderEmployee record per
 * chosen worker. init seeds the list with a single row that has no employee, and that row acts as
 * the "add worker" entry. Tapping it, or a worker's name, opens the worker search in multi-select
 * mode through the hosting activity. Each bind of a row with a worker queries the database and
 * stores a status on the row. hasBeenIssued and hasNotBeenConfigured read that stored status. save
 * soft-deletes each worker's previous record and inserts a fresh one carrying the responsible
 * technician and signature.
 */
package br.com.ixvetor.nr18.service_order;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ServiceOrderEmployeeIssueAdapter extends RecyclerView.Adapter<ServiceOrderEmployeeIssueAdapter.ServiceOrderEmployeeViewHolder> {

    /**
     * Host activity, used to inflate rows, start the worker search for a result, and read strings
     * and colors.
     */
    private final Activity activity;

    /**
     * Rows shown by the adapter. It stays null until init, the setter or getItemCount creates it.
     * A row with a null employee is the add placeholder, and a row with deletedAt set is
     * soft-deleted.
     */
    private List<ServiceOrderEmployee> serviceOrderEmployees;

    class ServiceOrderEmployeeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvName;
        ImageView imgAdd;
        ImageView imgRemove;
        TextView tvStatus;

        public ServiceOrderEmployeeViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            imgAdd = itemView.findViewById(R.id.imgAdd);
            imgRemove = itemView.findViewById(R.id.imgRemove);
            tvStatus = itemView.findViewById(R.id.tvStatus);

            tvName.setOnClickListener(this);
            imgAdd.setOnClickListener(this);
            imgRemove.setOnClickListener(this);
        }

        /**
         * Collects ids from every row that has a worker, soft-deleted rows included, so the search
         * screen can start with them marked. The placeholder row adds nothing.
         */
        private String[] getSelectedEmployeesIds() {
            List<String> ids = new ArrayList<>();

            for (ServiceOrderEmployee orderEmployee : serviceOrderEmployees) {
                if (orderEmployee.getEmployee() != null) {
                    ids.add(orderEmployee.getEmployee().getId().toString());
                }
            }

            return ids.toArray(new String[0]);
        }

        @Override
        public void onClick(View v) {

            // Reads the adapter position that onBindViewHolder stored as the view's tag. The tag
            // must be set before any click, or the unboxing cast fails.
            int position = (int) v.getTag();

            if (v.getId() == R.id.imgAdd
                || v.getId() == R.id.tvName) {
                Intent it = new Intent(activity, TrabalhadorSearchableActivity.class);
                it.setAction("trabalhador");
                it.putExtra("action_pesquisa_multipla", true);
                it.putExtra("parametro_ids_registros_selecionados", getSelectedEmployeesIds());
                activity.startActivityForResult(it, Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR);
            } else if (v.getId() == R.id.imgRemove) {
                // notifyDataSetChanged rebinds every row, so rows after the removed one get tags
                // with their new, shifted positions. A call that only refreshed the removed row
                // would leave those tags pointing one too far.
                serviceOrderEmployees.remove(position);
                notifyDataSetChanged();
            }

        }
    }

    public ServiceOrderEmployeeIssueAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Soft-deletes the stored record that the service returns for this worker: it sets deletedAt,
     * gives it a fresh version and sets exported to false so it is sent again. Nothing happens
     * when the lookup finds no record.
     */
    private void verifyAndInactivateServiceOrder(Trabalhador employee) throws SQLException {
        Dao<ServiceOrderEmployee, UUID> serviceOrderEmployeeDao = DaoManager
                .createDao(BaseHelper.getInstance().getConnectionSource(), ServiceOrderEmployee.class);
        ServiceOrderEmployeeService serviceOrderEmployeeService = new ServiceOrderEmployeeService();

        ServiceOrderEmployee orderEmployee = serviceOrderEmployeeService.findByEmployeeId(employee.getId());
        if (orderEmployee != null) {
            orderEmployee.setExported(false);
            orderEmployee.setVersion(System.currentTimeMillis());
            orderEmployee.setDeletedAt(new Date());
            serviceOrderEmployeeDao.update(orderEmployee);
        }
    }

    @Override
    public int getItemCount() {
        // Creates the list on demand, so a RecyclerView that asks before init gets 0 instead of a
        // NullPointerException.
        if (serviceOrderEmployees == null) {
            serviceOrderEmployees = new ArrayList<>();
        }
        return serviceOrderEmployees.size();
    }

    /**
     * Relies on statuses that onBindViewHolder wrote, so only rows that have been bound can count.
     * Unlike hasNotBeenConfigured, it does not skip soft-deleted rows.
     */
    public boolean hasBeenIssued() {
        for (ServiceOrderEmployee serviceOrderEmployee : serviceOrderEmployees) {
            if (serviceOrderEmployee.getEmployee() != null
                && serviceOrderEmployee.getStatus() == ServiceOrderEmployee.STATUS_IN) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips soft-deleted rows, so rows after them are still checked for status 2.
     */
    public boolean hasNotBeenConfigured() {
        for (ServiceOrderEmployee serviceOrderEmployee : serviceOrderEmployees) {

            if (serviceOrderEmployee.getDeletedAt() != null) {
                continue;
            }

            if (serviceOrderEmployee.getEmployee() != null
                    && serviceOrderEmployee.getStatus() == ServiceOrderEmployee.STATUS_NC) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses the current list instance, so a list handed in through setServiceOrderEmployees is
     * emptied as well. One placeholder with no employee is then added, so the screen always has an
     * add row.
     */
    public void init() {
        if (serviceOrderEmployees == null) {
            serviceOrderEmployees = new ArrayList<>();
        }
        serviceOrderEmployees.clear();

        ServiceOrderEmployee newOrderEmployeePlaceholder = new ServiceOrderEmployee();
        serviceOrderEmployees.add(newOrderEmployeePlaceholder);
    }

    /**
     * Inserts one new record per active row that has a worker. All records from one call share the
     * same version and createdAt values. A DAO failure stops the loop partway through, and the
     * rows already handled stay written.
     */
    public void save(Trabalhador tecnico, Assinatura assinatura) throws SQLException {
        Dao<ServiceOrderEmployee, UUID> serviceOrderEmployeeDao = DaoManager
                .createDao(BaseHelper.getInstance().getConnectionSource(), ServiceOrderEmployee.class);
        Dao<Assinatura, ?> assinaturaDao = DaoManager
                .createDao(BaseHelper.getInstance().getConnectionSource(), Assinatura.class);
        ServiceOrderService serviceOrderService = new ServiceOrderService();

        long version = System.currentTimeMillis();

        Date dataHora = new Date();

        for (ServiceOrderEmployee serviceOrderEmployee : serviceOrderEmployees) {

            if (serviceOrderEmployee.getDeletedAt() != null) {
                continue;
            }

            if (serviceOrderEmployee.getEmployee() != null) {

                // Soft-deletes the worker's earlier record before the new one is created, so each
                // worker is left with one active record from this save.
                verifyAndInactivateServiceOrder(serviceOrderEmployee.getEmployee());

                // Each save gives the row a new UUID, so its record is always inserted and never
                // updated.
                serviceOrderEmployee.setId(UuidGenerator.getInstance().generate());

                serviceOrderEmployee.setVersion(version);
                // A worker with no OcupacaoProjeto has no service order, as in onBindViewHolder.
                serviceOrderEmployee.setServiceOrder(serviceOrderEmployee.getEmployee().getOcupacaoProjeto() == null ? null : serviceOrderService.findByRoleId(serviceOrderEmployee.getEmployee().getOcupacaoProjeto().getId()));
                serviceOrderEmployee.setResponsible(tecnico);
                serviceOrderEmployee.setCreatedAt(dataHora);
                serviceOrderEmployee.setExported(false);

                // The same Assinatura object is reused for every row, so its sourceId is
                // overwritten on each pass. With two workers, it ends up holding the second
                // record's id with the dashes removed, which is 32 hex characters.
                if (assinatura != null && assinatura.getId() != null) {

                    assinatura.setSourceId(serviceOrderEmployee.getId().toString().replace("-", ""));
                    assinaturaDao.update(assinatura);

                    serviceOrderEmployee.setResponsibleSignature(assinatura);
                }

                serviceOrderEmployeeDao.create(serviceOrderEmployee);
            }

        }

    }

    @Override
    public void onBindViewHolder(@NonNull ServiceOrderEmployeeViewHolder holder, int position) {
        // Returns without binding when the list has not been created.
        if (serviceOrderEmployees == null
            || serviceOrderEmployees.size() < position) {
            return;
        }

        ServiceOrderEmployee serviceOrderEmployee = serviceOrderEmployees.get(position);

        // Positions are stored as tags because the click handler in the ViewHolder reads them back
        // from the clicked view.
        holder.tvName.setTag(position);
        holder.imgAdd.setTag(position);
        holder.imgRemove.setTag(position);

        if (serviceOrderEmployee.getEmployee() == null) {
            holder.tvName.setText(R.string.adicionar_trabalhador);
            holder.imgAdd.setVisibility(View.VISIBLE);
            holder.imgRemove.setVisibility(View.GONE);
            holder.tvStatus.setVisibility(View.GONE);
        } else if (serviceOrderEmployee.getDeletedAt() == null) {
            holder.tvName.setText(serviceOrderEmployee.getEmployee().getNome());
            holder.imgAdd.setVisibility(View.GONE);
            holder.imgRemove.setVisibility(View.VISIBLE);

            ServiceOrderEmployeeService serviceOrderEmployeeService = new ServiceOrderEmployeeService();
            ServiceOrderEmployee orderEmployee = serviceOrderEmployeeService.findByEmployeeId(serviceOrderEmployee.getEmployee().getId());
            // The worker already has a stored record, so the row is marked STATUS_IN and shows a
            // green "issued" label.
            if (orderEmployee != null) {
                holder.tvStatus.setVisibility(View.VISIBLE);

                serviceOrderEmployee.setStatus(ServiceOrderEmployee.STATUS_IN);
                holder.tvStatus.setText(R.string.service_order_issued);
                // setTooltipText exists only from API 26, so older devices show the label without
                // a tooltip.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    holder.tvStatus.setTooltipText(activity.getResources().getText(R.string.service_order_already_exists_to_employee));
                }
                holder.tvStatus.setTextColor(ContextCompat.getColor(activity, R.color.verde_onsafety));

            } else {

                // A worker with no OcupacaoProjeto, or whose role has no service order, is treated
                // as not configured.
                ServiceOrder serviceOrder = null;

                if (serviceOrderEmployee.getEmployee().getOcupacaoProjeto() != null) {
                    ServiceOrderService serviceOrderService = new ServiceOrderService();
                    serviceOrder = serviceOrderService.findByRoleId(serviceOrderEmployee.getEmployee().getOcupacaoProjeto().getId());
                }
                // A service order was found, so the row is marked STATUS_OK and holds that order.
                // save looks the order up again anyway.
                if (serviceOrder != null) {
                    holder.tvStatus.setVisibility(View.GONE);
                    serviceOrderEmployee.setStatus(ServiceOrderEmployee.STATUS_OK);
                    serviceOrderEmployee.setServiceOrder(serviceOrder);
                } else {
                    holder.tvStatus.setVisibility(View.VISIBLE);
                    serviceOrderEmployee.setStatus(ServiceOrderEmployee.STATUS_NC);
                    holder.tvStatus.setText(R.string.without_configured_service_order);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        holder.tvStatus.setTooltipText(activity.getResources().getText(R.string.service_order_not_exists_to_role));
                    }
                    holder.tvStatus.setTextColor(ContextCompat.getColor(activity, R.color.vermelho));
                }

            }

        } else {
            // A soft-deleted row shows a deleted label with no add or remove icon, so it cannot be
            // changed from this screen.
            holder.tvName.setText(R.string.registro_excluido);
            holder.imgAdd.setVisibility(View.GONE);
            holder.imgRemove.setVisibility(View.GONE);
            holder.tvStatus.setVisibility(View.GONE);
        }

    }

    @NonNull
    @Override
    public ServiceOrderEmployeeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false leaves attaching the view to RecyclerView, as the adapter contract
        // requires.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_service_order_employee_issue, parent, false);
        return new ServiceOrderEmployeeViewHolder(view);
    }

    public List<ServiceOrderEmployee> getServiceOrderEmployees() {
        return serviceOrderEmployees;
    }

    /**
     * Does not call any notify method, so the caller must refresh the adapter after swapping
     * lists.
     */
    public void setServiceOrderEmployees(List<ServiceOrderEmployee> serviceOrderEmployees) {
        this.serviceOrderEmployees = serviceOrderEmployees;
    }
}
