/*
 * Server reply states; EXECUTANDO keeps the import read loop going.
 */
package br.com.ixvetor.socket;

public enum StatusOperacao {
    EXECUTANDO,
    SUCESSO,
    FALHA,
    OFFLINE
}
