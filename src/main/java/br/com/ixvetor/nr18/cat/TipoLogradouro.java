/*
 * Holds a fixed catalogue of street-type entries, each pairing a short code with a Portuguese
 * display name, and looks up a code either as the entry itself or as its 1-based position. Both
 * lookups read the single shared static list, so list order sets the numbers getIndice returns. An
 * entry's identity rests on its code alone: equals and hashCode ignore the description. That lets
 * get build a throwaway probe holding only the code and find the catalogued entry through
 * List.indexOf. toString yields the description, so an entry prints as its human-readable name.
 */
package br.com.ixvetor.nr18.cat;

import java.util.Arrays;
import java.util.List;

public class TipoLogradouro {

    /**
     * Shared catalogue behind both lookups; getIndice reports positions in this order, so
     * inserting, removing or reordering entries shifts the index of every later code.
     * Arrays.asList gives a fixed-size list: set works, but add and remove throw
     * UnsupportedOperationException. The field is public and not final, so replacing it also
     * changes what get and getIndice see. Codes are matched exactly, including the embedded spaces
     * and hyphen in entries such as "A V" and "V-E".
     */
    public static List<TipoLogradouro> TIPOS_LOGRADOURO = Arrays.asList(
            new TipoLogradouro("R","Rua"),
            new TipoLogradouro("AV","Avenida"),
            new TipoLogradouro("EST","Estrada"),
            new TipoLogradouro("PC","Praça"),
            new TipoLogradouro("A","Área"),
            new TipoLogradouro("AC","Acesso"),
            new TipoLogradouro("ACA","Acampamento"),
            new TipoLogradouro("ACL","Acesso Local"),
            new TipoLogradouro("AD","Adro"),
            new TipoLogradouro("AE","Área Especial"),
            new TipoLogradouro("AER","Aeroporto"),
            new TipoLogradouro("AL","Alameda"),
            new TipoLogradouro("ALD","Aldeia"),
            new TipoLogradouro("AMD","Avenida Marginal Direita"),
            new TipoLogradouro("AME","Avenida Marginal Esquerda"),
            new TipoLogradouro("AN","Anel Viário"),
            new TipoLogradouro("ANT","Antiga Estrada"),
            new TipoLogradouro("ART","Artéria"),
            new TipoLogradouro("AT","Alto"),
            new TipoLogradouro("ATL","Atalho"),
            new TipoLogradouro("A V","Área Verde"),
            new TipoLogradouro("AVC","Avenida Contorno"),
            new TipoLogradouro("AVM","Avenida Marginal"),
            new TipoLogradouro("AVV","Avenida Velha"),
            new TipoLogradouro("BAL","Balneário"),
            new TipoLogradouro("BC","Beco"),
            new TipoLogradouro("BCO","Buraco"),
            new TipoLogradouro("BEL","Belvedere"),
            new TipoLogradouro("BL","Bloco"),
            new TipoLogradouro("BLO","Balão"),
            new TipoLogradouro("BLS","Blocos"),
            new TipoLogradouro("BLV","Bulevar"),
            new TipoLogradouro("BSQ","Bosque"),
            new TipoLogradouro("BVD","Boulevard"),
            new TipoLogradouro("BX","Baixa"),
            new TipoLogradouro("C","Cais"),
            new TipoLogradouro("CAL","Calçada"),
            new TipoLogradouro("CAM","Caminho"),
            new TipoLogradouro("CAN","Canal"),
            new TipoLogradouro("CH","Chácara"),
            new TipoLogradouro("CHA","Chapadão"),
            new TipoLogradouro("CIC","Ciclovia"),
            new TipoLogradouro("CIR","Circular"),
            new TipoLogradouro("CJ","Conjunto"),
            new TipoLogradouro("CJM","Conjunto Mutirão"),
            new TipoLogradouro("CMP","Complexo Viário"),
            new TipoLogradouro("COL","Colônia"),
            new TipoLogradouro("COM","Comunidade"),
            new TipoLogradouro("CON","Condomínio"),
            new TipoLogradouro("COND","Condomínio"),
            new TipoLogradouro("COR","Corredor"),
            new TipoLogradouro("CPO","Campo"),
            new TipoLogradouro("CRG","Córrego"),
            new TipoLogradouro("CTN","Contorno"),
            new TipoLogradouro("DSC","Descida"),
            new TipoLogradouro("DSV","Desvio"),
            new TipoLogradouro("DT","Distrito"),
            new TipoLogradouro("EB","Entre Bloco"),
            new TipoLogradouro("EIM","Estrada Intermunicipal"),
            new TipoLogradouro("ENS","Enseada"),
            new TipoLogradouro("ENT","Entrada Particular"),
            new TipoLogradouro("EQ","Entre Quadra"),
            new TipoLogradouro("ESC","Escada"),
            new TipoLogradouro("ESD","Escadaria"),
            new TipoLogradouro("ESE","Estrada Estadual"),
            new TipoLogradouro("ESI","Estrada Vicinal"),
            new TipoLogradouro("ESL","Estrada de Ligação"),
            new TipoLogradouro("ESM","Estrada Municipal"),
            new TipoLogradouro("ESP","Esplanada"),
            new TipoLogradouro("ESS","Estrada de Servidão"),
            new TipoLogradouro("ESV","Estrada Velha"),
            new TipoLogradouro("ETA","Estrada Antiga"),
            new TipoLogradouro("ETP","Estrada Particular"),
            new TipoLogradouro("ETC","Estação"),
            new TipoLogradouro("ETD","Estádio"),
            new TipoLogradouro("ETN","Estância"),
            new TipoLogradouro("ETT","Estacionamento"),
            new TipoLogradouro("EVA","Evangélica"),
            new TipoLogradouro("EVD","Elevada"),
            new TipoLogradouro("EX","Eixo Industrial"),
            new TipoLogradouro("FAV","Favela"),
            new TipoLogradouro("FAZ","Fazenda"),
            new TipoLogradouro("FER","Ferrovia"),
            new TipoLogradouro("FNT","Fonte"),
            new TipoLogradouro("FRA","Feira"),
            new TipoLogradouro("FTE","Forte"),
            new TipoLogradouro("GAL","Galeria"),
            new TipoLogradouro("GJA","Granja"),
            new TipoLogradouro("HAB","Núcleo Habitacional"),
            new TipoLogradouro("IA","Ilha"),
            new TipoLogradouro("IGP","Igarapé"),
            new TipoLogradouro("IND","Indeterminado"),
            new TipoLogradouro("IOA","Ilhota"),
            new TipoLogradouro("JD","Jardim"),
            new TipoLogradouro("JDE","Jardinete"),
            new TipoLogradouro("LD","Ladeira"),
            new TipoLogradouro("LGA","Lagoa"),
            new TipoLogradouro("LGO","Lago"),
            new TipoLogradouro("LOT","Loteamento"),
            new TipoLogradouro("LRG","Largo"),
            new TipoLogradouro("LT","Lote"),
            new TipoLogradouro("MER","Mercado"),
            new TipoLogradouro("MNA","Marina"),
            new TipoLogradouro("MOD","Modulo"),
            new TipoLogradouro("MRG","Projeção"),
            new TipoLogradouro("MRO","Morro"),
            new TipoLogradouro("MTE","Monte"),
            new TipoLogradouro("NUC","Núcleo"),
            new TipoLogradouro("NUR","Núcleo Rural"),
            new TipoLogradouro("OUT","Outeiro"),
            new TipoLogradouro("PAR","Paralela"),
            new TipoLogradouro("PAS","Passeio"),
            new TipoLogradouro("PAT","Pátio"),
            new TipoLogradouro("PCE","Praça de Esportes"),
            new TipoLogradouro("PDA","Parada"),
            new TipoLogradouro("PDO","Paradouro"),
            new TipoLogradouro("PNT","Ponta"),
            new TipoLogradouro("PR","Praia"),
            new TipoLogradouro("PRL","Prolongamento"),
            new TipoLogradouro("PRM","Parque Municipal"),
            new TipoLogradouro("PRQ","Parque"),
            new TipoLogradouro("PRR","Parque Residencial"),
            new TipoLogradouro("PSA","Passarela"),
            new TipoLogradouro("PSG","Passagem"),
            new TipoLogradouro("PSP","Passagem de Pedestre"),
            new TipoLogradouro("PSS","Passagem Subterrânea"),
            new TipoLogradouro("PTE","Ponte"),
            new TipoLogradouro("PTO","Porto"),
            new TipoLogradouro("Q","Quadra"),
            new TipoLogradouro("QTA","Quinta"),
            new TipoLogradouro("QTS","Quintas"),
            new TipoLogradouro("R I","Rua Integração"),
            new TipoLogradouro("R L","Rua de Ligação"),
            new TipoLogradouro("R P","Rua Particular"),
            new TipoLogradouro("R V","Rua Velha"),
            new TipoLogradouro("RAM","Ramal"),
            new TipoLogradouro("RCR","Recreio"),
            new TipoLogradouro("REC","Recanto"),
            new TipoLogradouro("RER","Retiro"),
            new TipoLogradouro("RES","Residencial"),
            new TipoLogradouro("RET","Reta"),
            new TipoLogradouro("RLA","Ruela"),
            new TipoLogradouro("RMP","Rampa"),
            new TipoLogradouro("ROA","Rodo Anel"),
            new TipoLogradouro("ROD","Rodovia"),
            new TipoLogradouro("ROT","Rotula"),
            new TipoLogradouro("RPE","Rua de Pedestre"),
            new TipoLogradouro("RPR","Margem"),
            new TipoLogradouro("RTN","Retorno"),
            new TipoLogradouro("RTT","Rotatória"),
            new TipoLogradouro("SEG","Segunda Avenida"),
            new TipoLogradouro("SIT","Sitio"),
            new TipoLogradouro("SRV","Servidão"),
            new TipoLogradouro("ST","Setor"),
            new TipoLogradouro("SUB","Subida"),
            new TipoLogradouro("TCH","Trincheira"),
            new TipoLogradouro("TER","Terminal"),
            new TipoLogradouro("TR","Trecho"),
            new TipoLogradouro("TRV","Trevo"),
            new TipoLogradouro("TUN","Túnel"),
            new TipoLogradouro("TV","Travessa"),
            new TipoLogradouro("TVP","Travessa Particular"),
            new TipoLogradouro("TVV","Travessa Velha"),
            new TipoLogradouro("UNI","Unidade"),
            new TipoLogradouro("V","Via"),
            new TipoLogradouro("V C","Via Coletora"),
            new TipoLogradouro("V L","Via Local"),
            new TipoLogradouro("VAC","Via de Acesso"),
            new TipoLogradouro("VAL","Vala"),
            new TipoLogradouro("VCO","Via Costeira"),
            new TipoLogradouro("VD","Viaduto"),
            new TipoLogradouro("V-E","Via Expressa"),
            new TipoLogradouro("VER","Vereda"),
            new TipoLogradouro("VEV","Via Elevado"),
            new TipoLogradouro("VL","Vila"),
            new TipoLogradouro("VLA","Viela"),
            new TipoLogradouro("VLE","Vale"),
            new TipoLogradouro("VLT","Via Litorânea"),
            new TipoLogradouro("VPE","Via de Pedestre"),
            new TipoLogradouro("VRT","Variante"),
            new TipoLogradouro("ZIG","Zigue-Zague"),
            new TipoLogradouro("O","Outros")
    );

