/*
 * Models a book identifier as a scheme plus a value, with a bookId flag marking the main
 * identifier. The no-argument constructor supplies a random UUID under the scheme "UUID". Equality
 * and hashing use only the scheme and the value, so two identifiers that differ only in the flag
 * compare equal. getBookIdIdentifier picks the flagged identifier from a list and otherwise falls
 * back to the first one.
 */
package com.solviria.reader.nativ.epublib.domain;

import app.util2.StringUtils;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * The book's identifier.
 * <p>
 * Defaults to a random UUID and scheme "UUID"
 * </p>
 */
public class Identifier implements Serializable {

    private static final long serialVersionUID = 955949951416391810L;
    private String scheme;
    private String value;
    private boolean bookId = false;
    
    public Identifier() {
        this("UUID", UUID.randomUUID().toString());
    }

    public Identifier(String scheme, String value) {
        this.scheme = scheme;
        this.value = value;
    }

    /**
     * Finds the first identifier in the list marked as book id, or else the first identifier of the list.
     *
     * @return null if the list is null or empty
     */
    public static Identifier getBookIdIdentifier(List<Identifier> identifiers) {
        if (identifiers == null || identifiers.isEmpty()) {
            return null;
        }

        Identifier result = null;
        // For [isbn, uuid (flagged), doi (flagged)] the loop stops at uuid; if none is flagged,
        // result stays null and index 0 is returned. Elements must be non-null, because isBookId
        // is called on each one.
        for (Identifier identifier: identifiers) {
            if (identifier.isBookId()) {
                result = identifier;
                break;
            }
        }

        if (result == null) {
            result = identifiers.get(0);
        }

        return result;
    }
    
    @Override
    public boolean equals(Object otherValue) {
        if (! (otherValue instanceof Identifier)) {
            return false;
        }
        Identifier other = (Identifier) otherValue;
        return StringUtils.equalsNullSafe(scheme, other.scheme)
            && StringUtils.equalsNullSafe(value, other.value);
    }
    
    public String getScheme() {
        return scheme;
    }
    
    public String getValue() {
        return value;
    }
    
    @Override
    public int hashCode() {
        // XOR of the two string hashes gives a swapped pair such as ("a","b") and ("b","a") the
        // same hash; a null field is hashed as "".
        int result = StringUtils.nullToEmpty(scheme).hashCode();
        result ^= StringUtils.nullToEmpty(value).hashCode();
        return result;
    }

    public boolean isBookId() {
        return bookId;
    }

    public void setBookId(boolean bookId) {
        this.bookId = bookId;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }
    
    public void setValue(String value) {
        this.value = value;
    }
    
    @Override
    public String toString() {
        // A blank scheme drops the "scheme:" prefix, and "" + value turns a null value into
        // "null".
        if (StringUtils.isBlank(scheme)) {
            return "" + value;
        }
        return scheme + ":" + value;
    }
}
