/*
 * Callback for a change of the shown view, given by index.
 */
package com.aldavan.finance;

public abstract interface OnViewChangeListener
{
  public abstract void OnViewChange(int viewIndex);
}