    /**
     * Key used by equals and hashCode; two entries are the same when this matches, whatever their
     * descriptions.
     */
    private String codigo;

    /**
     * Display text only; it plays no part in equality, and the same text can appear under
     * different codes, as "Condomínio" does for "CON" and "COND".
     */
    private String descricao;


    /**
     * Builds a lookup probe carrying only the code, with descricao left null, so its toString
     * returns null; get uses it to search by code.
     */
    private TipoLogradouro(String codigo) {
        this.codigo = codigo;
    }

    public static TipoLogradouro get(String codigo){
        // indexOf compares the probe against each entry through equals, so only codigo counts, and
        // the first match's position fetches the catalogued instance together with its
        // description. For "AV", indexOf yields 1 and the Avenida entry comes back. An unknown
        // code, a code in another case such as "av", or null gives -1, and get(-1) then throws an
        // IndexOutOfBoundsException instead of returning null.
        return TIPOS_LOGRADOURO.get(TIPOS_LOGRADOURO.indexOf(new TipoLogradouro(codigo)));
    }

    // Posição 1-based do código na lista; 0 quando não encontrado
    public static int getIndice(String codigo){
        // Linear scan in list order; the loop index is zero-based, hence the +1 on a hit, so "R"
        // gives 1, "AV" gives 2 and "PC" gives 4. Matching is case-sensitive and exact, so "av" or
        // " R" returns 0, and null also returns 0 because String.equals(null) is false. Since a
        // hit always yields at least 1, the 0 result never collides with a real position.
        for(int i = 0; i<TIPOS_LOGRADOURO.size();i++){
            if(TIPOS_LOGRADOURO.get(i).getCodigo().equals(codigo)){
                return i+1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof means a subclass instance never equals a TipoLogradouro,
        // even with the same code.
        if (o == null || getClass() != o.getClass()) return false;

        TipoLogradouro logradouro = (TipoLogradouro) o;

        // Null-aware comparison: two entries that both lack a code count as equal, and a null code
        // never equals a non-null one.
        return codigo != null ? codigo.equals(logradouro.codigo) : logradouro.codigo == null;
    }


    /**
     * Constructor used for the catalogue entries; it accepts any values, including a code already
     * present in the list.
     */
    public TipoLogradouro(String codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both look only at codigo; unlike equals it has no null
        // guard, so hashing an entry built with a null code throws NullPointerException, for
        // example when adding it to a HashSet.
        return codigo.hashCode();
    }

    @Override
    public String toString() {
        // Returns the description rather than the code, so an entry made by the one-argument
        // constructor prints as null.
        return this.descricao;
    }
}
