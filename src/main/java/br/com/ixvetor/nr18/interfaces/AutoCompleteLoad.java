/*
 * Contract pairing an AutoCompleteTextView setter with an object-loading hook.
 */
package br.com.ixvetor.nr18.interfaces;

import br.com.ixvetor.nr18.components.AutoCompleteTextView;

public interface AutoCompleteLoad {
  void carregarObjeto();
  void setComponente(AutoCompleteTextView autoCompleteTextView);
}
