/*
 * Backend replacement (stubs/server): who is calling. The app sends the ID token of the sign-in stand-in
 * (stubs/java/com/google/firebase/auth) as "Authorization: Bearer" on REST and as "parametro_token" on the
 * socket: an unsigned JWT whose claims name the account (user_id, email, name, sign_in_provider). Users are
 * the "usuario" documents of the store, found by their login (the e-mail); their tenant is the principal
 * client (usuario.cliente.cliente, or usuario.cliente when it is the principal one).
 */
package servidor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Contas {

    /** The token's claims, or null when it is not a token of the sign-in stand-in. */
    public static JsonNode claims(String token) {
        if (token == null) {
            return null;
        }
        String[] partes = token.replaceFirst("^Bearer\\s+", "").split("\\.");
        if (partes.length < 2) {
            return null;
        }
        try {
            return Loja.JSON.readTree(new String(Base64.getUrlDecoder().decode(partes[1]), StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The user whose login is the token's e-mail, or null. */
    public static ObjectNode usuarioDoToken(Loja loja, String token) {
        JsonNode claims = claims(token);
        if (claims == null || !claims.hasNonNull("email")) {
            return null;
        }
        return loja.todos("usuario").stream()
                .filter(u -> claims.get("email").asText().equalsIgnoreCase(u.path("login").asText()))
                .findFirst()
                .orElse(null);
    }

    /** The tenant of a user: its principal client's id. */
    public static String idCliente(JsonNode usuario) {
        JsonNode cliente = usuario.path("cliente");
        JsonNode principal = cliente.path("cliente");
        return principal.hasNonNull("id") ? principal.get("id").asText() : cliente.path("id").asText(null);
    }
}
