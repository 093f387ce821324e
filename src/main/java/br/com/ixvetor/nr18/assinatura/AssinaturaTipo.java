/*
 * Lists the kinds of signature, each paired with a folder string. get maps a folder back to its
 * constant by exact, case-sensitive comparison and returns null for null, empty or unknown input.
 * AssinaturaService leaves ASSINATURA_CONTROLE_EPI out of its export query.
 */
package br.com.ixvetor.nr18.assinatura;

import com.google.common.base.Strings;

public enum AssinaturaTipo {

    ASSINATURA_CONTROLE_EPI("controleepi"),
    ASSINATURA_INVESTIGACAO_ACIDENTE("investigacao"),
    ASSINATURA_CONTROLE_TREINAMENTO("treinamento"),
    ASSINATURA_TERMO_FICHA_EPI("termofichaepi"),
    SERVICE_ORDER_EMPLOYEE_SIGNATURE("serviceorderemployee"),
    SERVICE_ORDER_RESPONSIBLE_SIGNATURE("serviceorderresponsible");

    private String pasta;

    AssinaturaTipo(final String pasta) {
        this.pasta = pasta;
    }

    public static AssinaturaTipo get(final String pasta) {
        if (Strings.isNullOrEmpty(pasta)) {
            return null;
        }
        for (final AssinaturaTipo tipo : values()) {
            if (tipo.getFolder().equals(pasta)) {
                return tipo;
            }
        }
        return null;
    }


    public String getFolder() {
        return pasta;
    }
}
