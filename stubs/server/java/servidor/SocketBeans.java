/*
 * Backend replacement (stubs/server): conversions for the socket sync (SocketSync). The socket carries the
 * app's own Serializable beans; the store keeps JSON documents. Beans become documents and back through the
 * app's Jackson settings (Loja.JSON), reading and writing FIELDS only, so that no getter or setter of a bean
 * runs on the server (some touch the device database or Android APIs). ORMLite foreign collections are left
 * out (they can't be read without the device database). Also: building replies (ObjetoSocket) without running
 * its field initialiser, which reads an Android-only class, and checking that an object can be serialised.
 */
package servidor;

import br.com.ixvetor.socket.ObjetoSocket;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.j256.ormlite.dao.ForeignCollection;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

final class SocketBeans {

    /** Loja.JSON's settings, fields only, unknown properties ignored, ORMLite collections left out. */
    static final ObjectMapper CAMPOS = criarMapeador();

    private static final Constructor<?> CONSTRUTOR_OBJETO_SOCKET = construtorSemInicializacao(ObjetoSocket.class);

    private SocketBeans() {
    }

    private static ObjectMapper criarMapeador() {
        ObjectMapper m = Loja.JSON.copy();
        m.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        m.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        m.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        m.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        SimpleModule modulo = new SimpleModule("socket-campos");
        modulo.setSerializerModifier(new BeanSerializerModifier() {
            @Override
            public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription bean,
                                                             List<BeanPropertyWriter> propriedades) {
                propriedades.removeIf(p -> ForeignCollection.class.isAssignableFrom(p.getType().getRawClass()));
                return propriedades;
            }
        });
        m.registerModule(modulo);
        return m;
    }

    /** The bean's fields as a document, without the named fields (file bytes, client-side flags...). */
    static ObjectNode documento(Object bean, String... sem) {
        ObjectNode doc = CAMPOS.valueToTree(bean);
        doc.remove(List.of(sem));
        return doc;
    }

    /** The document as a bean of the class (a copy of it: the document is not changed), or null when it can't be read. */
    static <T> T bean(JsonNode doc, Class<T> classe) {
        try {
            return CAMPOS.treeToValue(doc, classe);
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("[socket] documento " + doc.path("id").asText() + " não convertido em "
                    + classe.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    /** {"id": id} (and "nome" when given), the way documents refer to one another. */
    static ObjectNode referencia(Object id, String nome) {
        ObjectNode ref = Loja.JSON.createObjectNode();
        ref.put("id", String.valueOf(id));
        if (nome != null) {
            ref.put("nome", nome);
        }
        return ref;
    }

    static String texto(JsonNode no, String campo) {
        JsonNode v = no == null ? null : no.get(campo);
        return v == null || v.isNull() || v.asText().isEmpty() ? null : v.asText();
    }

    /** The first non-empty text among the dotted paths, e.g. texto(doc, "idObra", "projeto.id"). */
    static String primeiro(JsonNode doc, String... caminhos) {
        for (String caminho : caminhos) {
            JsonNode no = doc;
            for (String passo : caminho.split("\\.")) {
                no = no == null ? null : no.get(passo);
            }
            if (no != null && !no.isNull() && !no.isContainerNode() && !no.asText().isEmpty()) {
                return no.asText();
            }
        }
        return null;
    }

    static UUID uuid(Object valor) {
        if (valor instanceof UUID) {
            return (UUID) valor;
        }
        try {
            return valor == null || valor.toString().isEmpty() ? null : UUID.fromString(valor.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static Date data(JsonNode no) {
        if (no == null || no.isNull() || no.isMissingNode()) {
            return null;
        }
        try {
            return Loja.JSON.convertValue(no, Date.class);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String agora() {
        return Loja.JSON.convertValue(new Date(), String.class);
    }

    /** Whether Java serialization accepts the object (all of its graph). */
    static boolean serializavel(Object objeto) {
        try (ObjectOutputStream teste = new ObjectOutputStream(OutputStream.nullOutputStream())) {
            teste.writeObject(objeto);
            return true;
        } catch (IOException e) {
            System.err.println("[socket] objeto não serializável omitido (" + objeto.getClass().getSimpleName() + "): " + e);
            return false;
        }
    }

    /**
     * A reply. ObjetoSocket's field initialiser reads Conversao.versaoAtual, whose class initialiser needs the
     * Android runtime, so the object is made the way deserialization makes it (no constructor of its own runs).
     */
    static ObjetoSocket resposta(int versaoAtual) {
        ObjetoSocket r;
        try {
            r = (ObjetoSocket) CONSTRUTOR_OBJETO_SOCKET.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("ObjetoSocket não instanciável", e);
        }
        r.setVersaoAtual(versaoAtual);
        r.setParametros(new LinkedHashMap<>());
        r.setObjetos(new LinkedHashMap<>());
        return r;
    }

    private static Constructor<?> construtorSemInicializacao(Class<?> classe) {
        try {
            Class<?> fabrica = Class.forName("sun.reflect.ReflectionFactory");
            Object instancia = fabrica.getMethod("getReflectionFactory").invoke(null);
            Constructor<?> c = (Constructor<?>) fabrica
                    .getMethod("newConstructorForSerialization", Class.class, Constructor.class)
                    .invoke(instancia, classe, Object.class.getDeclaredConstructor());
            c.setAccessible(true);
            return c;
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
