/*
 * Lists who can sign. The prefix of each constant becomes the first part of the signature file
 * name that AssinaturaService builds. get finds the constant by exact prefix match and returns
 * null for null, empty or unknown text.
 */
package br.com.ixvetor.nr18.assinatura;

import com.google.common.base.Strings;

public enum SignerType {
    EMPLOYEE("employee"),
    INSTRUCTOR("instructor"),
    COORDINATOR("coordinator"),
    RESPONSIBLE("responsible"),
    TEAM("team");

    private final String prefix;

    SignerType(final String prefix) {
        this.prefix = prefix;
    }

    public static SignerType get(final String prefix) {
        if (Strings.isNullOrEmpty(prefix)) {
            return null;
        }
        for (final SignerType tipo : SignerType.values()) {
            if (tipo.getPrefix().equals(prefix)) {
                return tipo;
            }
        }
        return null;
    }

    public String getPrefix() {
        return prefix;
    }
}
