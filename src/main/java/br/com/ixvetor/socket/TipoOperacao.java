/*
 * Socket operation; DESCONECTAR is sent without waiting for a reply.
 */
package br.com.ixvetor.socket;

public enum  TipoOperacao {
    DESCONECTAR,
    IMPORTAR,
    EXPORTAR
}
