package com.drarotro.shabookam.model;

/**
 * An online shop's offer for a book, parsed by Gson from the shop web service's JSON, whose keys
 * are the field names.
 */
public class EcommerceOffer implements Filterable {

    private String title;
    private String authors;
    private String lowestPrice;
    private String linkUrl;
    private String ecommerceLogo;

    public String getTitle() {
        return title;
    }

    public String getAuthors() {
        return authors;
    }

    public String getLowestPrice() {
        return lowestPrice;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getEcommerceLogo() {
        return ecommerceLogo;
    }

    public void setEcommerceLogo(String ecommerceLogo) {
        this.ecommerceLogo = ecommerceLogo;
    }

    @Override
    public boolean isCompliant(String filter) {
        return true;
    }
}
