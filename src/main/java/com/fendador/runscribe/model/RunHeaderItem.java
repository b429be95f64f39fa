/*
 * Empty class that, unlike RunItem, does not implement Item.
 */
package com.fendador.runscribe.model;

public class RunHeaderItem {

}
