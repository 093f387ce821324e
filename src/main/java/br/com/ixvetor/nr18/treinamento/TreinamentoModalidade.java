/*
 * Fixed catalogue of the three training modalities, codes 1 to 3, looked up by code through get.
 * Equality uses only codigo, so get builds a code-only probe with the private constructor and
 * finds its index in the list. toString returns the description, so text rendering shows the
 * label.
 */
package br.com.ixvetor.nr18.treinamento;

import java.util.Arrays;
import java.util.List;

public class TreinamentoModalidade {

	public static List<TreinamentoModalidade> TREINAMENTO_MODALIDADES = Arrays.asList(new TreinamentoModalidade(1, "Presencial"),
			new TreinamentoModalidade(2, "Educação a Distância (EaD)"), new TreinamentoModalidade(3, "Mista"));

	private Integer codigo;
	private String descricao;

	public TreinamentoModalidade(Integer codigo, String nome) {
		this.codigo = codigo;
		this.descricao = nome;
	}

	private TreinamentoModalidade(Integer codigo) {
		this.codigo = codigo;
	}

	public Integer getCodigo() {
		return codigo;
	}

	public String getDescricao() {
		return descricao;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TreinamentoModalidade that = (TreinamentoModalidade) o;

		return codigo != null ? codigo.equals(that.codigo) : that.codigo == null;
	}

	@Override
	public int hashCode() {
		return codigo.hashCode();
	}

	@Override
	public String toString() {
		return descricao;
	}

	/**
	 * The code must be 1, 2 or 3; for any other value indexOf gives -1 and List.get throws.
	 */
	public static TreinamentoModalidade get(Integer codigo) {
		return TREINAMENTO_MODALIDADES.get(TREINAMENTO_MODALIDADES.indexOf(new TreinamentoModalidade(codigo)));
	}
}
