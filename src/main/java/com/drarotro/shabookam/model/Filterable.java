/*
 * Lets a text filter decide whether to keep an item.
 */
package com.drarotro.shabookam.model;

import java.io.Serializable;

public interface Filterable extends Serializable {
    boolean isCompliant(String filter);
}
