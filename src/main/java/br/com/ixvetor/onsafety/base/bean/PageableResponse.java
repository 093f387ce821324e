/*
 * Jackson maps one page of a paged server list onto this class, and any field not declared here is
 * ignored. In TreinamentoService, content gives the rows to save and totalPages decides whether
 * another page is requested.
 */
package br.com.ixvetor.onsafety.base.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One page of a v2/v3 list, as the server sends it: the page's rows and the totals of the whole query.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PageableResponse<T> {

    /**
     * Can be null when the server leaves it out, which is why TreinamentoService checks it before
     * use.
     */
    private List<T> content;
    private long totalElements;
    /**
     * Total pages of the whole query. TreinamentoService compares it with the zero-based page
     * number plus one.
     */
    private int totalPages;
    private int numberOfElements;
    private boolean empty;

    public List<T> getContent() {
        return content;
    }

    public void setContent(List<T> content) {
        this.content = content;
    }

    public long getTotalElements() {
        return totalElements;
    }

    public void setTotalElements(long totalElements) {
        this.totalElements = totalElements;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public int getNumberOfElements() {
        return numberOfElements;
    }

    public void setNumberOfElements(int numberOfElements) {
        this.numberOfElements = numberOfElements;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }
}
