/*
 * Adds a changeable description to an entity with id and name; the constructor passes id and name
 * to the parent and stores the description.
 */
package org.ellaria.common.entities;

public class IdNameDescriptionEntity extends IdNameEntity {
    protected String description;

    public IdNameDescriptionEntity(Long id, String name, String description) {
        super(id, name);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
