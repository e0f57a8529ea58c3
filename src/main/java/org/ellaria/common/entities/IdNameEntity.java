/*
 * Adds a changeable name to IdEntity; the constructor sets the id through setId and stores the
 * name.
 */
package org.ellaria.common.entities;

public class IdNameEntity extends IdEntity {
    protected String name;

    public IdNameEntity(Long id, String name) {
        setId(id);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
