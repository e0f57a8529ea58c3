package org.ellaria.common.entities;

/**
 * An object identified by a numeric id, which may be null.
 */
public class IdEntity {
    protected Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * A null id gives "".
     */
    public String getIdString() {
        return (id == null) ? "" : id.toString();
    }
}
