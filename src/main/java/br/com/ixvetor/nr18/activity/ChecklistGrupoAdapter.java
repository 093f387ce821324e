/*
 * Backs an expandable list of checklist groups for one sector, where each group expands into its
 * checklist items, each shown with a checkbox. setGrupos stores the groups and calls
 * atualizarChecklists, which loads each group's items through ChecklistService, marks the items
 * that are models for the sector, and fills grupoItens and each group's selected count. Checkbox
 * clicks on items and on group headers then change the items' selection, the group counts and the
 * alterado flag. salvar writes back only the groups whose flag is set. The selected count kept on
 * each Grupo decides whether the header shows the empty, checked or intermediate icon.
 */
package br.com.ixvetor.nr18.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.bean.Checklist;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.checklist.ChecklistService;
import br.com.ixvetor.nr18.checklist.Grupo;
import br.com.ixvetor.nr18.checklist.SetorGrupoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChecklistGrupoAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private Setor setor;
    private List<Grupo> grupos = new ArrayList<>();
    /**
     * Maps each group to its loaded items and is filled by atualizarChecklists, so a group missing
     * from it counts as having no children.
     */
    private HashMap<Grupo, List<Checklist>> grupoItens = new HashMap<>();

    public ChecklistGrupoAdapter(Context context, Setor setor) {
        this.context = context;
        this.setor = setor;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Selects or clears every item of a group at once and sets the group's count to match, e.g. 5
     * items selected gives a count of 5 and clearing gives 0. The group is flagged as changed even
     * when it has no item list; in that case the count is zeroed and the method returns before
     * notifyDataSetChanged.
     */
    private void alterarEstadoChecklists(final Grupo itemGrupo, boolean selecionar) {

        List<Checklist> itens = grupoItens.get(itemGrupo);
        itemGrupo.setAlterado(true);

        if (itens == null) {
            itemGrupo.setQuantidadeItensSelecionados(0);
            return;
        }

        for (Checklist item : itens) {
            item.setSelecionado(selecionar);
        }

        itemGrupo.setQuantidadeItensSelecionados(selecionar ? itens.size() : 0);

        notifyDataSetChanged();

    }

    /**
     * Rebuilds grupoItens from storage. For each item, the sector's group link is looked up by
     * sector id and the item's group id, and the item is selected only if that link exists and the
     * service reports the item as a model for it.
     */
    public void atualizarChecklists() {

        for (Grupo grupo : grupos) {

            List<Checklist> itens = new ChecklistService().listarPorGrupo(grupo.getId());

            for (Checklist item : itens) {

                br.com.ixvetor.nr18.bean.Grupo grupoSetor = new SetorGrupoService().localizarPorIdSetorEIdGrupo(setor.getId(), item.getGrupo().getId());

                boolean selecionado = (grupoSetor != null) && new ChecklistService().isModelo(item.getId(), grupoSetor.getId());

                if (selecionado) {
                    grupo.setQuantidadeItensSelecionados(grupo.getQuantidadeItensSelecionados() + 1);
                }

                item.setSelecionado(selecionado);

            }

            grupoItens.put(grupo, itens);

        }

        notifyDataSetChanged();

    }

    @Override
    public Object getChild(int grupoPosicao, int itemPosicao) {

        Grupo itemGrupo = grupos.get(grupoPosicao);

        // Guards against a null entry in the list, but a position outside the list still throws
        // from get.
        if (itemGrupo == null) return null;

        List<Checklist> itens = grupoItens.get(itemGrupo);

        if (itens == null) return null;

        return itens.get(itemPosicao);

    }

    @Override
    public long getChildId(int grupoPosicao, int itemPosicao) {
        // Ids are plain positions, which matches hasStableIds returning false.
        return itemPosicao;
    }

    @Override
    public View getChildView(final int grupoPosicao, int itemPosicao, boolean isLastChild, View view, ViewGroup viewGroup) {

        final Checklist item = (Checklist) getChild(grupoPosicao, itemPosicao);
        ViewHolderChild holder;

        // A new row inflates the item layout and caches its views in a holder stored as the tag. A
        // recycled row reuses that holder, so every field must be bound again below.
        if (view == null) {

            holder = new ViewHolderChild();
            view = inflater.inflate(R.layout.checklist_grupo_item_item, null);
            view.setTag(holder);

            holder.tvItem = view.findViewById(R.id.tvChecklistItem);
            holder.ivCheckbox = view.findViewById(R.id.ivCheckbox);

        } else {
            holder = (ViewHolderChild) view.getTag();
        }

        holder.tvItem.setText(String.format("%s %s", item.getIdNr(), item.getDescricao()));

        holder.ivCheckbox.setImageResource(item.isSelecionado() ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox);
        // Toggling an item moves the group's count by one so the header icon follows it. For
        // example, a group of 3 with 1 selected goes to 2 (intermediate icon), then to 3, which
        // equals the list size and shows the checked icon.
        holder.ivCheckbox.setOnClickListener(view12 -> {

            // notificando a mudança no item de checklist
            boolean selecionado = !item.isSelecionado();

            Grupo grupo = grupos.get(grupoPosicao);

            if (selecionado) {
                grupo.setQuantidadeItensSelecionados(grupo.getQuantidadeItensSelecionados() + 1);
            } else {
                grupo.setQuantidadeItensSelecionados(grupo.getQuantidadeItensSelecionados() - 1);
            }

            grupo.setAlterado(true);
            item.setSelecionado(selecionado);

            notifyDataSetChanged();

        });

        return view;
    }

    @Override
    public int getChildrenCount(int grupoPosicao) {
        List<Checklist> itens = grupoItens.get(grupos.get(grupoPosicao));
        // A group with no loaded list reports zero children.
        return (itens == null ? new ArrayList<Checklist>() : itens).size();
    }

    @Override
    public Object getGroup(int grupoPosicao) {
        return grupos.get(grupoPosicao);
    }

    @Override
    public int getGroupCount() {
        // A null list passed to setGrupos is replaced here by an empty one, giving zero groups.
        if (grupos == null) grupos = new ArrayList<>();
        return grupos.size();
    }

    @Override
    public long getGroupId(int grupoPosicao) {
        return grupoPosicao;
    }

    @Override
    public View getGroupView(final int grupoPosicao, boolean isExpanded, View view, ViewGroup viewGroup) {

        final Grupo grupo = grupos.get(grupoPosicao);
        ViewHolderParent holder;

        if (view == null) {

            view = inflater.inflate(R.layout.checklist_grupo_item, null);

            holder = new ViewHolderParent();
            view.setTag(holder);

            holder.tvGrupo = view.findViewById(R.id.tvChecklistGrupo);
            holder.ivCheckbox = view.findViewById(R.id.ivCheckbox);

        } else {
            holder = (ViewHolderParent) view.getTag();
        }

        // This is the default for a header with some or all items selected: a click clears the
        // whole group. The branch below replaces it when nothing is selected, so that a click then
        // selects the whole group.
        holder.ivCheckbox.setOnClickListener(view1 -> alterarEstadoChecklists(grupo, false));

        List<Checklist> itens = grupoItens.get(grupo);

        if (grupo.getQuantidadeItensSelecionados() == 0) {

            holder.ivCheckbox.setImageResource(R.drawable.ic_checkbox);
            holder.ivCheckbox.setOnClickListener(view13 -> alterarEstadoChecklists(grupo, true));

        } else if (itens != null && itens.size() == grupo.getQuantidadeItensSelecionados()) {
            holder.ivCheckbox.setImageResource(R.drawable.ic_checkbox_checked);

        } else {
            holder.ivCheckbox.setImageResource(R.drawable.ic_checkbox_intermediate);
        }

        holder.tvGrupo.setText(String.format("%s %s", grupo.getIdNr(), grupo.getDescricao()));

        return view;

    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Returns true once any checkbox click has flagged a group; nothing in this class clears the
     * flag.
     */
    protected boolean isAnyGroupChanged() {

        for (Grupo grp : grupos) {
            if (grp.isAlterado()) return true;
        }

        return false;

    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void salvar() {

        for (Map.Entry<Grupo, List<Checklist>> entrada : grupoItens.entrySet()) {

            // Groups the user never touched are skipped, so only modified groups are written, each
            // with its full item list and the sector.
            if (!entrada.getKey().isAlterado()) continue;

            new ChecklistService().salvarChecklistModelo(setor, entrada.getKey(), entrada.getValue());

        }

    }

    /**
     * The list is kept as given, and its items are reloaded right away.
     */
    public void setGrupos(List<Grupo> grupos) {

        this.grupos = grupos;

        atualizarChecklists();

    }

    private class ViewHolderChild {
        ImageView ivCheckbox;
        TextView tvItem;
    }

    private class ViewHolderParent {
        ImageView ivCheckbox;
        TextView tvGrupo;
    }

    public List<Grupo> getGrupos() {
        return grupos;
    }

}
