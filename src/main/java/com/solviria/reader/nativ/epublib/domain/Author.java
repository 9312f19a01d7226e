package com.solviria.reader.nativ.epublib.domain;

import app.util2.StringUtils;

import java.io.Serializable;

/**
 * An Author of a Book or Section.
 */
public class Author implements Serializable {

    private static final long serialVersionUID = 6663408501416574200L;
    private String firstname;
    private String lastname;
    private Relator relator;

    /**
     * The single name goes into lastname and firstname becomes "". For example, "Homer" prints as
     * "Homer, ".
     */
    public Author(String singleName) {
        this("", singleName);
    }

    public Author(String firstname, String lastname) {
        this.relator = Relator.AUTHOR;
        this.firstname = firstname;
        this.lastname = lastname;
    }

    /**
     * Equality uses only first and last name and ignores the relator. hashCode uses the same two
     * fields, so the two stay consistent.
     */
    public boolean equals(Object authorObject) {
        if (!(authorObject instanceof Author)) {
            return false;
        }
        Author other = (Author)authorObject;
        return StringUtils.equalsNullSafe(firstname, other.firstname)
        &&
        StringUtils.equalsNullSafe(lastname, other.lastname);
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    /**
     * In what capacity this Author was involved with the writing of the Book.
     */
    public Relator getRelator() {
        return relator;
    }

    public int hashCode() {
        return StringUtils.hashCodeOf(firstname, lastname);
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setLastname(String surname) {
        this.lastname = surname;
    }

    public void setRelator(Relator relator) {
        this.relator = relator;
    }

    /**
     * Sets the relator for this Author using the code of for example {@link Relator#AUTHOR};
     * falls back to {@link Relator#AUTHOR} for an unknown code.
     */
    public void setRole(String code) {
        Relator relator = Relator.byCode(code);
        if(relator == null) {
            relator = Relator.AUTHOR;
        }
        this.relator = relator;
    }

    /**
     * Format is "lastname, firstname". A null part prints as "null".
     */
    public String toString() {
        return lastname + ", " + firstname;
    }
}
