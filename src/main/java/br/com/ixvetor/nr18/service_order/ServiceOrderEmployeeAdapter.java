/*
 * Backs a RecyclerView list of service order employee records that the owner supplies through
 * setServiceOrderEmployees. Each row shows the worker's registration, name, role, issue date and
 * responsible person, an unsynced marker, and two signature icons coloured by signature state. The
 * row's options button opens a popup menu. From it the user can start a signature flow through
 * ServiceOrderSignatureService, soft-delete the record through ORMLite after confirming, or open
 * the issued report in the browser. A soft delete stamps a deletion time and a millisecond
 * version, clears the exported flag, then asks the fragment to list again.
 */
package br.com.ixvetor.nr18.service_order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Rows map by index into serviceOrderEmployees. The adapter never calls a notify method itself, so
 * whoever replaces or changes the list must notify it.
 */
public class ServiceOrderEmployeeAdapter extends RecyclerView.Adapter<ServiceOrderEmployeeAdapter.ServiceOrderViewHolder> {

    /**
     * Null until set. getItemCount replaces null with an empty list, so the RecyclerView sees zero
     * rows instead of failing.
     */
    private List<ServiceOrderEmployee> serviceOrderEmployees;
    private final Activity activity;
    private final ServiceOrderListingFragment fragment;
    /**
     * Used only for the issue date line, which renders as day/month/four-digit year.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    /**
     * Holds the row last chosen from a signature menu entry. It is assigned right before the
     * signature service runs and is readable through getServiceOrderEmployee.
     */
    private ServiceOrderEmployee serviceOrderEmployee;

