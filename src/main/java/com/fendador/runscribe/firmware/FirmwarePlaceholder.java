/*
 * Final class with no members, so it holds no state or behavior.
 */
package com.fendador.runscribe.firmware;

public final class FirmwarePlaceholder {

}
