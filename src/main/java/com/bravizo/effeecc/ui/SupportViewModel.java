/*
 * Empty view model that SupportFragment obtains; it holds no state.
 */
package com.bravizo.effeecc.ui;

import androidx.lifecycle.ViewModel;

public class SupportViewModel extends ViewModel {
}
