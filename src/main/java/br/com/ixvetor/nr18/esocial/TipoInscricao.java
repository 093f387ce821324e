/*
 * Integer codes for inscription types; 5 and 6 are skipped, so they are not ordinals.
 */
package br.com.ixvetor.nr18.esocial;

public class TipoInscricao {

	public static final int TP_INSCR_PJ = 1;
	public static final int TP_INSCR_PF = 2;
	public static final int TP_INSCR_CAEPF = 3;
	public static final int TP_INSCR_CNO = 4;
	public static final int TP_INSCR_CPF = 7;
}
