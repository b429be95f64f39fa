package com.fendador.runscribe.ui.addAdminScribe;

/**
 * Empty placeholder class without members.
 */
public final class AddAdminScribeEmpty {
}
