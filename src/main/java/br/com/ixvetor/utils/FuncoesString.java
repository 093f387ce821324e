package br.com.ixvetor.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;

/**
 * Text helpers: LIKE arguments for the ORMLite queries, accent removal for the normalized search
 * columns, and the MD5 used in verification hashes.
 */
public class FuncoesString {

    public static String argContains(String valor) {
        return "%" + valor + "%";
    }

    public static String argStartsWith(String valor) {
        return valor + "%";
    }

    public static String argEndsWith(String valor) {
        return "%" + valor;
    }

    /**
     * For the columns that keep the text without accents.
     */
    public static String argNormalizedContains(String valor) {
        return argContains(removerAcentuacao(valor));
    }

    public static String removerAcentuacao(String valor) {
        if (valor == null) {
            return null;
        }
        return Normalizer.normalize(valor, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * MD5 of the UTF-8 bytes, as 32 lower-case hex digits.
     */
    public static String md5Checksum(String valor) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(valor.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
