/*
 * Maps the text label of a professional class council to the code string stored for it, and lists
 * the labels offered for doctors and for instructors.
 */
package br.com.ixvetor.nr18.trabalhador;

import java.util.Arrays;
import java.util.List;

/**
 * getValor returns null for null text. CRM, CRO, RMS and CREA map to "1" through "4". Every other
 * text, including CNBC, MTE, "Outro" and any unlisted or differently cased label, falls to "9".
 * ORGAOS_CLASSE_MEDICO holds the first three labels of ORGAOS_CLASSE_INSTRUTOR.
 */
public class TipoOrgaoClasse { public static final String TIPO_ORGAO_CLASSE_CRM = "1"; public static final String TIPO_ORGAO_CLASSE_CRO = "2"; public static final String TIPO_ORGAO_CLASSE_RMS = "3"; public static final String CRM = "CRM"; public static final String CRO = "CRO"; public static final String RMS = "RMS"; public static final String CREA = "CREA"; public static final String CNBC = "CNBC"; public static final String MTE = "MTE"; public static final String OUTRO = "Outro"; public static final String TIPO_ORGAO_CLASSE_CREA = "4"; public static final String TIPO_ORGAO_CLASSE_OUTRO = "9"; public static List<String> ORGAOS_CLASSE_MEDICO = Arrays.asList(CRM, CRO, RMS); public static List<String> ORGAOS_CLASSE_INSTRUTOR = Arrays.asList(CRM, CRO, RMS, CREA, CNBC, MTE, OUTRO); /** * Converte o texto para o código de identificação do tipo * * @param texto * String * @return String */ public static String getValor(String texto) { if (texto == null) { return null; } switch (texto) { case CRM: return TIPO_ORGAO_CLASSE_CRM; case CRO: return TIPO_ORGAO_CLASSE_CRO; case RMS: return TIPO_ORGAO_CLASSE_RMS; case CREA: return TIPO_ORGAO_CLASSE_CREA; default: return TIPO_ORGAO_CLASSE_OUTRO; } } }
