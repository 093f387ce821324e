/*
 * Backend replacement (stubs/server): a minimal PDF writer for the documents this server hands out (the PPE
 * sheet of v2/relatorios/ficha_epi and the norm PDFs of v1/pdfs_norma). Plain text lines in Courier on A4
 * pages, WinAnsi encoding so Portuguese accents show; a line "\f" starts a new page.
 */
package servidor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Pdf {

    private static final Charset WIN_ANSI = Charset.forName("windows-1252");
    private static final int LINHAS_POR_PAGINA = 72;
    private static final int COLUNAS = 105;

    private Pdf() {
    }

    static byte[] documento(String titulo, List<String> linhas) {
        List<List<String>> paginas = new ArrayList<>();
        List<String> atual = new ArrayList<>();
        for (String linha : linhas) {
            if (linha.equals("\f")) {
                paginas.add(atual);
                atual = new ArrayList<>();
                continue;
            }
            for (String parte : quebrar(linha)) {
                if (atual.size() == LINHAS_POR_PAGINA) {
                    paginas.add(atual);
                    atual = new ArrayList<>();
                }
                atual.add(parte);
            }
        }
        paginas.add(atual);
        paginas.removeIf(List::isEmpty);
        if (paginas.isEmpty()) {
            paginas.add(List.of(""));
        }

        // objects: 1 catalog, 2 pages, 3 font, 4 info, then (page, content) per page
        List<byte[]> objetos = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < paginas.size(); i++) {
            kids.append(5 + 2 * i).append(" 0 R ");
        }
        objetos.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objetos.add(ascii("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + paginas.size() + " >>"));
        objetos.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>"));
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.writeBytes(ascii("<< /Title ("));
        info.writeBytes(escapar(titulo));
        info.writeBytes(ascii(") /Producer (servidor stubs) >>"));
        objetos.add(info.toByteArray());
        for (int i = 0; i < paginas.size(); i++) {
            ByteArrayOutputStream conteudo = new ByteArrayOutputStream();
            conteudo.writeBytes(ascii("BT /F1 8 Tf 10 TL 40 800 Td\n"));
            for (String linha : paginas.get(i)) {
                conteudo.writeBytes(ascii("("));
                conteudo.writeBytes(escapar(linha));
                conteudo.writeBytes(ascii(") Tj T*\n"));
            }
            conteudo.writeBytes(ascii("ET\n"));
            byte[] fluxo = conteudo.toByteArray();
            objetos.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (6 + 2 * i) + " 0 R >>"));
            ByteArrayOutputStream obj = new ByteArrayOutputStream();
            obj.writeBytes(ascii("<< /Length " + fluxo.length + " >>\nstream\n"));
            obj.writeBytes(fluxo);
            obj.writeBytes(ascii("endstream"));
            objetos.add(obj.toByteArray());
        }

        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.writeBytes(ascii("%PDF-1.4\n"));
        pdf.writeBytes(new byte[]{'%', (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n'});
        long[] posicoes = new long[objetos.size()];
        for (int i = 0; i < objetos.size(); i++) {
            posicoes[i] = pdf.size();
            pdf.writeBytes(ascii((i + 1) + " 0 obj\n"));
            pdf.writeBytes(objetos.get(i));
            pdf.writeBytes(ascii("\nendobj\n"));
        }
        long xref = pdf.size();
        StringBuilder tabela = new StringBuilder("xref\n0 " + (objetos.size() + 1) + "\n0000000000 65535 f \n");
        for (long pos : posicoes) {
            tabela.append(String.format("%010d 00000 n \n", pos));
        }
        tabela.append("trailer\n<< /Size ").append(objetos.size() + 1).append(" /Root 1 0 R /Info 4 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        pdf.writeBytes(ascii(tabela.toString()));
        return pdf.toByteArray();
    }

    private static List<String> quebrar(String linha) {
        List<String> partes = new ArrayList<>();
        String resto = linha;
        while (resto.length() > COLUNAS) {
            int corte = resto.lastIndexOf(' ', COLUNAS);
            if (corte <= 0) {
                corte = COLUNAS;
            }
            partes.add(resto.substring(0, corte));
            resto = resto.substring(corte).stripLeading();
        }
        partes.add(resto);
        return partes;
    }

    private static byte[] escapar(String texto) {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        for (byte b : texto.getBytes(WIN_ANSI)) {
            if (b == '(' || b == ')' || b == '\\') {
                saida.write('\\');
            }
            if (b == '\r' || b == '\n' || b == '\t') {
                b = ' ';
            }
            saida.write(b);
        }
        return saida.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
