/*
 * Retrofit endpoints for employee_ppe_groups: a paged read filtered by version, used by the import
 * worker, and a PUT of one record by id, used by the export worker.
 */
package br.com.ixvetor.nr18.epi;

import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface EmployeePpeGroupAPI
{
    /**
     * The import worker passes the FIELDS projection as fields and the version column name as
     * sort.
     */
    @GET("v3/employee_ppe_groups")
    Call<PageableResponse<EmployeePpeGroup>> findAll(
            @Query("version") Long version,
            @Query("size") int size,
            @Query("page") int page,
            @Query("fields") String fields,
            @Query("sort") String sort
    );

    @PUT("v3/employee_ppe_groups/{id}")
    Call<Void> update(
            @Path("id") UUID id,
            @Body EmployeePpeGroup employeePpeGroup
    );
}
