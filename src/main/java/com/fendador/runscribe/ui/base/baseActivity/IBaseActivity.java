/*
 * Empty marker type for activity views; it declares no methods.
 */
package com.fendador.runscribe.ui.base.baseActivity;

public interface IBaseActivity {
}