    public ServiceOrderEmployeeAdapter(ServiceOrderListingFragment fragment, Activity activity) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Builds the report address from two query values: the stored "token" preference, which is
     * empty when absent, and the row id passed through Funcoes.encryptUrlParam. The address is
     * then opened with an ACTION_VIEW intent.
     */
    private void generateServiceOrderReport(UUID idServiceOrder) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        String authorizationToken = sharedPreferences.getString("token", "");
        String url = "https://app.example/relatorios/ServiceOrderReport.xhtml";
        url = String.format("%s?token=%s&serviceOrderEmployeeIdKey=%s",url,authorizationToken, Funcoes.encryptUrlParam(idServiceOrder.toString()));

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Limiting the intent to the Chrome package means no other app is offered for the address.
        i.setPackage("com.android.chrome");
        activity.startActivity(i);
    }

    @Override
    public int getItemCount() {
        if (serviceOrderEmployees == null)
            serviceOrderEmployees = new ArrayList<>();

        return serviceOrderEmployees.size();
    }

    /**
     * Returns null when the list is null or empty, or when the slot holds null. The position goes
     * straight to get, so it must lie within the list.
     */
    public ServiceOrderEmployee getSelectedEmployee(int position) {
        return getServiceOrderEmployees() != null && !getServiceOrderEmployees().isEmpty() && getServiceOrderEmployees().get(position) != null ?
                getServiceOrderEmployees().get(position) : null;
    }

    /**
     * Soft-deletes the row at the position. The record stays in its table but gets a deletion time
     * and a fresh millisecond version. Exported is reset to false, the same flag that drives the
     * unsynced icon in onBindViewHolder.
     */
    public void inactivateItem(int position) {
        ServiceOrderEmployee employee = serviceOrderEmployees.get(position);

        employee.setDeletedAt(new Date());
        employee.setVersion(System.currentTimeMillis());
        employee.setExported(false);
        try {
            // A DAO is created on every call from the shared BaseHelper connection source. A
            // failure in creation, update or relisting is logged and reported with a generic
            // message, not rethrown.
            Dao<ServiceOrderEmployee, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ServiceOrderEmployee.class);
            dao.update(employee);
            // The fragment is asked to list again, with an empty argument, only after the update
            // succeeds. A failed update leaves the current rows untouched.
            fragment.listar("");
        } catch (Exception e) {
            Crashlytics.logException(e);
            Funcoes.mostrarMensagem(activity, "Erro ao excluir registro");
        }
    }

    /**
     * Applies the same soft-delete stamping to a signature. Null input does nothing. A
     * SQLException is shown with its SQL state prefixed to the message, then logged.
     */
    public void removeOldSignatureIfNeeded(Assinatura assinaturaAntiga) {
        if (assinaturaAntiga == null)
            return;

        try {
            Dao<Assinatura, UUID> assinaturaDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Assinatura.class);

            assinaturaAntiga.setVersao(System.currentTimeMillis());
            assinaturaAntiga.setExcluidoEm(new Date());
            assinaturaAntiga.setExportado(false);

            assinaturaDao.update(assinaturaAntiga);
        } catch (SQLException e) {
            Funcoes.mostrarMensagem(activity, e.getSQLState() + ". Falha ao excluir assinatura antiga do trabalhador na ordem de serviço");
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onBindViewHolder(ServiceOrderViewHolder holder, int position) {
        // Each view is written on every bind, visibility included in both branches, because
        // recycled holders keep whatever the previous row set.
        ServiceOrderEmployee serviceOrderEmployee = serviceOrderEmployees.get(position);

        // The position goes into tags on the row and on the options button. The delete and issue
        // menu actions read it back from the button tag.
        holder.llItem.setTag(position);
        if (!Strings.isNullOrEmpty(serviceOrderEmployee.getEmployee().getMatricula())) {
            holder.tvRegistration.setVisibility(View.VISIBLE);
            holder.tvRegistration.setText(serviceOrderEmployee.getEmployee().getMatricula());
        } else holder.tvRegistration.setVisibility(View.GONE);
        holder.tvName.setText(serviceOrderEmployee.getEmployee().getNome());
        // The employee icon takes one of three colours, checked in order. The first applies when
        // the signature has a non-empty path and no deletion time. The second applies when it has
        // no path but a non-empty link. R.color.cinza covers everything else, including no
        // signature or a deleted one.
        if (serviceOrderEmployee.getEmployeeSignature() != null && !Strings.isNullOrEmpty(serviceOrderEmployee.getEmployeeSignature().getCaminhoAssinatura()) && serviceOrderEmployee.getEmployeeSignature().getExcluidoEm() == null) {
            holder.ivEmployeeSigned.setColorFilter(ContextCompat.getColor(activity, R.color.verde_onsafety), PorterDuff.Mode.SRC_IN);
        } else if (serviceOrderEmployee.getEmployeeSignature() != null && Strings.isNullOrEmpty(serviceOrderEmployee.getEmployeeSignature().getCaminhoAssinatura()) && !Strings.isNullOrEmpty(serviceOrderEmployee.getEmployeeSignature().getLinkAssinatura())) {
            holder.ivEmployeeSigned.setColorFilter(ContextCompat.getColor(activity, R.color.roxo_onsafety_claro), PorterDuff.Mode.SRC_IN);
        } else {
            holder.ivEmployeeSigned.setColorFilter(ContextCompat.getColor(activity, R.color.cinza), PorterDuff.Mode.SRC_IN);
        }
        // The responsible signature icon follows the same three-way rule as the employee icon.
        if (serviceOrderEmployee.getResponsibleSignature() != null && !Strings.isNullOrEmpty(serviceOrderEmployee.getResponsibleSignature().getCaminhoAssinatura()) && serviceOrderEmployee.getResponsibleSignature().getExcluidoEm() == null) {
            holder.ivResponsibleSigned.setColorFilter(ContextCompat.getColor(activity, R.color.verde_onsafety), PorterDuff.Mode.SRC_IN);
        } else if (serviceOrderEmployee.getResponsibleSignature() != null && Strings.isNullOrEmpty(serviceOrderEmployee.getResponsibleSignature().getCaminhoAssinatura()) && !Strings.isNullOrEmpty(serviceOrderEmployee.getResponsibleSignature().getLinkAssinatura())) {
            holder.ivResponsibleSigned.setColorFilter(ContextCompat.getColor(activity, R.color.roxo_onsafety_claro), PorterDuff.Mode.SRC_IN);
        } else {
            holder.ivResponsibleSigned.setColorFilter(ContextCompat.getColor(activity, R.color.cinza), PorterDuff.Mode.SRC_IN);
        }

        holder.ivOptions.setTag(position);
        // The marker shows for any record not yet exported, a state that inactivateItem also
        // produces by clearing the flag.
        holder.ivNotSync.setVisibility(!serviceOrderEmployee.isExported() ? View.VISIBLE : View.GONE);
        // Each label falls back to a resource string: role to R.string.sem_funcao when hasRole is
        // false, the issue date to R.string.nao_definido when createdAt is null, and the
        // responsible to R.string.not_loaded when there is none or the name is blank.
        holder.tvRole.setText(activity.getResources().getString(R.string.role_with_variable, serviceOrderEmployee.hasRole() ? serviceOrderEmployee.getEmployee().getOcupacaoProjeto().getDescricao() : activity.getResources().getString(R.string.sem_funcao)));
        holder.tvIssueDate.setText(activity.getResources().getString(R.string.issue_date_with_variable, serviceOrderEmployee.getCreatedAt() != null ? dateFormat.format(serviceOrderEmployee.getCreatedAt()) : activity.getResources().getString(R.string.nao_definido)));
        holder.tvResponsible.setText(activity.getResources().getString(R.string.responsavel_variavel, serviceOrderEmployee.getResponsible() != null && !Strings.isNullOrEmpty(serviceOrderEmployee.getResponsible().getNome()) ? serviceOrderEmployee.getResponsible().getNome() : activity.getResources().getString(R.string.not_loaded)));
    }

    @Override
    public ServiceOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_service_order_employee, parent, false);
        return new ServiceOrderViewHolder(view);
    }

    public ServiceOrderEmployee getServiceOrderEmployee() {
        return serviceOrderEmployee;
    }

    public List<ServiceOrderEmployee> getServiceOrderEmployees() {
        return serviceOrderEmployees;
    }

    public void setServiceOrderEmployee(ServiceOrderEmployee serviceOrderEmployee) {
        this.serviceOrderEmployee = serviceOrderEmployee;
    }

    public void setServiceOrderEmployees(List<ServiceOrderEmployee> serviceOrderEmployees) {
        this.serviceOrderEmployees = serviceOrderEmployees;
    }

    /**
     * Only the options icon gets a click listener. The row root is cast to LinearLayout and
     * disabled, so the item layout's root must be a LinearLayout.
     */
    class ServiceOrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout llItem;
        TextView tvRegistration;
        TextView tvName;
        ImageView ivNotSync;
        TextView tvRole;
        TextView tvIssueDate;
        TextView tvResponsible;
        ImageView ivOptions;
        ImageView ivResponsibleSigned;
        ImageView ivEmployeeSigned;

        public ServiceOrderViewHolder(View itemView) {
            super(itemView);

            llItem = (LinearLayout) itemView;
            llItem.setEnabled(false);
            tvRegistration = itemView.findViewById(R.id.tvRegistration);
            tvName = itemView.findViewById(R.id.tvName);
            ivNotSync = itemView.findViewById(R.id.ivNotSync);
            tvRole = itemView.findViewById(R.id.tvRole);
            tvIssueDate = itemView.findViewById(R.id.tvIssueDate);
            tvResponsible = itemView.findViewById(R.id.tvResponsible);
            ivOptions = itemView.findViewById(R.id.ivOptions);
            ivOptions.setOnClickListener(this);
            ivResponsibleSigned = itemView.findViewById(R.id.ivResponsibleSigned);
            ivEmployeeSigned = itemView.findViewById(R.id.ivEmployeeSigned);
        }

        @Override
        public void onClick(View v) {
            // The layout position picks the row here and in the signature actions. Delete and
            // issue instead use the position stored in the button tag at bind time.
            ServiceOrderEmployee selectedEmployee = getSelectedEmployee(getLayoutPosition());
            if (selectedEmployee == null)
                return;

            // These flags use the same signed test as the first icon colour, so the menu wording
            // matches the icon.
            boolean isEmployeeSigned = selectedEmployee.getEmployeeSignature() != null && !Strings.isNullOrEmpty(selectedEmployee.getEmployeeSignature().getCaminhoAssinatura()) && selectedEmployee.getEmployeeSignature().getExcluidoEm() == null;
            boolean isResponsibleSigned = selectedEmployee.getResponsibleSignature() != null && !Strings.isNullOrEmpty(selectedEmployee.getResponsibleSignature().getCaminhoAssinatura()) && selectedEmployee.getResponsibleSignature().getExcluidoEm() == null;

            if (v.getId() == R.id.ivOptions) {

                PopupMenu popupMenu = new PopupMenu(activity, v);
                popupMenu.inflate(R.menu.service_order_employee_menu_options);

                // Users without SERVICE_ORDER_DELETE do not see the delete entry. The permission
                // check raises no alert.
                if (!Moblean.getUsuarioLogado().verificarPermissaoSemAlerta(Permissao.SERVICE_ORDER_DELETE))
                    popupMenu.getMenu().removeItem(R.id.menu_inactivate);

                popupMenu.setForceShowIcon(true);
                // Titles are set by index, after the optional removal, so the menu resource must
                // place the responsible entry first and the employee entry second. Each title
                // reads "Reassinar" when that signature exists and "Assinar" otherwise.
                popupMenu.getMenu().getItem(0).setTitle(activity.getResources().getString(R.string.sign_responsible, isResponsibleSigned ? "Reassinar" : "Assinar"));
                popupMenu.getMenu().getItem(1).setTitle(activity.getResources().getString(R.string.sign_employee, isEmployeeSigned ? "Reassinar" : "Assinar"));

                popupMenu.setOnMenuItemClickListener(item -> {
                    if (item.getItemId() == R.id.menu_sign_employee) {
                        // The row is looked up again at click time and stored in the
                        // serviceOrderEmployee field. The selected flag and the boolean passed to
                        // handleSignature agree: false here, for the worker.
                        serviceOrderEmployee = getSelectedEmployee(getLayoutPosition());
                        if (serviceOrderEmployee == null)
                            return false;

                        serviceOrderEmployee.setResponsibleSelected(false);

                        ServiceOrderSignatureService serviceOrderSignatureService = new ServiceOrderSignatureService(fragment, activity);
                        serviceOrderSignatureService.handleSignature(null, serviceOrderEmployee, false,false);
                    } else if (item.getItemId() == R.id.menu_sign_responsible) {
                        serviceOrderEmployee = getSelectedEmployee(getLayoutPosition());
                        // A responsible signature needs a responsible person on the record, so
                        // this entry does nothing without one.
                        if (serviceOrderEmployee == null || serviceOrderEmployee.getResponsible() == null)
                            return false;

                        serviceOrderEmployee.setResponsibleSelected(true);

                        ServiceOrderSignatureService serviceOrderSignatureService = new ServiceOrderSignatureService(fragment, activity);
                        serviceOrderSignatureService.handleSignature(null, serviceOrderEmployee, true,false);
                    } else if (item.getItemId() == R.id.menu_inactivate) {
                        // Deletion runs only from the positive button, using the position captured
                        // in the options button tag.
                        new AlertDialog.Builder(activity)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.excluir_registro)
                                .setMessage(R.string.alerta_excluir_registro)
                                .setNegativeButton(R.string.nao, null)
                                .setPositiveButton(R.string.sim, (dialog, which) -> inactivateItem((int) v.getTag()))
                                .create().show();

                    } else if (item.getItemId() == R.id.menu_issue) {
                        int positionItem = (int) v.getTag();
                        ServiceOrderEmployee employeeToIssue = serviceOrderEmployees.get(positionItem);
                        // Issuing is refused with a message until the record has been exported.
                        // Exported records open the report for their own id.
                        if (!employeeToIssue.isExported())
                            Funcoes.mostrarMensagem(activity, "Realize a exportação antes de emitir a Ordem de Serviço do Trabalhador.");
                        else
                            generateServiceOrderReport(employeeToIssue.getId());
                    }
                    // Every branch returns false, so the popup menu treats the click as not
                    // handled.
                    return false;
                });
                popupMenu.show();
            }

        }
    }
}
