/*
 * Empty type with no fields or methods; instances carry no data.
 */
package com.fendador.runscribe.service.event;

public class SelectedUserProfileWasDeleted {
}
