/*
 * Empty marker type that fragment view contracts extend; it has no methods.
 */
package com.fendador.runscribe.ui.base.baseFragment;

public interface IBaseFragment {
}
