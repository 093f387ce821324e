/*
 * Adds to ORMLite's generic DAO for ControleEpi a lookup of the highest version stored locally.
 */
package br.com.ixvetor.nr18.controle_epi;

import br.com.ixvetor.nr18.bean.ControleEpi;
import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.UUID;

public class ControleEpiDao extends BaseDaoImpl<ControleEpi, UUID> {

    public ControleEpiDao(ConnectionSource connectionSource, Class<ControleEpi> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    /**
     * Runs SELECT MAX(versao) and parses the single cell it returns. An empty table gives a null
     * cell, so the result is 0. A SQLException is logged and also gives 0. Example: rows with
     * versao 5 and 12 give 12.
     */
    public Long ultimaVersao(){
        Long ultimaVersao = 0L;
        try {
            QueryBuilder<ControleEpi, UUID> queryBuilder = queryBuilder();
            queryBuilder.selectRaw("MAX(versao)");

            String[] versoes = queryBuilder.queryRawFirst();


            ultimaVersao = versoes == null || versoes[0] == null ? 0L : Long.parseLong(versoes[0]);


        } catch (SQLException e) {
            Crashlytics.logException(e);
        }


        return ultimaVersao;
    }

}
