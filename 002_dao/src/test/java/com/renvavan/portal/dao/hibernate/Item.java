/*
 * A JPA entity for the Hibernate DAO tests, whose id the database identity column fills on insert;
 * its named query lists items of one quantity, ordered by code.
 */
package com.renvavan.portal.dao.hibernate;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

@Entity
@NamedQuery(name = "QRY_itemsByQty", query = "from Item where qty = ? order by code")
public class Item {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public Long id;
    public String code;
    public String name;
    public int qty;

    /**
     * JPA builds entities through this no-argument constructor when it loads rows.
     */
    public Item() {
    }

    public Item(String code, String name, int qty) {
        this.code = code;
        this.name = name;
        this.qty = qty;
    }
}
