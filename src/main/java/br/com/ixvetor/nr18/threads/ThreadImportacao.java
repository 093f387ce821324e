/*
 * Runs one import job for a preference key and throttles it by the time of the last run, which is
 * stored under that same key in the default SharedPreferences. run checks the interval first. If
 * it is too short, run cancels the checklist notification and, when an Activity is present,
 * reports success with an empty message on the UI thread. Otherwise it builds an Importacao from
 * the information names chosen by the key plus any extra parameters, executes it, then stores the
 * current time and cancels the notification. Extra parameters are copied during run, so add them
 * with adicionarParametro beforehand.
 */
package br.com.ixvetor.nr18.threads;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.interfaces.ITransferencia;
import br.com.ixvetor.socket.Importacao;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.TipoNotificacao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The minimum gap is 15 s, or 30 s when forcar is set, and it must be strictly exceeded. A missing
 * key reads as 0, so the first run proceeds. Example: last run stored at T and now T+20 s gives
 * 20000 > 15000, so the import runs; with forcar, 20000 is not above 30000, so it skips. An
 * unknown key yields an empty information list. For importar_rota_seguranca, preencherInformacoes
 * also adds the selected project id and version 0 as parameters. They reach the import because it
 * is called before preencherParametros copies the map into an insertion-ordered LinkedHashMap.
 */
public class ThreadImportacao implements Runnable { private ITransferencia iTransferencia; private String spImportacao; private boolean forcar; private Map<String, Object> parametrosAdicionais; public ThreadImportacao(ITransferencia iTransferencia, String spImportacao) { this(iTransferencia, spImportacao, false); } private boolean aguardouIntervaloMinimo(SharedPreferences sp) { long ultimaAtualizacao = sp.getLong(spImportacao, 0); if ((System.currentTimeMillis() - ultimaAtualizacao) > (forcar?30L:15) * 1000L) { return true; } String msg = String.format("Intervalo entre atualizações de menos de %s segundos, nada a fazer", forcar?30L:15L); Log.w(Moblean.PACOTE_MOBLEAN, msg); return false; } private void gravarUltimaTransferencia(SharedPreferences sp) { SharedPreferences.Editor editor = sp.edit(); editor.putLong(spImportacao, System.currentTimeMillis()); editor.apply(); Funcoes.cancelarNotificacao(iTransferencia.getActivity(), TipoNotificacao.ATUALIZACAO_CHECKLIST); } private ArrayList<String> preencherInformacoes() { ArrayList<String> informacoes = new ArrayList<String>(); SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()); switch (spImportacao) { case "importar_projeto": informacoes.add("tipo_informacao_obra"); informacoes.add("tipo_informacao_cliente"); informacoes.add("tipo_informacao_usuario_projeto"); break; case "importar_tipo_projeto": informacoes.add("tipo_informacao_tipo_projeto"); break; case "importar_ocupacao": informacoes.add("tipo_informacao_ocupacao"); break; case "importar_rota_seguranca": if (forcar) { iTransferencia.escreverStatus(TipoOperacao.IMPORTAR, StatusOperacao.EXECUTANDO, "Forçando atualização de Inspeções Visuais"); } informacoes.add("tipo_informacao_rota_seguranca"); informacoes.add("tipo_informacao_rota_seguranca_item"); adicionarParametro("parametro_id_projeto", Moblean.getIdProjetoSelecionado()); adicionarParametro("parametro_versao", 0L); break; } return informacoes; } @NonNull private Map<String, Object> preencherParametros() { Map<String, Object> map = new LinkedHashMap<>(); if (parametrosAdicionais != null && !parametrosAdicionais.isEmpty()) { map.putAll(parametrosAdicionais); } return map; } public void adicionarParametro(String parametro, Object valor) { if (parametrosAdicionais == null) { parametrosAdicionais = new LinkedHashMap<>(); } parametrosAdicionais.put(parametro, valor); } @Override public void run() { SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()); if (aguardouIntervaloMinimo(sp) == false) { Funcoes.cancelarNotificacao(iTransferencia.getActivity(), TipoNotificacao.ATUALIZACAO_CHECKLIST); if (iTransferencia.getActivity() != null) { iTransferencia.getActivity().runOnUiThread(() -> { iTransferencia.escreverStatus(TipoOperacao.IMPORTAR, StatusOperacao.SUCESSO, ""); }); } return; } Importacao importacao = new Importacao(iTransferencia); importacao.setInformacoes(preencherInformacoes()); importacao.setParametros(preencherParametros()); importacao.execute(); gravarUltimaTransferencia(sp); } public ThreadImportacao(ITransferencia iTransferencia, String spImportacao, boolean forcar) { this.iTransferencia = iTransferencia; this.spImportacao = spImportacao; this.forcar = forcar; } private void mostrarNotificacao() { Funcoes.mostrarNotificacao(iTransferencia.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Checklists", "Iniciando atualização da base de checklists. Este processo pode demorar alguns segundos", false, TipoNotificacao.ATUALIZACAO_CHECKLIST); } }
