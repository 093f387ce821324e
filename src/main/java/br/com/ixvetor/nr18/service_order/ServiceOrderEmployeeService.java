/*
 * Manages service-order-employee records stored locally through ORMLite and drives their
 * background sync with WorkManager. delete marks a row as deleted and unexported, so it matches
 * the exported = false filter that listToExport uses. The lookup, count and list queries other
 * than listToExport skip rows with deletedAt set. export and update enqueue unique one-time
 * workers and attach a forever observer, and onChanged turns each WorkInfo change into progress
 * callbacks, notifications and an optional slow-update dialog. apiInterface, notificationType and
 * confirmedLoad are instance state shared by these calls, so export or update must run before
 * onChanged does anything.
 */
package br.com.ixvetor.nr18.service_order;

import android.app.AlertDialog;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.dao.UsuarioProjetoDao;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesString;
import br.com.ixvetor.utils.TipoNotificacao;
import br.com.ixvetor.utils.UuidGenerator;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

public class ServiceOrderEmployeeService{

    /**
     * Notification type passed to every notification call here. export switches it to the export
     * type and no method here sets it back, so later import notifications from the same instance
     * keep that type.
     */
    private int notificationType = TipoNotificacao.SERVICE_ORDER_UPDATE;
    private static final String WORK_NAME_EXPORT = "service-order-employee-export";
    private static final String WORK_NAME_IMPORT = "service-order-employee-import";
    private ApiInterface apiInterface;
    private LiveData<List<WorkInfo>> exportLiveData;
    private Observer<List<WorkInfo>> exportObserver;
    private LiveData<List<WorkInfo>> importLiveData;
    private Observer<List<WorkInfo>> importObserver;
    /**
     * Set once the slow-update dialog has been shown and never cleared, so each instance asks at
     * most once across all its runs.
     */
    private boolean confirmedLoad = false;


    /**
     * Offers to stop a large run. With a count of 1500 in the progress data and a live activity,
     * it shows one dialog whose cancel button cancels the unique work named by tag, while continue
     * just closes it. A count of 1000, or a missing count read as 0, shows nothing.
     */
    private void confirmSlowUpdate(String tag, WorkInfo workInfo) {
        long count = getQuantity(workInfo);
        if (!confirmedLoad && count > 1000L && apiInterface.getActivity() != null && !apiInterface.getActivity().isFinishing()) {
            confirmedLoad = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(apiInterface.getActivity());
            builder.setTitle("Atualização demorada")
                    .setMessage( String.format( "Esta atualização possui %s registros e para que tudo ocorra de maneira adequada, recomendamos que aguarde sua finalização antes de continuar. Se preferir, você pode interrompê-la" , count ) )
                    .setPositiveButton(R.string.cancelar, (dialog, which) -> {
                        WorkManager.getInstance( apiInterface.getActivity() ).cancelUniqueWork(tag);
                    })
                    .setNegativeButton(R.string.continuar, null)
                    .show();
        }
    }

    @Nullable
    private static String getMessage(WorkInfo workInfo) {
        // Falls back to a generic waiting message whenever the worker has not published a string
        // under msg.
        return workInfo.getProgress().hasKeyWithValueOfType("msg",String.class) ? workInfo.getProgress().getString("msg") : "Aguarde enquanto atualizamos as Ordens de Serviço";
    }

    @Nullable
    private static int getProgress(WorkInfo workInfo) {
        return workInfo.getProgress().hasKeyWithValueOfType("progress",Integer.class) ? workInfo.getProgress().getInt("progress",0) : 0;
    }

    @Nullable
    private static long getQuantity(WorkInfo workInfo) {
        // Missing or differently typed values read as 0, which keeps confirmSlowUpdate quiet until
        // a count arrives.
        return workInfo.getProgress().hasKeyWithValueOfType("count",Long.class) ? workInfo.getProgress().getLong("count",0L) : 0L;
    }

    /**
     * Soft delete: the row stays in the table with deletedAt set. Clearing exported and setting
     * version to the current millis makes the row match listToExport's exported = false filter. A
     * null id, or an id with no row, does nothing.
     */
    public void delete(UUID id) throws SQLException {
        if( id == null ) return;
        Dao<ServiceOrderEmployee, UUID> dao = DaoManager.createDao(BaseHelper.getInstance() .getConnectionSource(), ServiceOrderEmployee.class);
        ServiceOrderEmployee serviceOrderEmployee = dao.queryForId( id );
        if( serviceOrderEmployee == null ) return;
        serviceOrderEmployee.setDeletedAt( new Date() );
        serviceOrderEmployee.setExported(false);
        serviceOrderEmployee.setVersion( System.currentTimeMillis() );
        dao.update( serviceOrderEmployee );
    }

