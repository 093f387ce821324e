/*
 * Lists the three roles, ENVOLVIDO, COORDENADOR and PARTICIPANTE, for an accident participant.
 */
package br.com.ixvetor.nr18.cat;

public enum PapelParticipanteAcidente {
    ENVOLVIDO,
    COORDENADOR,
    PARTICIPANTE;

}