    /**
     * Enqueues the export worker under a fixed unique name with KEEP. A call made while an export
     * is still pending or running leaves that work in place and only re-attaches the observer. Any
     * failure while enqueuing is logged and shown as an export-failure notification.
     */
    public void export(ApiInterface apiInterface) {
        this.apiInterface = apiInterface;
        if( this.apiInterface == null ){
            throw new RuntimeException( "Interface nula. Não é possível executar" );
        }
        notificationType = TipoNotificacao.SERVICE_ORDER_EXPORT;
        try {
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ServiceOrderEmployeeExportWorker.class).build();
            WorkManager.getInstance(this.apiInterface.getActivity()).beginUniqueWork(WORK_NAME_EXPORT, ExistingWorkPolicy.KEEP, workRequest).enqueue();
            // Each call replaces the previous observer, which has no lifecycle owner. onChanged uses
            // whichever apiInterface is current when the state changes.
            if( exportLiveData != null ) exportLiveData.removeObserver( exportObserver );
            exportLiveData = WorkManager.getInstance(this.apiInterface.getActivity()).getWorkInfosForUniqueWorkLiveData(WORK_NAME_EXPORT);
            exportObserver = workInfos -> onChanged(WORK_NAME_EXPORT, workInfos);
            exportLiveData.observeForever( exportObserver );
        }catch (Exception e) {
            Crashlytics.logException(e);
            Funcoes.mostrarNotificacaoExportacao(this.apiInterface.getActivity(), R.string.notificacoes_atualizacao_id,"Exportando Ordens de Serviço","Falha ao localizar os registros para exportação",true,notificationType);
        }
    }

    /**
     * Returns the first live, not soft-deleted, record for the employee, or null when none exists
     * or the query throws.
     */
    public ServiceOrderEmployee findByEmployeeId( UUID employeeId ) {
        try {
            BaseHelper helper = BaseHelper.getInstance();
            Dao<ServiceOrderEmployee, UUID> soDao = DaoManager.createDao(helper.getConnectionSource(), ServiceOrderEmployee.class);
            QueryBuilder<ServiceOrderEmployee, UUID> soQueryBuilder  = soDao.queryBuilder();
            soQueryBuilder.where().eq( "employeeId" , employeeId )
                    .and()
                    .isNull( "deletedAt" );
            return soQueryBuilder.queryForFirst();
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Counts live records that share the responsible and the exact createdAt, excluding the record
     * with the given id so a record being edited is not counted against itself. With a null id the
     * exclusion compares against a freshly generated id instead. SQL errors yield 0.
     */
    public long getTotalSOWithSameResponsibleAndCreatedAt( UUID responsibleId , Date date , UUID id ) {
        try {
            BaseHelper helper = BaseHelper.getInstance();
            Dao<ServiceOrderEmployee, UUID> soDao = DaoManager.createDao(helper.getConnectionSource(), ServiceOrderEmployee.class);
            QueryBuilder<ServiceOrderEmployee, UUID> soQueryBuilder  = soDao.queryBuilder();
            soQueryBuilder.where().eq( "responsibleId" , responsibleId )
                    .and()
                    .eq( "createdAt", date )
                    .and()
                    .ne( "id" , id == null ? UuidGenerator.getInstance().generate() : id )
                    .and()
                    .isNull( "deletedAt" );
            return soQueryBuilder.countOf();
        } catch (SQLException e) {
            return 0L;
        }
    }

    /**
     * Same filter as the count above but without the id exclusion. SQL errors yield an empty list.
     */
    public List<ServiceOrderEmployee> getWithSameResponsibleAndCreatedAt( UUID responsibleId , Date date ) {
        try {
            BaseHelper helper = BaseHelper.getInstance();
            Dao<ServiceOrderEmployee, UUID> soDao = DaoManager.createDao(helper.getConnectionSource(), ServiceOrderEmployee.class);
            QueryBuilder<ServiceOrderEmployee, UUID> soQueryBuilder  = soDao.queryBuilder();
            soQueryBuilder.where().eq( "responsibleId" , responsibleId )
                    .and()
                    .eq( "createdAt", date )
                    .and()
                    .isNull( "deletedAt" );
            return soQueryBuilder.query();
        } catch (SQLException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Delegates with the currently selected project. The overload returns an empty list when no
     * project is selected.
     */
    public List<ServiceOrderEmployee> list( String s, Long offset, Long limit ) throws SQLException {
        return list( Moblean.getIdProjetoSelecionado() , s, offset, limit );
    }

    /**
     * Carrega a lista de {@link ServiceOrderEmployee}'s a serem exportadas
     */
    public List<ServiceOrderEmployee> listToExport() throws SQLException {

        BaseHelper helper = BaseHelper.getInstance();
        Dao<ServiceOrderEmployee, UUID> dao = DaoManager.createDao( helper.getConnectionSource(), ServiceOrderEmployee.class );
        Dao<Trabalhador, UUID> trabalhadorDao = DaoManager.createDao( helper.getConnectionSource(), Trabalhador.class );
        Dao<Obra, UUID> obraDao = DaoManager.createDao( dao.getConnectionSource() , Obra.class );
        List<UUID> obras = new UsuarioProjetoDao().listarIdsPorIdUsuario( Moblean.getUsuarioLogado().getId() );

        // Selects every unexported row, soft-deleted ones included, whose worker belongs to one of
        // the logged-in user's projects. It joins ServiceOrderEmployee to Trabalhador to Obra,
        // with an IN filter on the user's project ids.
        QueryBuilder<ServiceOrderEmployee, UUID> queryBuilder = dao.queryBuilder();

        queryBuilder.where().eq("exported" , false );

        QueryBuilder<Trabalhador, UUID> trabalhadorQueryBuilder = trabalhadorDao.queryBuilder();
        QueryBuilder<Obra, UUID> obraQueryBuilder = obraDao.queryBuilder();
        obraQueryBuilder.where().in( "id" , obras );
        trabalhadorQueryBuilder.join( obraQueryBuilder );


        // The worker query builder already carries the Obra join, so this single join applies both
        // the worker and project filters to the main query.
        queryBuilder.join( trabalhadorQueryBuilder );

        return queryBuilder.query();
    }

    /**
     * Maps the state of the WorkInfo chosen by Funcoes.getWorkInfoAtual to UI feedback. It does
     * nothing until export or update has stored an apiInterface.
     */
    public void onChanged(String tag, List<WorkInfo> workInfos) {

        if( apiInterface == null ){
            return;
        }

        final WorkInfo workInfo = Funcoes.getWorkInfoAtual( workInfos );

        switch( workInfo.getState() ){
            case RUNNING:
                String msg = getMessage( workInfo );
                apiInterface.onProgress( getProgress(workInfo) , msg );
                confirmSlowUpdate( tag , workInfo );
                // Export and import share one notification id, so progress from either replaces
                // the other's notification. Only the title and the helper used differ by tag.
                if( WORK_NAME_EXPORT.equals( tag ) ){
                    Funcoes.mostrarNotificacaoExportacao( apiInterface.getActivity(), R.string.notificacoes_atualizacao_id,"Exportando Ordem de Serviço" , msg , false , notificationType );
                }else{
                    Funcoes.mostrarNotificacao( apiInterface.getActivity(), R.string.notificacoes_atualizacao_id,"Atualizando Ordem de Serviço" , msg , false , notificationType );
                }
                break;
            // A failure that carries a msg in its output data is shown and logged as an exception.
            // Without one, the run is treated as a plain cancel and the notification is removed.
            case FAILED:
            case CANCELLED:
                apiInterface.onProgress( 0 , null);
                if( workInfo.getOutputData().hasKeyWithValueOfType( "msg" , String.class ) ){
                    Funcoes.mostrarNotificacao( apiInterface.getActivity(), R.string.notificacoes_atualizacao_id,"Atualizando Exportando Ordem de Serviço" , workInfo.getOutputData().getString( "msg" ) , true , notificationType );
                    Crashlytics.logException( new RuntimeException(workInfo.getOutputData().getString( "msg" )) );
                }else{
                    Funcoes.cancelarNotificacao( apiInterface.getActivity(), notificationType );
                    Crashlytics.log( "ServiceOrderEmployeeService: Worker cancelled" );
                }
                break;
            case SUCCEEDED:
                Funcoes.cancelarNotificacao( apiInterface.getActivity(), notificationType );
                // Callers receive only completion, as an empty string, not any data.
                apiInterface.onResult( "" );
                break;
            default:
                break;
        }
    }

    public void onCancel() {
    }

    public void update(ApiInterface apiInterface) {
        update(apiInterface, false);
    }

    /**
     * Returns live records for workers of the given project, ordered by worker name and paged by
     * offset and limit. A null project yields an empty list without touching the database.
     */
    public List<ServiceOrderEmployee> list(UUID idProjeto, String s, Long offset, Long limit) throws SQLException {

        List<ServiceOrderEmployee> serviceOrderEmployees = new ArrayList<>();

        if( idProjeto == null ) return serviceOrderEmployees;

        BaseHelper helper = BaseHelper.getInstance();
        Dao<ServiceOrderEmployee, UUID> dao = DaoManager.createDao(helper.getConnectionSource(), ServiceOrderEmployee.class);
        Dao<Trabalhador, UUID> trabalhadorDao = DaoManager.createDao(helper.getConnectionSource(), Trabalhador.class);
        Dao<Obra, UUID> obraDao = DaoManager.createDao( trabalhadorDao.getConnectionSource(), Obra.class );

        QueryBuilder<ServiceOrderEmployee, UUID> queryBuilder = dao.queryBuilder();
        QueryBuilder<Trabalhador, UUID> trabalhadorQueryBuilder  = trabalhadorDao.queryBuilder();

        queryBuilder.where().isNull("deletedAt");

        Where<Trabalhador, UUID> trabalhadorWhere = trabalhadorQueryBuilder.where();
        // Only workers that are not deleted and whose papeis matches the trabalhador pattern
        // qualify.
        trabalhadorWhere.isNull( "excluidoEm" ).and().like( "papeis" , FuncoesString.argContains("trabalhador") );
        if( s != null && !s.isEmpty() ){
            trabalhadorWhere.like( "nome" , FuncoesString.argContains(s) )
                            .or()
                            .like( "matricula" , FuncoesString.argStartsWith(s) );
            // and(2) combines the two clauses built so far into (excluidoEm null and papeis match)
            // and (nome matches argContains(s) or matricula matches argStartsWith(s)). With a null
            // or empty s the name clause is omitted entirely.
            trabalhadorWhere.and(2);
        }

        QueryBuilder<Obra, UUID> obraQueryBuilder = obraDao.queryBuilder();
        obraQueryBuilder.where().idEq( idProjeto );
        trabalhadorQueryBuilder.orderBy( "nome" , true );

        // The nested join carries the worker filters, the project id filter and the name ordering
        // into the main query before paging applies.
        return queryBuilder.join( trabalhadorQueryBuilder.join( obraQueryBuilder ) )
                .offset(offset)
                .limit(limit)
                .query();

    }

    /**
     * Enqueues the import worker with the force flag in its input data, under a fixed unique name
     * with KEEP. The first onProgress call shows a loading message before any WorkInfo arrives.
     * The previous import observer is removed before a new forever observer is attached, so only
     * one stays active per instance.
     */
    public void update(ApiInterface apiInterface, boolean forcar) {

        if( apiInterface == null ){
            throw new RuntimeException( "Interface nula. Não é possível executar" );
        }

        this.apiInterface = apiInterface;
        try {

            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ServiceOrderEmployeeImportWorker.class)
                    .setInputData( new Data.Builder().putBoolean("force", forcar).build() )
                    .build();

            apiInterface.onProgress(0 , "Estamos carregando registros de Ordem de Serviço da base. Isso pode demorar alguns segundos");
            WorkManager.getInstance(apiInterface.getActivity()).beginUniqueWork( WORK_NAME_IMPORT, ExistingWorkPolicy.KEEP, workRequest).enqueue();
            if( importLiveData != null ) importLiveData.removeObserver( importObserver );
            importLiveData = WorkManager.getInstance( apiInterface.getActivity() ).getWorkInfosForUniqueWorkLiveData(WORK_NAME_IMPORT);
            importObserver = workInfos -> onChanged(WORK_NAME_IMPORT, workInfos);
            importLiveData.observeForever( importObserver );

        }catch (Exception e) {
            Crashlytics.logException(e);
            Funcoes.mostrarNotificacao( apiInterface.getActivity(), R.string.notificacoes_atualizacao_id,"Atualizando Ordens de serviço","Falha ao localizar os registros para exportação",true,notificationType);
        }
    }

}
